/*
 * Shows a fixed set of sound tracks in a RecyclerView, plays them through a bound player service,
 * and lets the user set any track as ringtone, notification or alarm sound. The playlist is either
 * built at once from four resource arrays or loaded and expanded by the
 * Audio266295_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the player and registers the receivers; onStop saves,
 * unbinds and unregisters them in turn. Setting a sound is a chain of write-settings permission,
 * storage permission and then SetRingtoneService, with the chosen item kept in
 * pendingPermissionType and pendingPermissionItem across dialogs and callbacks. Track info uses
 * managed dialogs whose text lives in fields that are saved to the instance bundle.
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

public class Audio266295 extends AndromoActivity implements

	View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on these same
	 * values, so both must change together.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Name of the file the playlist manager saves to and loads from; loadPlaylist, savePlaylist,
	 * expandPlaylist and the autoplay load intent all pass this same name.
	 */
	private static final String PLAYLIST_FILENAME = "Audio266295_playlist.json";
	/**
	 * cacheConnection gives PREFS_CACHE_FILENAME to selectFile first, then passes this index name
	 * to mergeAndDelete.
	 */
	private static final String CACHE_INDEX_FILENAME = "Audio266295_cache.dat";
	private static final String PREFS_CACHE_FILENAME = "audio_cache.dat";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, so renaming one needs
	 * both sides; this key holds the pending AudioItem as a Parcelable, not a boolean.
	 */
	private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
	private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String BUNDLE_STATUS_TEXT = "StatusText";

	private static boolean sPlaybackAllowed = true;

	/**
	 * Shared static helper that isParentReachable asks whether a parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private LocalBroadcastManager broadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;

	/**
	 * When true, the first track is played as soon as both the playlist and the service are
	 * present; onServiceConnected and setupPlaylistView clear it after use.
	 */
	private boolean refreshPending;
	/**
	 * Records a refresh animation requested before the options menu made refreshItem;
	 * onCreateOptionsMenu replays it and the value is kept in the bundle.
	 */
	private boolean progressStartPending;
	/**
	 * Whether the options menu keeps its refresh item; set only when the playlist comes from the
	 * expandable path.
	 */
	private boolean needRefreshAction;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in the next onPause; while set,
	 * onDestroy and onUserLeaveHint leave playback running.
	 */
	private boolean retainingInstance;

	private boolean cacheConnected;
	private boolean playlistExpandable;

	/**
	 * Guards onPrepareDialog from filling the track info view and tells onSaveInstanceState to
	 * capture its scroll position.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private PlaylistLoader playlistLoader;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private CacheSyncTask cacheTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private String statusText;

	private PlayerType playerType = PlayerType.STREAM;
	private View trackInfoView;
	TrackInfoTask infoTask;
	/**
	 * Written from the stream info error callback; isNewErrorHtml compares a stream URL against it
	 * and, on a match, the metadata request is skipped.
	 */
	volatile String lastErrorHtml;

	/**
	 * Text for the track info dialog, filled by showTrackInfo or the track info callbacks and
	 * saved to the bundle so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; non-null while the progress dialog is active, and
	 * restored from the bundle so the fetch can be started again.
	 */
	AudioItem pendingItem;

	/**
	 * The value -1 means not yet resolved; onCreate reads it from ThemeHelper only then.
	 */
	int themeColor = -1;
	private int swatchColor;
	/**
	 * One reused toast, so quick repeated mode toggles replace the text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;
	private int flagsMask = 0xDFFFFFFF;
	private int flagsMaskAlt = 0xDFFFFFFF;

	/**
	 * serviceStarting stops onStart from binding a second time while a bind is still pending;
	 * onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Flags choosing which context menu entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on; showShareAction governs the toolbar share icon instead.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = false;
	private boolean showShareAction = false;
	private boolean titleVisible = false;

	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate; onPause compares it with the current rotation to tell
	 * a rotation from leaving the screen.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; whichever of
	 * onServiceConnected and setupPlaylistView first has both a playlist and a service plays it
	 * and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Holds the context menu group (1, 2 or 3), not the ringtone type, and doubles as the
	 * permission request code; -1 means no request is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionItem = -1;

	/**
	 * On connect it gives an empty service this playlist; if the service already holds the same
	 * playlist, the activity adopts the service's instance so both share one current index and
	 * state, and the adapter is rebound to it. A service holding a different playlist is left as
	 * it is.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service; its get() can yield null, which the
			// check below allows for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(serviceList)) {
					playlist = serviceList;
					audioService.playerType = 1;
					audioService.setAutoStart(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(serviceList);
					}
				}
				// A pending autoplay index wins over refreshPending; both are cleared so a later
				// reconnect does not play again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheConnected = true;
			audioCacheService.selectFile(PREFS_CACHE_FILENAME);
			audioCacheService.mergeAndDelete(CACHE_INDEX_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheConnected = false;
			// The loader is dropped along with the cache connection.
			playlistLoader = null;
		}
	};

	/**
	 * Each tick shows or hides the elapsed-time view and then flips titleVisible, so two ticks
	 * make one full blink.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	// Updates the seek bar and elapsed time once a second while playing
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none; the bar still gets -1 and the
					// time text resets to 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// The updater reposts itself only while playing, so it stops by itself on
					// pause or stop and has to be posted again to resume.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio266295.this.seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the listening-to text for sharing. With title Bell, artist A and album B it gives
	 * Bell (A, B); with only album B it gives Bell (B); a URL, if the item has one, follows after
	 * a space. Without a title only the URL is used, and a null item gives an empty description
	 * inside the format.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String text = title + " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					title = text + ")";
				}
				if (item.hasUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
				description = title;
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					description = item.url;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Maps ringtone types 1, 2 and 4 to their display names; any other value, including 3, throws
	 * IllegalArgumentException, so context menu group 3 must be turned into 4 first.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		if (type != 4) {
			switch (type) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Stores the pending group and item first so the permission callback can find them. If storage
	 * permission is missing, either a rationale dialog leads to the request or the request is made
	 * at once, using the group as request code; if it is already granted, the sound is set now and
	 * the pending pair cleared.
	 */
	private void requestStoragePermission(final int soundType, final int itemIndex) {
		pendingPermissionType = soundType;
		pendingPermissionItem = itemIndex;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int result = ContextCompat.checkSelfPermission(this, permission);
		if (result != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingPermissionType is read at click time, which still holds
								// the soundType stored above unless another request replaced it.
								ActivityCompat.requestPermissions(
									Audio266295.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionType
								);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel, or any button other than OK, drops the pending request
								// so a later result cannot act on it.
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
						}
					}
				);
				return;
			}
			// The request code is the group id, matching the 1, 2 and 3 cases in
			// onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[]{ permission }, soundType);
			return;
		}
		// Context menu group (1, 2, 3) to ringtone type (1, 2, 4)
		switch (soundType) {
		case 1:
			this.setAsSound(itemIndex, 1);
			break;
		case 2:
			this.setAsSound(itemIndex, 2);
			break;
		case 3:
			this.setAsSound(itemIndex, 4);
			break;
		default:
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back or an
	 * outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Sends the user to the system write-settings screen with request code 50; onActivityResult
	 * picks up code 50 and continues with the storage step using the pair stored here.
	 */
	private void requestWriteSettingsPermission(final int soundType, final int itemIndex) {
		pendingPermissionType = soundType;
		pendingPermissionItem = itemIndex;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.evretec.ringtones"));
						startActivityForResult(intent, 50);
						return;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
			}
		);
	}

	/**
	 * Applies the mode to the service, the local playlist and preferences under REPEAT_MODE, where
	 * getRepeatMode reads it later; commit writes at once. A null or empty message, as the menu
	 * path passes, shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null) this.audioService.setRepeatMode(mode);
		if (this.playlist != null) this.playlist.repeatMode = mode;
		// This preferences name must match the one in loadRepeatMode and setShuffleMode, or the
		// stored mode will not be found.
		SharedPreferences prefs = this.getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (this.toast == null) this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Same three-way update as setRepeatMode, for the shuffle mode under SHUFFLE_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (this.audioService != null) this.audioService.setShuffleMode(mode);
		if (this.playlist != null) this.playlist.shuffleMode = mode;
		SharedPreferences prefs = this.getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("SHUFFLE_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (this.toast == null) this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists and the index yields an
	 * item, then rejects live streams and ringtones (type 1) on devices without telephony. Only
	 * when all pass does it start SetRingtoneService with the item, playlist folder and type;
	 * every failure ends in a long toast.
	 */
	private void setAsSound(int itemIndex, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				// An index the playlist rejects yields null and leads to the could-not-get-item
				// toast.
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null) {
					if (item.type.isStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
					} else if (!hasPhoneCapability() && soundType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", soundType);
						this.startService(ringtoneIntent);
					}
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If writing is
	 * now allowed and a request is still pending, it continues with the storage step; otherwise
	 * the pending pair is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingPermissionType != -1) && (pendingPermissionItem != -1)) {
					requestStoragePermission(pendingPermissionType, pendingPermissionItem);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes are context menu groups, mapped 1 to 1, 2 to 2 and 3 to 4 as in
	 * requestStoragePermission; a denial does nothing. The pending pair is cleared for every code,
	 * including denials and codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionItem, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionItem, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionItem, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * The intent carries only the filename; the playlist itself goes through the manager's static
	 * current-playlist slot, which is set before the service is started.
	 */
	private void savePlaylist() {
		Intent playlistIntent = new Intent("com.evretec.ringtones.Audio266295.PlaylistManager.action.SAVE", null, this, Audio266295_PlaylistManager.class);
		playlistIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio266295_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(playlistIntent);
	}

	/**
	 * maxAge is in milliseconds and goes to the manager; the outcome arrives as a PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent playlistIntent = new Intent("com.evretec.ringtones.Audio266295.PlaylistManager.action.LOAD", null, this, Audio266295_PlaylistManager.class);
		playlistIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		playlistIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(playlistIntent);
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
	 * the scroll position. With a bound service it consumes a pending autoplay index or pending
	 * refresh, starting playback only when the service is stopped, or paused on a different
	 * playlist.
	 */
	private void setupPlaylistView() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266295));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) playlistAdapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||. Play when the service is stopped, or when it is
				// paused on a different playlist. In any other state nothing is started.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) playTrack(autoPlayTrack);
				// The autoplay index is consumed even when the service state means nothing was
				// started.
				autoPlayTrack = -1;
			} else {
				if (!refreshPending) return;
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(0);
				}
			}
			// Reached only after an autoplay or a pending refresh, so the refresh is never
			// replayed.
			refreshPending = false;
		}
	}

	// Hands a freshly loaded or expanded playlist to the service, keeping its current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// If the service already holds this activity's current playlist, the index search
				// is skipped. Only the playback state is carried into the new list.
				if (!servicePlaylist.matches((Object) playlist)) {
					// If the service holds some other playlist altogether, the new one is not
					// handed over and the service keeps playing its own.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// First tries the service's current index; if that slot in the new list holds
					// a different item, it searches by item and then by URL. For example, with
					// current index 3 and one track inserted at the front, slot 3 no longer
					// matches and indexOf finds the track at 4.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOf(item.url);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, from no current item or no match, leaves the new list's
					// current index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service already had a playlist.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * False without a cache service or a non-empty name; otherwise the service resolves the name
	 * to a path and the file's existence decides.
	 */
	private boolean cachedFileExists(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
			&& new File(audioCacheService.getFilePath(filename)).exists();
	}

	/**
	 * The view is looked up on first use and kept after that.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	/**
	 * Before the options menu exists there is no refreshItem, so the request is remembered and
	 * onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	/**
	 * The pending flag is cleared even without a menu, so a start requested earlier is not
	 * replayed after this stop.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressStartPending = false;
	}

	/**
	 * Seeds the manager with an empty playlist carrying the name, current modes and the class name
	 * as id, then sends the ids of the files, titles, descriptions and types arrays and asks it to
	 * save after expanding. PLAYLIST_EXPANDED or an ERROR_EXPANDING status later stops the spinner
	 * started here.
	 */
	private void expandPlaylist() {
		Intent expansionIntent = new Intent("com.evretec.ringtones.Audio266295.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio266295_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio266295/playlist_95";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = this.getClass().getName();
		Audio266295_PlaylistManager.setCurrentPlaylist(expander.build());
		expansionIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266295_track_files);
		expansionIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266295_track_titles);
		expansionIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266295_track_descriptions);
		expansionIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266295_track_types);
		expansionIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expansionIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expansionIntent);
		this.startRefreshAnimation();
	}

	/**
	 * The stored preference comes first; loadRepeatMode returns null only when
	 * getSharedPreferences does, and only then are the playlist, the service and finally OFF
	 * consulted.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) mode = playlist.repeatMode;
			else if (audioService != null) mode = audioService.getRepeatMode();
			else mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) mode = playlist.shuffleMode;
			else if (audioService != null) mode = audioService.getShuffleMode();
			else mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Defaults to OFF when nothing is stored; valueOf throws IllegalArgumentException for a stored
	 * string that is not a constant name, while setRepeatMode always writes name().
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = this.getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", 0);
		return prefs != null
			? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = this.getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", 0);
		return prefs != null
			? Playlist.ShuffleMode.valueOf(prefs.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Reads the activity's own preferences, not the shared ones used for modes, and scrolls to
	 * listIndex, default 0.
	 */
	private void restoreListPosition() {
		SharedPreferences settings = this.getPreferences(0);
		if (settings != null) {
			int firstIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(firstIndex);
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// Returns -1 when no row is fully visible, which is stored as 0.
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == -1) firstIndex = 0;
			SharedPreferences settings = this.getPreferences(0);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstIndex);
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds the same playlist, whether it is playing or not; this decides
	 * whether prev and next go to the service and whether AudioServiceReceiver reacts.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio266295_activity_title);
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved once, since themeColor starts at -1.
		if (themeColor == -1) themeColor = ThemeHelper.getThemeColor(this);
		{
			boolean showTrackInfo = false;
			boolean gettingTrackInfo = false;
			if (savedInstanceState != null) {
				showTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
				showingTrackInfo = showTrackInfo;
				lastErrorHtml = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);
				// A saved pending item means a track info fetch was running; marking it here makes
				// the playlist load below use 0 instead of a day.
				pendingItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
				if (pendingItem != null) {
					gettingTrackInfo = true;
				}
				trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
				trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
				trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
				trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
				trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
				trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
				trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLLY, 0);
				statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
				if (statusText != null) {
					// Restores the last status or error line shown before recreation.
					this.setTrackTitle(statusText);
				}
				progressStartPending = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS);
				needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
				playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
			}

			// Determine how to open the playlist
			Intent intent = getIntent();
			if (intent != null && savedInstanceState == null) {
				// Read only on a fresh launch, so recreating the activity after rotation does not
				// autoplay again.
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
				intent.getBooleanExtra("fromNotification", false);
			}

			refreshPending = false;

			// If the manager is idle, an expandable playlist is loaded asynchronously and a fixed
			// one built in memory at once. If it is still busy, for example after recreation
			// mid-load, the activity waits for its broadcast and only restores the spinner.
			if (!Audio266295_PlaylistManager.isLoadingOrExpanding(this)) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio266295_track_types, R.array.Audio266295_track_files);

				if (playlistExpandable) {
					needRefreshAction = true;
					// 24 hours unless track info is being restored
					loadPlaylist(showTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
				} else {
					// audioService is still null at this point because binding starts in onStart,
					// so setupPlaylistView only shows the list and any autoplay waits for
					// onServiceConnected.
					Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
					expander.name = "Audio266295/playlist_95";
					expander = expander.addTracks(this, R.array.Audio266295_track_files, R.array.Audio266295_track_titles,
							R.array.Audio266295_track_descriptions, R.array.Audio266295_track_types);
					expander.source = Playlist.PlaylistSource.MANUAL;
					expander.shuffleMode = this.getShuffleMode();
					expander.repeatMode = this.getRepeatMode();
					expander.id = this.getClass().getName();
					this.playlist = expander.build();
					setupPlaylistView();
				}
			} else {
				if (savedInstanceState == null) {
					// On a fresh start while the manager is busy, the flags are worked out again
					// because there is no bundle to restore them from.
					playlistExpandable = Playlist.isExpandable(this, R.array.Audio266295_track_types, R.array.Audio266295_track_files);
					needRefreshAction = playlistExpandable;
				}
				if (Audio266295_PlaylistManager.isExpanding(this)) {
					this.startRefreshAnimation();
				}
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Can be called from a background callback, so the dialog work is posted to the handler
	 * created on the main thread; infoTask and pendingItem are cleared first. A null info or the
	 * empty() instance gives only the item title, otherwise the song title follows after a blank
	 * line and a listener and bitrate block is built.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					if (info == null || info == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String sep = System.getProperty("line.separator");
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + sep + sep + info.getSongTitle() : item.title;
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
							getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewErrorHtml(item.url);
				}
			});
		}
	}

	/**
	 * True for a non-null value that differs from lastErrorHtml; null always gives false.
	 */
	private boolean isNewErrorHtml(String html) {
		return html != null && !html.equals(lastErrorHtml);
	}

	/**
	 * statusText keeps the text so onSaveInstanceState can restore it after recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {trackTitleView.setText(title);}
	}

	/**
	 * Play hands the playlist to the service and sends its play action with the current index, or
	 * 0 without a playlist. Prev and next go to the service when it holds this playlist; otherwise
	 * they only move the local selection and redraw the list. Shuffle toggles between two modes
	 * and repeat cycles through three.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", (this.playlist != null) ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
				this.startService(serviceIntent);
				getEventName();
				this.getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				this.startService(serviceIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				this.startService(serviceIntent);
			}
		} else if (id == R.id.prev) {
			if (this.isCurrentPlaylistPlaying()) {
				Intent serviceIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
				this.startService(serviceIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (this.isCurrentPlaylistPlaying()) {
				Intent serviceIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
				this.startService(serviceIntent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode;
			String message;
			// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				mode = Playlist.ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
			setShuffleMode(mode, message);
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
			case OFF:  //off --> single track
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK: //single track --> playlist
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:   //playlist --> off
				this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Always gives soundboard_event.
	 */
	private static String getEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Binds the player through SoundboardService with a start action and registers three local
	 * receivers. Each receiver is created only while its field is null, and onStop nulls them
	 * after unregistering, so registrations pair one to one across start and stop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceStarting covers the window between bindService and onServiceConnected.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent serviceIntent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
			serviceIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.evretec.ringtones.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneReceiverFilter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
			setRingtoneReceiverFilter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
			setRingtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneReceiverFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266295.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evretec.ringtones.Audio266295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evretec.ringtones.Audio266295.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evretec.ringtones.Audio266295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evretec.ringtones.Audio266295.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}

	//Broadcast receiver for audio service broadcasts
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this activity's playlist, so
			// playback from another screen does not move this seek bar or list.
			if (!Audio266295.this.isCurrentPlaylistPlaying()) return;
			if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
				// update the playback state icon
				intent.getStringExtra("com.evretec.ringtones.extra.STATE");
				intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
				// The list is redrawn so rows can show the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the seekbar
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
				// An error message replaces the track title line and is kept in statusText.
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Must be set before execute, since doInBackground reads every field through it.
		 */
		Audio266295 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			// With a bound player, pinned and downloaded entries are reconciled and the current
			// item gets its live state; without one, only the pinned and downloaded states are
			// reconciled. Each loop checks isCancelled, so onStop's cancel ends the pass early.
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean keepCached = CacheSettings.isCacheEnabled();
				boolean autoCache = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Outside the same list the current item is the AudioItem.empty() placeholder
					// instead of the service's item.
					AudioItem current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int cnt = activity.playlist.size();
					for (int i = 0; i < cnt && !this.isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean matchCurrent = item.matches(current);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A pinned entry stays pinned only while caching is enabled and
								// its file exists; otherwise it is unpinned.
								if (cacheItem.pinned) {
									if (!(keepCached && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemPinned(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemPinned(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are downloaded only with auto-download on and for
								// cacheable, non-stream items; entries still marked playing or
								// streaming that are not this list's current item are set to
								// STOPPED.
								if (autoCache && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isStream()) {
										activity.audioCacheService.downloadFile(item.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !matchCurrent)) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, unchanged when stopped.
							if (sameList && matchCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int cnt = activity.playlist.size();
					for (int i = 0; i < cnt && !this.isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.pinned) {
									// continue skips the change flag when a pinned file is still
									// valid.
									if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemPinned(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemPinned(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!this.isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Loaded and expanded playlists replace the local one, get the stored modes, go to the service
	 * and are shown; a missing saved playlist triggers an expansion. Only an ERROR_EXPANDING
	 * status is acted on, by stopping the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evretec.ringtones.Audio266295.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service's list with
				// the old local one.
				boolean refreshPlayer = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist loadedPlaylist = Audio266295_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					setupPlaylistView();
					// Writes the freshly loaded list back to PLAYLIST_FILENAME.
					savePlaylist();
					if (refreshPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.evretec.ringtones.Audio266295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.evretec.ringtones.Audio266295.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean refreshPlayer = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist expandedPlaylist = Audio266295_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// No save here, since expandPlaylist asks the manager to save after expanding.
					syncServicePlaylist(playlist);
					setupPlaylistView();
					if (refreshPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				stopRefreshAnimation();
			} else if ("com.evretec.ringtones.Audio266295.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.evretec.ringtones.Audio266295.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status string that is not a
					// PlaylistStatus name.
					PlaylistStatus resultStatus = PlaylistStatus.valueOf(status);
					switch (resultStatus) {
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
	 * Stops playback when leaving the screen, but not when the rotation differs from the one
	 * captured in onCreate. For example, with 0 captured and 90 now, playback continues into the
	 * recreated activity; with 0 and 0, as when pressing Home, the stop action is sent.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (audioService != null && audioService.isPlaying()) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int currentRotation = display.getRotation();
				// Stop playback unless the activity is only being rotated
				if (lastRotation == currentRotation) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
		}
		saveListPosition();
		// Cleared so a later onDestroy or onUserLeaveHint that is not part of a configuration
		// change stops playback.
		retainingInstance = false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(this.trackInfoView)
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
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running fetch and clears pendingItem, so
			// a late result is not shown; removeDialog makes the next showDialog build a fresh
			// dialog.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Nothing is filled unless the dialog is meant to be showing and its view exists.
			if (!showingTrackInfo || trackInfoView == null) return;
			{
				TextView title = trackInfoView.findViewById(R.id.title_text);
				// An empty or null title falls back to the track_has_no_title string.
				if (title != null) title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				View header = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = trackInfoView.findViewById(R.id.artist_text);
				// Each optional section shows its heading, rule and text only when the text is
				// non-empty; otherwise all three are GONE, and the same holds for album, year,
				// shoutcast and description.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (header != null) header.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {text.setText(trackInfoArtist); text.setVisibility(View.VISIBLE);}
				} else {
					if (header != null) header.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				header = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (header != null) header.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {text.setText(trackInfoAlbum); text.setVisibility(View.VISIBLE);}
				} else {
					if (header != null) header.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				header = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (header != null) header.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {text.setText(trackInfoYear); text.setVisibility(View.VISIBLE);}
				} else {
					if (header != null) header.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (header != null) header.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {text.setText(trackInfoShoutcast); text.setVisibility(View.VISIBLE);}
				} else {
					if (header != null) header.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				header = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (header != null) header.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// Restore the scroll position saved before a rotation
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the view is laid out; scrolling
							// before the text has height would leave it at the top.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (header != null) header.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Preparing the progress dialog is what starts the fetch for pendingItem; without one,
			// the dialog removal and a toast are posted to run after preparation.
			final AudioItem requested = pendingItem;
			if (requested == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio266295.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			} else {
				// Streams fetch metadata with StreamInfoTask unless isNewErrorHtml says the URL
				// matches lastErrorHtml, in which case empty info is shown at once.
				if (requested.type.isStream()) {
					if (isNewErrorHtml(requested.url)) {
						pendingItem = requested;
						StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback() {
							@Override
							public void onMetadata(TrackInfo2 info) {
								showTrackInfo(requested, info);
							}

							@Override
							public void onError(String html, int errorCode) {
								// Only error codes -3 and -1 store the returned HTML into
								// lastErrorHtml.
								if (errorCode == -3 || errorCode == -1) {
									lastErrorHtml = html;
								}
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						infoTask = streamTask;
						streamTask.execute(new String[]{requested.url});
					} else {
						showTrackInfo(requested, TrackInfo2.empty());
					}
				} else {
					// Non-stream items use one callback that fills artist, album and year from the
					// result, or empty strings when it is null, and shows the info dialog.
					pendingItem = requested;
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							pendingItem = null;
							trackInfoTitle = requested.title;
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
							trackInfoDescription = requested.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							infoTask = null;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					if (requested.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;
						try {
							String filename = requested.url;
							String folder = playlist != null ? playlist.folder : null;
							// With folder tones and file a.mp3 the asset path is tones/a.mp3; a
							// null or empty folder leaves just a.mp3.
							String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										pendingItem = null;
										infoTask = null;
										trackInfoTitle = requested.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = requested.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						infoTask = remoteTask;
						remoteTask.execute(new String[]{requested.url});
					}
				}
			}
			break;
		}
	}

	/**
	 * The share item is shown as a toolbar icon or removed; the refresh item is kept in
	 * refreshItem for the animation, and a start requested before the menu existed is replayed
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		// Share icon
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

		// Refresh icon
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Passes the inflater and menu to the base class overload that takes a boolean.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad into the same layout that onCreate uses.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio266295_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	/**
	 * pendingItem is written only when non-null, so onCreate reads null otherwise. The scroll
	 * offset is taken from the live view only while the dialog is showing; otherwise no offset is
	 * stored and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null) outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
		outState.putString(BUNDLE_LAST_BAD7_HTML, lastErrorHtml);
		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt(BUNDLE_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(BUNDLE_START_PROGRESS, progressStartPending);
		outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	@Override // Marks a configuration change so playback is not stopped
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Audio266295_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding also resets serviceStarting so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so they are looked up again after restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// Playback stops on a real destroy but not during a configuration change, when
		// retainingInstance is set; the running track info task is cancelled.
		if (audioService != null && !retainingInstance) {
			if (audioService.isPlaying()) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				this.startService(serviceIntent);
			}
		}
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Called when the user leaves through Home or similar; playback stops unless a configuration
	 * change is under way.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (audioService != null && !retainingInstance) {
			if (audioService.isPlaying()) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				this.startService(serviceIntent);
			}
		}
	}

	/**
	 * Only expandable playlists react: an EXPANDED status triggers a new expansion, a SAVED one a
	 * load accepting data up to a day old, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio266295_PlaylistManager.getStatus(this);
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
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity () {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent screens come from the activity_000_classes string array.
		return this.getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColorValue, int swatchTextColorValue) {
		// A value of -1 is ignored and the earlier swatch color kept.
		if (swatchColorValue != -1)
			swatchColor = swatchColorValue;
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	/**
	 * Checks the repeat submenu entry matching the current mode, with OFF as the default; the
	 * shuffle entries are not touched here.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		Playlist.RepeatMode repeatMode;
		SubMenu repeatSubMenu;
		MenuItem repeatMenuItem;

		// Repeat mode menu item
		repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				repeatMode = getRepeatMode();
				int repeatId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatItem = repeatSubMenu.findItem(repeatId);
				if (repeatItem != null) repeatItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for handled items; the repeat and shuffle items count as handled only when a
	 * playlist exists, otherwise the item falls through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ok;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			ok = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			ok = true;
			break;
		case R.id.repeat_mode_all:
			ok = false;
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				ok = true;
			}
			break;
		case R.id.repeat_mode_off:
			ok = false;
			if (playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				ok = true;
			}
			break;
		case R.id.repeat_mode_single:
			ok = false;
			if (playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				ok = true;
			}
			break;
		case R.id.share:
			String text = "";
			// Prefers the service's now-playing text, skipping the no_track placeholder, plus the
			// current URL; otherwise it describes the local current item, and with no text at all
			// it uses the app name.
			if (audioService != null && audioService.hasTrack()) {
				String trackName = audioService.getNowPlayingText();
				if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) text = getString(R.string.listening_to, trackName);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasUrl()) {
					if (text.length() > 0) text += " ";
					text += currentItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeItem(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			ok = true;
			break;
		case R.id.shuffle_mode_off:
			ok = false;
			if (playlist != null) {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				ok = true;
			}
			break;
		case R.id.shuffle_mode_on:
			ok = false;
			if (playlist != null) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				ok = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				this.startService(serviceIntent);
			}
			ok = true;
			break;
		default:
			ok = false;
		}
		return ok || super.onOptionsItemSelected(item);
	}

	/**
	 * Group ids 1 to 4 name the action and the item id carries the list position, which
	 * onContextItemSelected reads back with getItemId. The ringtone entry appears only on devices
	 * with telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int listPosition) {
		if (playlist != null && playlist.isValidIndex(listPosition)) {
			AudioItem item = playlist.getItem(listPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneOption && this.hasPhoneCapability()) {
				menu.add(1, listPosition, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, listPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, listPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4, listPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * From API 23 writing system settings needs a runtime check; older versions are treated as
	 * always allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasPhoneCapability() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The item id is the list position and the group selects the action. Groups 1 to 3 ask for
	 * write-settings permission first and storage permission after; the other groups share, fetch
	 * info, download, cancel, play, pause, stop, reset or delete the item at that position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		boolean trackEvent = false;
		switch (item.getGroupId()) {
		case 1:
			if (showRingtoneOption) {
				if (canWriteSettings()) {
					// The group id, not the ringtone type, is passed on; requestStoragePermission
					// maps 3 to alarm type 4.
					requestStoragePermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;

		case 2:
			if (showNotificationOption) {
				if (canWriteSettings()) {
					requestStoragePermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;

		case 3:
			if (showAlarmOption) {
				if (canWriteSettings()) {
					requestStoragePermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;

		case 4:
			if (showShareOption) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem itemAtPosition = playlist.getItem(position);
					if (itemAtPosition != null) {
						String text = describeItem(itemAtPosition);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		case 6:
			if (playlist != null) {
				AudioItem itemAtPosition = playlist.getItem(position);
				if (itemAtPosition != null) {
					// pendingItem must be set before showDialog, because onPrepareDialog starts
					// the fetch from it.
					pendingItem = itemAtPosition;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;

		case 11:
			// Download the track and play it when done
			if (playlist != null) {
				AudioItem itemAtPosition = playlist.getItem(position);
				if (itemAtPosition != null && itemAtPosition.isCacheable() && !itemAtPosition.type.isStream()) {
					// Two separate request codes keep the autoplay and load PendingIntents apart.
					int requestCode = RequestCodes.next();
					Playlist playlistAtPosition = playlist;
					String title = itemAtPosition.title;
					Intent autoplayIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
					autoplayIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
					autoplayIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
					if (playlistAtPosition != null) {
						autoplayIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", playlistAtPosition.id);
					}
					autoplayIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266295_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						autoplayIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
					}
					Intent loadIntent = Audio266295_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					autoplayIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent resultPendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
					if (resultPendingIntent != null) {
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// with the autoplay PendingIntent starts the cache service.
						if (audioCacheService != null) {
							audioCacheService.download(itemAtPosition.url, false, true, resultPendingIntent);
						} else {
							Intent cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", itemAtPosition.url);
							cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", resultPendingIntent);
							startService(cacheIntent);
						}
						trackEvent = true;
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case 12:
			// Download the track without playing it
			if (playlist != null) {
				AudioItem itemAtPosition = playlist.getItem(position);
				if (itemAtPosition != null && itemAtPosition.isCacheable() && !itemAtPosition.type.isStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(itemAtPosition.url);
					} else {
						Intent cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", itemAtPosition.url);
						cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
			}
			break;

		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem itemAtPosition = playlist.getItem(position);
				if (itemAtPosition != null) {
					audioCacheService.cancelDownload(itemAtPosition.url);
				}
			}
			break;

		case 14:
		case 15:
			this.playTrack(position);
			trackEvent = true;
			break;

		case 16:
			// Pause and stop act only when the service holds this playlist and the position is its
			// current track.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 1;
				audioService.setAutoStart(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 1;
				audioService.setAutoStart(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case 18:
			if (audioService != null && playlist != null) {
				boolean selectionChanged = false;
				// For the current track of the same list the player is reset and the cached size
				// zeroed; for any other item only the size is zeroed, and either way the list is
				// redrawn.
				boolean canSelect = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (canSelect) {
					audioService.playerType = 1;
					audioService.setAutoStart(false);
					audioService.reset();
					if (audioCacheService != null) audioCacheService.setItemSize(playlist.getUrl(position), 0);
					selectionChanged = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemSize(playlist.getUrl(position), 0);
					selectionChanged = true;
				}
				if (selectionChanged) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem itemAtPosition = playlist.getItem(position);
				if (itemAtPosition != null) {
					// Without a bound cache service the delete is sent as an intent instead.
					if (audioCacheService == null) {
						Intent cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", itemAtPosition.url);
						startService(cacheIntent);
					} else {
						audioCacheService.deleteCachedFile(itemAtPosition.url);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		if (trackEvent) {
			getEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the playlist's current index first, then plays only if the adapter has an item at that
	 * index and a service is bound. The service gets the playlist and a play intent with the
	 * index; if not yet bound, the same intent is used to bind.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoStart(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
			this.startService(serviceIntent);
			// Dropped so the next setTrackTitle looks the view up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
}
