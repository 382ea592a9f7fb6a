/*
 * Runs a soundboard screen that lists audio tracks, drives playback through a bound audio service
 * and offers per-track actions such as setting a sound, sharing, caching and showing track
 * details. The list is either built from resource arrays in onCreate or requested from a playlist
 * manager service, which answers by broadcast and passes the list through a static slot that
 * PlaylistManagerReceiver reads. Playback commands are Intents sent with startService to actions
 * the bound service reports. onStart binds the service and registers receivers; onStop undoes
 * both. Setting a sound runs write-settings check, storage permission, then setAsSound, carrying
 * pendingRequestCode and pendingItemIndex.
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
import com.evretec.ringtones.Playlist.RepeatMode;
import com.evretec.ringtones.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click and context-menu listener for its own PlaylistAdapter, so row taps arrive in
 * onItemClick and long presses in onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio266212 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean unusedFlag = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * True when a refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is found, and the flag survives recreation under
	 * "StartProgressWhenActionReady".
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the track
	 * list can be expanded from its resource arrays.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is up or about to be; reset by the dialog's OK and cancel
	 * handlers and saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Whether the list is loaded, expanded and saved through the playlist manager rather than
	 * built once from resources; onRestart and onStop act on the list only when it is true.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for the first track to be played once both the service and the list are ready; cleared
	 * as soon as that attempt is made.
	 */
	private boolean autoPlayFirst;
	private Playlist playlist;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs after onPause and before onDestroy
	 * during a configuration change, so onDestroy and onUserLeaveHint leave playback running;
	 * onPause clears it again.
	 */
	private boolean retainingInstance;

	private LocalBroadcastManager broadcastManager;

	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private int unusedFlagX = -536870913;
	private int unusedFlagY = -536870913;
	/**
	 * serviceBound is true from onServiceConnected until unbinding; serviceBinding marks a bind
	 * request in flight so onStart and playTrack do not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = false;
	private boolean showShareAction = false;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private String statusText;
	/**
	 * Display rotation recorded in onCreate, -1 until known; onPause compares it with the current
	 * rotation to tell a rotation from leaving the screen.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none; consumed by the
	 * service connection or by refreshList, whichever first finds both the list and the service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeHelper and the share actions pass it
	 * when naming the app.
	 */
	int themeColor = -1;
	/**
	 * Menu group (1 ringtone, 2 notification, 3 alarm) and row of a sound-setting request waiting
	 * on a permission; both are -1 when nothing is pending and are reset together on every
	 * outcome.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private CacheSyncTask cacheTask;
	/**
	 * Receives the audio service; the binder must be a ServiceBinder whose serviceRef yields the
	 * service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Nothing more can be done until both the activity's list and the service exist; a
			// list still loading is handed to the service later by PlaylistManagerReceiver.
			if (playlist == null || audioService == null) {
				return;
			}

			Playlist playlist = audioService.getPlaylist();

			// An empty service takes this activity's list; a service already holding an equal list
			// is kept and its instance adopted here, so the activity and the service share one
			// current index; a service holding some other list is left alone.
			if (playlist == null || playlist.size() == 0) {
				audioService.setPlaylist(Audio266212.this.playlist);
				audioService.playerType = 1;
				audioService.setAutoPlay(false);
			} else if (Audio266212.this.playlist.isSameAs(playlist)) {
				Audio266212.this.playlist = playlist;
				audioService.playerType = 1;
				audioService.setAutoPlay(false);

				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Pending auto-play runs here when the list was ready before the service connected; a
			// specific track takes priority over the first-track request, and both requests are
			// cleared so they fire once.
			if (autoPlayTrack >= 0) {
				playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				playTrack(0);
				autoPlayFirst = false;
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName component) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// Runs on every connect, so both cache file calls happen again after each rebind.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio266212_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName component) {
			cacheBound = false;
			playlistLoader = null;
		}
	};
	/**
	 * Toggles the current-time view on each BlinkTimer tick, flipping blinkVisible after every
	 * change so the view alternates between visible and invisible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Copies the service's position into the seek bar and time label, then reposts itself one
	 * second later while the service is playing; once playback stops the chain ends and must be
	 * posted again. A position of -1 sets the bar to -1 and the label to "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null || seekBar == null) {
				return;
			}

			int pos = audioService.getPosition();

			if (pos != -1) {
				seekBar.setProgress(pos);

				// The time label is looked up lazily because onStop clears view references and the
				// label may not be in the layout.
				if (currentTimeView == null) {
					currentTimeView = findViewById(R.id.time_current);
				}

				if (currentTimeView != null) {
					currentTimeView.setText(TimeFormatter.format(pos));
				}
			} else {
				seekBar.setProgress(pos);

				if (currentTimeView == null) {
					currentTimeView = findViewById(R.id.time_current);
				}

				if (currentTimeView != null) {
					currentTimeView.setText("0:00");
				}
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};
	/**
	 * Values shown by the track info dialog (id 2); the lookup callbacks fill them,
	 * onPrepareDialog reads them and onSaveInstanceState keeps them, with the scroll offset
	 * reapplied after layout.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched behind the progress dialog (id 3); saved under
	 * "GettingTrackInfo" so the lookup can be resumed after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask currentTask;
	/**
	 * Value reported by the last stream lookup that failed with status -1 or -3; a stream whose
	 * URL equals it skips the network lookup.
	 */
	volatile String lastBadHtml;
	private int toolbarColor;
	private View trackInfoView;
	private PlaylistLoader playlistLoader;
	/**
	 * One Toast is reused, so rapid mode changes replace the message instead of queuing several.
	 */
	private Toast toast = null;

	/**
	 * Builds the sharing text: title, then the non-empty artist, album and year in parentheses
	 * joined by ", ", then a space and the URL when present. Example: title "Rain", artist "Kai",
	 * no album, year "2001", URL u gives "Rain (Kai, 2001) u". Without a title only the URL is
	 * used, and a null item gives an empty string; the result is always wrapped in the
	 * listening_to format string.
	 */
	private String describeItem(AudioItem item) {
		String itemDescription = "";

		if (item != null) {
			String itemTitle = item.title;

			if (itemTitle != null && itemTitle.length() > 0) {
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.year;
				boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
				boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean hasYear = itemYear != null && itemYear.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					itemTitle = itemTitle + " (";

					if (hasArtist) {
						itemTitle = itemTitle + itemArtist;

						if (hasAlbum) {
							itemTitle = itemTitle + ", " + itemAlbum;
						}

						if (hasYear) {
							itemTitle = itemTitle + ", " + itemYear;
						}
					} else if (hasAlbum) {
						itemTitle = itemTitle + itemAlbum;

						if (hasYear) {
							itemTitle = itemTitle + ", " + itemYear;
						}
					} else if (hasYear) {
						itemTitle = itemTitle + itemYear;
					}

					itemTitle = itemTitle + ")";
				}

				String description = itemTitle;

				if (item.hasUrl()) {
					if (itemTitle.length() > 0) {
						description = description + " ";
					}

					description = description + item.url;
				}
				itemDescription = description;
			} else {
				String itemUrl = item.url;

				if (itemUrl != null && itemUrl.length() > 0) {
					itemDescription = item.url;
				}
			}
		}

		return getString(R.string.listening_to, itemDescription);
	}

	/**
	 * Second step of setting a sound: records the request, then asks for storage permission
	 * (explaining first when the system says a rationale is due) or, when already granted, calls
	 * setAsSound at once.
	 */
	private void requestStorageThenSet(int type, int index) {
		pendingRequestCode = type;
		pendingItemIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The request code is the menu group, so
								// onRequestPermissionsResult can tell which sound type was asked
								// for.
								ActivityCompat.requestPermissions(Audio266212.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Menu groups map to the sound type codes setAsSound and getSoundTypeName accept:
			// group 1 gives 1 (ringtone), 2 gives 2 (notification), 3 gives 4 (alarm). Any other
			// group does nothing but still clears the pending request.
			int soundType;
			switch (type) {
				case 1:
					setAsSound(index, 1);
					break;
				case 2:
					soundType = 2;
					setAsSound(index, soundType);
					break;
				case 3:
					soundType = 4;
					setAsSound(index, soundType);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON list no older than maxAgeMillis;
	 * the answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent actionIntent = new Intent("com.evretec.ringtones.Audio266212.PlaylistManager.action.LOAD", null, this, Audio266212_PlaylistManager.class);
		actionIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266212_playlist.json");
		actionIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(actionIntent);
	}

	// Fills the track info fields from the item and the stream statistics, then shows the info dialog.
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Clearing these first marks the lookup as finished before the dialogs are swapped on the
		// main thread.
		currentTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Removing the progress dialog instead of dismissing it makes onCreateDialog
					// build a fresh one next time.
					Audio266212.this.removeDialog(3);

					// An identity match with TrackInfo2.empty() marks the result passed when the
					// lookup was skipped; then only the item title is shown.
					if (info == null || info == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String lineBreak = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Builds the stream statistics block, one line each: online or offline
						// status, current and unique listeners, peak, maximum and bitrate.
						String statsInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak + getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak + getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = statsInfo;
					}

					// Streams carry no tag data here, so the empty strings hide the artist, album
					// and year sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					hasNewError(item.url);
				}
			});
		}
	}

	/**
	 * Applies a repeat mode to the service and the list, stores it under "REPEAT_MODE" in the
	 * preference file getRepeatMode reads, and shows toastTitle when non-empty; the options menu
	 * passes null to stay silent.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastTitle) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so a getRepeatMode call right after sees the new
				// value.
				edit.commit();
			}
		}

		if (toastTitle != null && toastTitle.length() > 0 && toastTitle != null && toastTitle.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(toastTitle);
				toast.show();
			}
		}
	}

	/**
	 * Works like setRepeatMode for the shuffle mode, stored under "SHUFFLE_MODE" in the same
	 * preference file.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastTitle) {
		if (audioService != null) {
			audioService.setShuffleMode(shuffleMode);
		}

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				edit.putString("SHUFFLE_MODE", shuffleMode.name());
				edit.commit();
			}
		}

		if (toastTitle != null && toastTitle.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(toastTitle);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons share okButtonListener, which tells them apart by the button code; back presses
	 * and outside taps go to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okButtonListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okButtonListener).setNegativeButton(android.R.string.cancel, okButtonListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * True when the URL is non-null and differs from the value kept after the last failed stream
	 * lookup; false for null.
	 */
	private boolean hasNewError(String lastHtml) {
		return lastHtml != null && !lastHtml.equals(lastBadHtml);
	}

	/**
	 * First step when the app may not yet change system settings: records the request and, on OK,
	 * opens the system screen for this package with request code 50, which onActivityResult
	 * recognises.
	 */
	private void requestWriteSettingsThenSet(int type, int index) {
		pendingRequestCode = type;
		pendingItemIndex = index;
		String dialogMessage = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent writeIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						writeIntent.setData(Uri.parse("package:com.evretec.ringtones"));
						startActivityForResult(writeIntent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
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
			public final void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};
		showConfirmDialog(dialogMessage, permissionListener, cancelListener);
	}

	// Hands the service's current track over to the newly loaded playlist.
	private void updateServicePlaylist(Playlist loadedPlaylist) {
		// Does nothing without a service or a list; a service with no list yet simply receives the
		// new one.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				// When the service holds a list other than the activity's, it is replaced only if
				// that list is the same as the loaded one; otherwise the method returns and the
				// service keeps its own list.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}

					// Trusts the service's index only if the loaded list has the same track there;
					// otherwise it searches the loaded list for the current item, first as an item
					// and then by URL. Example: if a reload inserted a track before index 3, the
					// current track is found at 4 and the cursor moves there. An invalid result
					// leaves the loaded list's index unchanged.
					int playlistIndex = servicePlaylist.getCurrentIndex();

					if (playlistIndex == -1 || !AudioItem.isSameTrack(loadedPlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
						AudioItem iterItem = audioService.getCurrentItem();

						if (iterItem != null) {
							playlistIndex = loadedPlaylist.indexOf(iterItem);

							if (playlistIndex == -1) {
								playlistIndex = loadedPlaylist.indexOfUrl(iterItem.url);
							}
						} else {
							playlistIndex = -1;
						}
					}

					if (loadedPlaylist.isValidIndex(playlistIndex)) {
						loadedPlaylist.setCurrentIndex(playlistIndex);
					}
				}

				// The service's playback state travels with the replacement list.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Keeps the text in statusText so it is saved and restored, and looks the view up again after
	 * onStop cleared it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Moves the list's cursor even when nothing can be played, so the highlight follows the tap.
	 * Playback starts only when the adapter has an item at that index and the service is bound;
	 * the Intent targets the action and class the service reports.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
			startService(playIntent);
			trackTitleView = null;

			// The Intent that started playback doubles as the bind request when the service is not
			// bound yet.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Final step of setting a sound: checks in turn for mounted external storage, a list, a valid
	 * item, a non-stream source and, for ringtones only, phone support, toasting the first
	 * failure. On success SetRingtoneService receives the item, the list's folder and the type,
	 * and answers by broadcast.
	 */
	private void setAsSound(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;

				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.source.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
					startService(ringtoneIntent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Accepts only the codes 1, 2 and 4 produced by requestStorageThenSet and
	 * onRequestPermissionsResult; any other code throws.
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
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(stringId);
	}

	/**
	 * Always yields "soundboard_event".
	 */
	private static String getAnalyticsEvent() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the list from its resource arrays: an empty list carrying the key, current modes
	 * and owning class is placed in the manager's static slot, then the manager is told which
	 * arrays to expand and to save afterwards. The refresh animation runs until PLAYLIST_EXPANDED
	 * or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent actionIntent = new Intent("com.evretec.ringtones.Audio266212.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266212_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio266212/playlist_12";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio266212_PlaylistManager.setLoadedPlaylist(expander.build());
		actionIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266212_track_files);
		actionIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266212_track_titles);
		actionIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266212_track_descriptions);
		actionIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266212_track_types);
		actionIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266212_playlist.json");
		actionIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(actionIntent);
		startRefreshAnimation();
	}

	/**
	 * Installs the adapter on first use and otherwise hands it the new list, then restores the
	 * saved scroll position; pending auto-play is served here when the service connected first.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();

		if (adapter == null) {
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266212);
			recyclerView.setAdapter(playlistAdapter);
		} else {
			adapter = recyclerView.getAdapter();

			if (adapter != null) {
				((PlaylistAdapter) adapter).setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				// Auto-play never interrupts anything: it starts only when the service is stopped,
				// or paused on a different list, and the request is dropped either way.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				// Without a pending request, autoPlayFirst is left as it is.
				return;
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * Because loadRepeatMode supplies OFF for a missing key, the list, service and OFF fallbacks
	 * are reached only when no preferences object is returned.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode savedMode = loadRepeatMode();
		RepeatMode mode = savedMode;

		if (savedMode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = loadShuffleMode();

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * A stored value that is not a RepeatMode name makes valueOf throw.
	 */
	private RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
		return prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
	}

	/**
	 * A missing key yields SEQUENTIAL.
	 */
	private ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
		return prefs != null ? ShuffleMode.valueOf(prefs.getString("SHUFFLE_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls to the row stored by saveListPosition in this activity's own preferences, or to row
	 * 0 if none was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			int savedIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}

		// -1 means no row is fully visible; it is stored as 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (listIndex == -1) {
			listIndex = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				edit.putInt("listIndex", listIndex);
				edit.commit();
			}
		}
	}

	/**
	 * True only when this activity's list is the one the service holds; the transport buttons and
	 * the service broadcasts depend on it.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 writing system settings needs no runtime grant.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Without a TelephonyManager the device counts as having a phone; PHONE_TYPE_NONE marks a
		// device that cannot take calls, for which the ringtone option is hidden and refused.
		return telephonyManager == null ? true : telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item when the menu exists; otherwise records the request in
	 * refreshAnimating for onCreateOptionsMenu to serve.
	 */
	private void startRefreshAnimation() {
		boolean startLater;

		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startLater = false;
		} else {
			startLater = true;
		}

		refreshAnimating = startLater;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshAnimating = false;
	}

	/**
	 * The list travels through the manager's static slot rather than the Intent, so it is set
	 * before the service starts.
	 */
	private void savePlaylist() {
		Intent actionIntent = new Intent("com.evretec.ringtones.Audio266212.PlaylistManager.action.SAVE", null, this, Audio266212_PlaylistManager.class);
		actionIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266212_playlist.json");
		Audio266212_PlaylistManager.setLoadedPlaylist(playlist);
		startService(actionIntent);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu: the group id encodes the action and the item id the row
	 * position, which onContextItemSelected decodes; the ringtone entry needs both its flag and a
	 * phone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio266212_activity_title);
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
		// 50 is the write-settings screen opened by requestWriteSettingsThenSet; if writing is now
		// allowed the saved request continues to the storage step, otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestStorageThenSet(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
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
		if (view == null) {
			return;
		}

		int id = view.getId();

		// Play hands the service this activity's list and the list's current index, or 0 when
		// there is no list.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int currentIndex = 0;

				if (playlist != null) {
					currentIndex = playlist.getCurrentIndex();
				}

				playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", currentIndex);
				playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
				startService(playIntent);

				getAnalyticsEvent();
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
			// With the service playing this list, previous and next go to the service; otherwise
			// only the list's cursor moves and the adapter redraws to show it.
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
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
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			String shuffleText = "";

			// Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				shuffleText = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(shuffleMode, shuffleText);
			} else {
				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				shuffleText = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(shuffleMode, shuffleText);
			}
		} else if (id == R.id.indicator_repeat) {
			RepeatMode repeatMode = getRepeatMode();

			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set when the menu was built; -1 means the item is not a
		// row action and goes to the superclass.
		int index = item.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					// Sound-setting entries start with the write-settings check;
					// requestStorageThenSet follows directly when that permission is already held.
					if (canWriteSettings()) {
						requestStorageThenSet(1, index);
					} else {
						requestWriteSettingsThenSet(1, index);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageThenSet(2, index);
					} else {
						requestWriteSettingsThenSet(2, index);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageThenSet(3, index);
					} else {
						requestWriteSettingsThenSet(3, index);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							String shareTitle = describeItem(audioItem);

							// Falls back to naming the app when the description comes out empty.
							if (shareTitle.length() == 0) {
								shareTitle = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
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
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isStream()) {
						// A fresh request code per call keeps each PendingIntent distinct; with
						// flags 0, an equal Intent under the same code would return the earlier
						// PendingIntent with its old extras.
						int pendingIntentId = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String itemTitle = audioItem.title;
						// Fired after the download to play the track; carries the index, list id,
						// the manager's action prefix, the title when present and a PendingIntent
						// that loads the saved list.
						Intent autoplayIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
						autoplayIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
						autoplayIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);

						if (currentPlaylist != null) {
							autoplayIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						String managerActionPrefix = Audio266212_PlaylistManager.getActionPrefix();
						autoplayIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", managerActionPrefix);

						if (itemTitle != null && !itemTitle.isEmpty()) {
							autoplayIntent.putExtra("com.evretec.ringtones.extra.TITLE", itemTitle);
						}

						Intent loadPlaylistIntent = Audio266212_PlaylistManager.createLoadIntent(this, "Audio266212_playlist.json");
						int requestCode = RequestCodes.next();
						PendingIntent pendingLoadPlaylist = PendingIntent.getService(this, requestCode, loadPlaylistIntent, 0);
						autoplayIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", pendingLoadPlaylist);
						PendingIntent pendingCachePlayOnce = PendingIntent.getService(this, pendingIntentId, autoplayIntent, 0);

						if (pendingCachePlayOnce == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						} else {
							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD Intent that starts the service.
							if (cacheService != null) {
								cacheService.download(audioItem.url, false, true, pendingCachePlayOnce);
							} else {
								Intent cacheServiceIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.url);
								cacheServiceIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
								cacheServiceIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", pendingCachePlayOnce);
								startService(cacheServiceIntent);
							}

							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					// Group 12 downloads without auto-play, and only for cacheable items that are
					// not streams.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.url);
						} else {
							Intent cacheServiceIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.url);
							cacheServiceIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
							startService(cacheServiceIntent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without the binding the choice has no
				// effect.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(index);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when the service is playing this activity's playlist and
				// the row is its current track.
				if (audioService != null && playlist != null) {
					boolean playing = playlist.isSameAs(audioService.getPlaylist());

					if (playing && playlist.isCurrentIndex(index)) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean playing = playlist.isSameAs(audioService.getPlaylist());

					if (playing && playlist.isCurrentIndex(index)) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean playing = playlist.isSameAs(audioService.getPlaylist());
					boolean needRefresh = false;

					// For the current track of a playing list playback is reset too; in both
					// branches the cached size for the URL is zeroed and the rows redrawn. A
					// non-current row without a cache service changes nothing.
					if (playing && playlist.isCurrentIndex(index)) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();

						if (cacheService != null) {
							cacheService.setItemSize(playlist.getUrl(index), 0);
						}

						needRefresh = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getUrl(index), 0);
						needRefresh = true;
					}

					if (needRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Group 19 deletes the cached file, through the bound service or a DELETE Intent.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.url);
						} else {
							Intent cacheServiceIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.url);
							startService(cacheServiceIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group consumes the selection, even when its checks made it do nothing.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio266212_activity_title);
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = ThemeHelper.getThemeColor(this);
		}

		// True when a track info lookup was in progress before recreation.
		boolean containsValidTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			containsValidTrackInfo = pendingItem != null;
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

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent launchIntent = getIntent();

		// Auto-play is read only on a fresh start, so a recreated activity does not replay the
		// track.
		if (launchIntent != null && savedInstanceState == null) {
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// When the manager is already loading or expanding, no new request is sent; its result
		// arrives by broadcast.
		boolean isPlaylistManagerSave = Audio266212_PlaylistManager.isLoadingOrExpanding(this);

		if (!isPlaylistManagerSave) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio266212_track_types, R.array.Audio266212_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// A visible or pending track info dialog requests a max age of 0 instead of one
				// day.
				long maxAgeMillis = showingTrackInfo || containsValidTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMillis);
			} else {
				// A list that cannot be expanded is built synchronously from the four resource
				// arrays and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio266212/playlist_12";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio266212_track_files, R.array.Audio266212_track_titles, R.array.Audio266212_track_descriptions, R.array.Audio266212_track_types);
				resourceExpander.source = Playlist.PlaylistSource.MANUAL;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// After recreation the saved flags are kept; only a fresh start computes them.
			if (savedInstanceState == null) {
				needRefreshAction = Playlist.isExpandable(this, R.array.Audio266212_track_types, R.array.Audio266212_track_files);
				playlistExpandable = needRefreshAction;
			}

			if (Audio266212_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows the track details and dialog 3 is the indeterminate progress shown during
		// a lookup.
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				return builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				ProgressDialog progress = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the lookup and forgets the item, so
						// it is not resumed after recreation.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progress;
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Runs each time a dialog is shown; for dialog 3 this is where the lookup starts.
		switch (id) {
			case 3: {
				final AudioItem requestedItem = this.pendingItem;

				if (requestedItem != null) {
					// Streams use StreamInfoTask unless their URL matches the last failed value,
					// in which case the dialog shows the item alone; files use AssetInfoTask for
					// bundled assets and RemoteInfoTask otherwise.
					if (requestedItem.source.isStream()) {
						if (hasNewError(requestedItem.url)) {
							pendingItem = requestedItem;
							StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback() {
								@Override
								public final void onMetadata(TrackInfo2 info) {
									Audio266212.this.showTrackInfo(requestedItem, info);
								}

								@Override
								public final void onError(String lastHtml, int status) {
									// Only statuses -1 and -3 record the value that later stream
									// lookups compare against.
									switch (status) {
										case -1:
										case -3:
											lastBadHtml = lastHtml;
											break;
									}
								}
							};
							StreamInfoTask task = new StreamInfoTask(callback);
							currentTask = task;
							task.execute(new String[]{requestedItem.url});
						} else {
							showTrackInfo(requestedItem, TrackInfo2.empty());
						}
					} else {
						pendingItem = requestedItem;
						TrackInfoCallback callback = new TrackInfoCallback() {
							@Override
							public final void onTrackInfo(TrackInfo trackInfo) {
								// Runs when a file lookup ends; a null result still shows the
								// dialog with title and description only.
								Audio266212.this.removeDialog(3);
								pendingItem = null;
								trackInfoTitle = requestedItem.title;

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
								trackInfoDescription = requestedItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								currentTask = null;
								showDialog(2);
							}
						};

						if (requestedItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							currentTask = task;

							try {
								String assetPath = requestedItem.url;
								String folder = playlist != null ? playlist.folder : null;

								// Asset names are relative to the list's folder when it has one:
								// folder "sounds" and URL "a.mp3" open "sounds/a.mp3".
								if (folder != null && !"".equals(folder)) {
									assetPath = folder + "/" + assetPath;
								}

								AssetFileDescriptor afd = getAssets().openFd(assetPath);
								task.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException exception) {
								exception.printStackTrace();
								currentTask = null;
								pendingItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											Audio266212.this.removeDialog(3);
											pendingItem = null;
											currentTask = null;
											trackInfoTitle = requestedItem.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = requestedItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;

											showDialog(2);
										}
									});
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(callback);
							currentTask = task;
							task.execute(new String[]{requestedItem.url});
						}
					}
				} else if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							Audio266212.this.removeDialog(3);
							Toast.makeText(Audio266212.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
				break;
			}

			case 2:
				// Each section (artist, album, year, stream statistics, description) shows
				// heading, divider and text only for a non-empty value and is set to GONE
				// otherwise, because the dialog view is reused between shows.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = trackInfoView.findViewById(R.id.title_text);

					if (titleTextView != null) {
						// An empty title falls back to the "no title" string.
						String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
						titleTextView.setText(text);
					}

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}

						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}

						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}

						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}

						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}

						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}

						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}

						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}

						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}

						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}

						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}

						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}

						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View streamInfoHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View streamInfoLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView streamInfoTextView = trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (streamInfoHeadingView != null) {
							streamInfoHeadingView.setVisibility(View.VISIBLE);
						}

						if (streamInfoLineView != null) {
							streamInfoLineView.setVisibility(View.VISIBLE);
						}

						if (streamInfoTextView != null) {
							streamInfoTextView.setText(trackInfoShoutcast);
							streamInfoTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (streamInfoHeadingView != null) {
							streamInfoHeadingView.setVisibility(View.GONE);
						}

						if (streamInfoLineView != null) {
							streamInfoLineView.setVisibility(View.GONE);
						}

						if (streamInfoTextView != null) {
							streamInfoTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}

						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}

						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								// Posted so the scroll runs after the new text has been laid out.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}

						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}

						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}

				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

		// The share action is shown always when enabled and removed from the menu otherwise.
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

		// The refresh item is kept only for expandable lists; a deferred animation request is
		// served now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		// Playback stops when the activity really ends, but not when it is destroyed for a
		// configuration change.
		if (audioService != null && !retainingInstance && audioService.isPlaying()) {
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}

		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;

		// Mode choices from the menu apply without a toast and count as handled only when a list
		// exists.
		switch (itemId) {
			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off:
				ShuffleMode shuffleMode = itemId == R.id.shuffle_mode_on ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					setShuffleMode(shuffleMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all:
				RepeatMode repeatMode = RepeatMode.OFF;

				switch (itemId) {
					case R.id.repeat_mode_all:
						repeatMode = RepeatMode.ALL_TRACKS;
						break;
					case R.id.repeat_mode_off:
						repeatMode = RepeatMode.OFF;
						break;
					case R.id.repeat_mode_single:
						repeatMode = RepeatMode.ONE_TRACK;
						break;
				}

				if (playlist != null) {
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.refresh:
				// The scroll position is saved before expansion so refreshList can restore it when
				// the new list arrives.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				handled = true;
				break;
			case R.id.share:
				// Share text prefers the service's current title and URL, otherwise describes the
				// list's current item, and names the app when both give nothing; the "no track"
				// placeholder title is never shared.
				String shareText = "";

				if (audioService != null && audioService.hasTrack()) {
					String audioTitle = audioService.getTitle();

					if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, audioTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.hasUrl()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}

						shareText = shareText + currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeItem(playlist.getCurrentItem());
				}

				String sharedText = shareText.length() == 0 ? getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor)) : shareText;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
				startActivity(shareIntent);
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		if (audioService != null && audioService.isPlaying()) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

			if (display != null) {
				int currentRotation = display.getRotation();

				// Playback only continues across a rotation.
				if (lastRotation == currentRotation) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
		}

		saveListPosition();
		// Cleared here; during recreation onRetainCustomNonConfigurationInstance sets it again
		// before onDestroy.
		retainingInstance = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the repeat submenu entry matching the stored mode, defaulting to OFF.
		MenuItem item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null) {
				int itemId = R.id.repeat_mode_off;

				switch (getRepeatMode()) {
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					default:
						break;
				}

				item = subMenu.findItem(itemId);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes are the menu groups passed to requestPermissions, so group 3 maps to sound
		// type 4; a denied or empty result sets nothing.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every result, including ones passed to the
		// superclass.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		PlaylistStatus playlistStatus;

		// Check playlist status:
		if (playlistExpandable) {
			AdManager.resume();
			// After a restart an expanded list is expanded again and a saved one is reloaded if no
			// older than a day; other statuses leave the list as it is.
			playlistStatus = Audio266212_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMillis);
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
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keys written here must match those read in onCreate.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View v = trackInfoView.findViewById(R.id.scrollview);

				if (v != null) {
					// The live scroll offset is saved only while the info dialog is showing.
					trackInfoScrollY = v.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds to SoundboardService through playerConnection; serviceBinding blocks a second bind
		// while one is in flight.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
			startIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once; onStop unregisters and clears it so the next onStart
		// registers again.
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.evretec.ringtones.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.evretec.ringtones.Audio266212.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.evretec.ringtones.Audio266212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.evretec.ringtones.Audio266212.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.evretec.ringtones.Audio266212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.evretec.ringtones.Audio266212.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable list is saved whenever the activity stops, unless the manager is already
		// saving or expanding.
		if (playlistExpandable) {
			if (!Audio266212_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding clears both flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are forgotten so they are looked up again after a restart; position broadcasts
		// skip the seek bar meanwhile.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int dominantColor, int textColor) {
		// -1 means no colour was found, so the previous toolbar colour is kept.
		if (dominantColor != -1) {
			toolbarColor = dominantColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// Leaving through home or another app stops playback unless the activity is being
		// recreated.
		if (audioService != null && !retainingInstance && audioService.isPlaying()) {
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the two SetRingtoneService result actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Both results are received but need no handling here.
			if ("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.evretec.ringtones.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * LOADED and EXPANDED swap in the manager's list, reapply stored modes, reconcile it with the
	 * service and redraw; LOADED also saves it again. NOT_LOADED falls back to expanding from
	 * resources, and ERROR stops the refresh animation only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.evretec.ringtones.Audio266212.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so the service receives the new list only
				// when it had none or held the list being replaced.
				boolean autoPlayFirstTrack = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio266212_PlaylistManager.getLoadedPlaylist();

				if (loaded != null) {
					playlist = loaded;
					// Stored modes override whatever the loaded file carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					savePlaylist();

					if (autoPlayFirstTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.evretec.ringtones.Audio266212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.evretec.ringtones.Audio266212.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean autoPlayFirstTrack = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio266212_PlaylistManager.getLoadedPlaylist();

				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();

					if (autoPlayFirstTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

				stopRefreshAnimation();
			} else if (!"com.evretec.ringtones.Audio266212.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.evretec.ringtones.Audio266212.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// The status extra must be a PlaylistStatus name or valueOf throws.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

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
		}
	}

	/**
	 * Receives playback broadcasts from the audio service; all are ignored unless the service
	 * holds this activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			int position;

			if (!Audio266212.this.isCurrentPlaylistPlaying()) {
				return;
			}

			// A state change only redraws the rows.
			if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.evretec.ringtones.extra.STATE");
				int playerTypeInt = intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates need the seek bar; while it is null after onStop they are
				// dropped.
				if (seekBar == null) {
					return;
				}

				position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
				seekBar.setProgress(position);

				if (currentTimeView == null) {
					currentTimeView = findViewById(R.id.time_current);
				}

				if (currentTimeView != null) {
					currentTimeView.setText(TimeFormatter.format(position));
				}
			} else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
				// Errors replace the track title with the service's message.
				String message = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");

				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	// Brings the cache state of every playlist item in line with the cached files and the player state.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, since doInBackground reads the list and both services
		 * through it.
		 */
		Audio266212 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Returns whether any cache state changed; onPostExecute redraws only then.
			boolean refresh = false;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean keepCachedItems = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean servicePlaylistMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem;

					// The current item counts only when the service holds this list; otherwise
					// AudioItem.empty() is compared instead.
					if (servicePlaylistMatch) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					int size = activity.playlist.size();
					refresh = false;
					// The loop checks isCancelled on each row so onStop can end it early.
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String itemUrl = item.url;
							boolean sameItem = item.matches(currentItem);

							if (activity.cacheService.hasItem(itemUrl)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);

								// A pinned item stays pinned only while caching is enabled and its
								// file exists; a downloaded, unpinned item is pinned when its file
								// exists and reset to NONE otherwise. Example: with caching
								// disabled the file check is skipped, so every pinned row is
								// unpinned.
								if (cacheItem.pinned) {
									boolean fileExists = false;

									if (keepCachedItems && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
										fileExists = cacheFile.exists();
									}

									if (!fileExists) {
										activity.cacheService.setItemPinned(itemUrl, false);
										refresh = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean fileExists = false;

									if (keepCachedItems && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
										fileExists = cacheFile.exists();
									}

									if (fileExists) {
										activity.cacheService.setItemPinned(itemUrl, true);
									} else {
										activity.cacheService.setItemStatus(itemUrl, CacheState.NONE);
									}

									refresh = true;
								}

								CacheState state = cacheItem.state;

								// Queued items are downloaded when auto-download is on; rows
								// marked PLAYING or STREAMING that are not the service's current
								// item become STOPPED.
								if (autoDownload && state == CacheState.QUEUED) {
									if (item.isCacheable() && !item.source.isStream()) {
										activity.cacheService.downloadFile(item.url);
									}
								} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									if (!servicePlaylistMatch || !sameItem) {
										activity.cacheService.setItemStatus(itemUrl, CacheState.STOPPED);
										refresh = true;
									}
								}
							}

							// The service's current item gets STREAMING or PLAYING while playing
							// and PAUSED while paused; a stopped service leaves it unchanged.
							if (servicePlaylistMatch && sameItem) {
								if (activity.audioService.isPlaying()) {
									AudioCacheService cs;
									CacheState st;

									if (activity.audioService.isStreaming()) {
										cs = activity.cacheService;
										st = CacheState.STREAMING;
									} else {
										cs = activity.cacheService;
										st = CacheState.PLAYING;
									}

									cs.setItemStatus(itemUrl, st);
									refresh = true;
								} else if (activity.audioService.isPaused()) {
									AudioCacheService cs;
									CacheState st;

									cs = activity.cacheService;
									st = CacheState.PAUSED;
									cs.setItemStatus(itemUrl, st);
									refresh = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run; no playback states are touched.
					int size = activity.playlist.size();
					refresh = false;
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String itemUrl = item.url;

							if (activity.cacheService.hasItem(itemUrl)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);

								if (cacheItem.pinned) {
									boolean fileExists = false;

									if (keepCachedItems && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
										fileExists = cacheFile.exists();
									}

									if (!fileExists) {
										activity.cacheService.setItemPinned(itemUrl, false);
										refresh = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean fileExists = false;

									if (keepCachedItems && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
										fileExists = cacheFile.exists();
									}

									if (fileExists) {
										activity.cacheService.setItemPinned(itemUrl, true);
									} else {
										activity.cacheService.setItemStatus(itemUrl, CacheState.NONE);
									}

									refresh = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}

			return refresh;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean refresh = (Boolean) result;

			// Redraws only when something changed and the task was not cancelled.
			if (!isCancelled() && refresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
