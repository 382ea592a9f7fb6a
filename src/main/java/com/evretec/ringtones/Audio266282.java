/*
 * Shows a list of audio tracks, plays them through a bound audio service, and lets the user set a
 * track as ringtone, notification or alarm sound, share it, download it to a cache, or view its
 * track info. The playlist is either built at once from resource arrays or, when expandable,
 * loaded or expanded by a playlist manager service that reports back through local broadcasts.
 * PlaylistManagerReceiver then adopts the new playlist, syncs it into the audio service and
 * redraws the list. Binding and receiver registration happen in onStart and are undone in onStop.
 * Permission flows carry their target track in pendingRequestCode and pendingTrackIndex across
 * dialogs, the system settings screen and the permission callback.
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

import java.io.File;
import java.io.IOException;

public class Audio266282 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable passes it
	 * this activity and the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean sAutoPlayEnabled = true;

	/**
	 * Last text put in the title view; saved in onSaveInstanceState and shown again from onCreate
	 * after recreation.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; most uses check it for null because the
	 * bind may not have completed yet.
	 */
	private AudioService audioService;
	/**
	 * Together with bindRequested this keeps onStart and playTrack from binding twice; onStop
	 * clears both after unbinding.
	 */
	private boolean serviceBound;
	/**
	 * Set only by cacheConnection; the download, delete and cache-reset actions fall back to
	 * starting AudioCacheService with an intent when it is null.
	 */
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheTask;
	private View trackInfoView;

	/**
	 * -1 means the theme colour has not been read yet; onCreate fills it from ThemeHelper.
	 */
	int themeColor = -1;
	/**
	 * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and reapplied by a
	 * posted scrollTo after the description is filled in.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold the contents of the track-info dialog (id 2); the fetch callbacks
	 * fill them and onPrepareDialog copies them into the views, hiding any section whose string is
	 * null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up; saved as a parcelable so
	 * onCreate can tell that a fetch was in flight.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The running info fetch; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Last live-stream URL whose metadata request failed with status -3 or -1; isNewBadUrl
	 * compares against it so the same stream is not queried again and an empty info dialog is
	 * shown instead.
	 */
	volatile String lastBadUrl;

	/**
	 * -1 means no pending action; otherwise 1, 2 or 3 for ringtone, notification or alarm,
	 * matching the context-menu groups and the permission request codes.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Track the pending permission action applies to; it is cleared together with
	 * pendingRequestCode on every denial, cancel or completion.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * True when the track arrays need expansion by the playlist manager; then the list comes from
	 * load or expand broadcasts and onStop saves it.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;
	private boolean autoPlayFirst;
	/**
	 * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared in
	 * onPause; while set, onUserLeaveHint and onDestroy leave playback running.
	 */
	private boolean configRetained;
	private PlayerType playerType = PlayerType.STREAM;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private Toast toast = null;
	/**
	 * Records a refresh-animation request made before the refresh menu item existed;
	 * onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private PlaylistLoader playlistLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private int defaultFlags = 0xdfffffff;
	private int defaultMask = 0xdfffffff;
	private int toolbarColor;
	private boolean bindRequested = false;
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = false;
	private boolean showShareAction = false;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation at creation; onPause compares it with the current rotation to tell a
	 * rotation from leaving the screen.
	 */
	private int initialRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none;
	 * refreshPlaylistView or onServiceConnected consumes it and resets it to -1 so it plays at
	 * most once.
	 */
	private int autoPlayTrack = -1;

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
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A colour of -1 is treated as no swatch, so the previous toolbarColor is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
		}
	}

	/**
	 * Applies the mode in three places, the bound service, the playlist and the preferences file,
	 * so getRepeatMode finds it first from now on. A null or empty message, as from the options
	 * menu, changes the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		Playlist.RepeatMode originalMode = repeatMode;
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = originalMode;
		}
		// The same preferences file and key are read by loadRepeatMode, so this stored value
		// overrides the playlist and service modes on later reads.
		SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			// One Toast instance is reused, so quick repeated taps replace the shown text instead
			// of queueing several toasts.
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
	 * Mirrors setRepeatMode for shuffle: service, playlist and the SHUFFLE_MODE key that
	 * loadShuffleMode reads, then an optional toast through the shared Toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (audioService != null) {
			audioService.setShuffleMode(shuffleMode);
		}

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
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
	 * The title view is looked up lazily because playTrack and onStop null it; the text is stored
	 * first so it survives even if the view is missing.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Formats "title (artist, album, year)", keeping only the non-empty parts. For example title
	 * "Bell", artist "A", no album, year "2001" gives "Bell (A, 2001)". A web-link track also gets
	 * its URL appended after a space. An untitled track uses its URL alone, and a null track gives
	 * an empty location; the result is then formatted into the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String location = "";
		if (track != null) {
			String titleText = track.title;
			if (titleText != null && titleText.length() > 0) {
				String artistText = track.artist;
				String albumText = track.album;
				String yearText = track.year;
				boolean hasArtist = artistText != null && artistText.length() > 0;
				boolean hasAlbum = albumText != null && albumText.length() > 0;
				boolean hasYear = yearText != null && yearText.length() > 0;
				boolean hasMetadata = hasArtist || hasAlbum || hasYear;
				if (hasMetadata) {
					titleText += " (";
					if (hasArtist) {
						titleText += artistText;
						if (hasAlbum) {
							titleText += ", " + albumText;
						}
						if (hasYear) {
							titleText += ", " + yearText;
						}
					} else if (hasAlbum) {
						titleText += albumText;
						if (hasYear) {
							titleText = titleText + ", " + yearText;
						}
					} else if (hasYear) {
						titleText += yearText;
					}

					titleText += ")";
				}
				location = titleText;
				// Only titled tracks reach here, so a web link shows both its title text and its
				// URL.
				if (track.isWebLink()) {
					if (location.length() > 0) {
						location += " ";
					}

					location += track.url;
				}
			} else {
				String trackUrl = track.url;
				if (trackUrl != null) {
					if (trackUrl.length() > 0) {
						location = track.url;
					}
				}
			}
		}

		return getString(R.string.listening_to, location);
	}

	/**
	 * First stage of setting a sound on API 23 and later: records the pending action, then asks
	 * whether to open the system write-settings screen for this package. The screen returns with
	 * request code 50 to onActivityResult, which continues with ensureStorageThenSet; declining or
	 * cancelling clears the pending action.
	 */
	private void requestWriteSettings(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case Dialog.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;

						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.evretec.ringtones"));
							startActivityForResult(intent, 50);
							break;

						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * False when the service is unbound or there is no playlist; otherwise it compares the
	 * activity's playlist with the one the service holds.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlaying = false;
		if (audioService != null) {
			if (playlist != null) {
				isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
			}
		}
		return isPlaying;
	}

	/**
	 * From API 23 writing system settings needs an explicit per-app grant; on older releases the
	 * manifest permission is enough, so this returns true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * A null telephony manager counts as having telephony; only PHONE_TYPE_NONE, as on a device
	 * with no phone radio, returns false, which hides the ringtone menu item and refuses the
	 * ringtone type.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Second stage: ensures external-storage write permission before starting SetRingtoneService.
	 * Without the permission it either shows a rationale dialog or requests it directly, using
	 * requestCode so onRequestPermissionsResult can map the answer back to a type; the pending
	 * fields stay set until that callback. With the permission it runs at once and clears them.
	 */
	private void ensureStorageThenSet(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			boolean needRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (needRationale) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case Dialog.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;

								case Dialog.BUTTON_POSITIVE:
									// pendingRequestCode was set from requestCode on entry, so the
									// permission answer arrives with the same 1, 2 or 3 code.
									ActivityCompat.requestPermissions(Audio266282.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;

								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Codes 1, 2 and 3 are the same numbers as the context-menu groups for ringtone,
			// notification and alarm; any other code only clears the pending fields.
			switch (requestCode) {
				case 1:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, item not live,
	 * and telephony for the ringtone type only. Each failure shows its own toast; on success
	 * SetRingtoneService receives the item, the playlist folder and the ringtone type.
	 */
	private void startSetRingtone(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (!item.source.isLive()) {
						// Notification and alarm sounds are allowed on devices without telephony;
						// only the ringtone type needs a phone radio.
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						// getTypeLabel throws for unknown types, but only the three
						// RingtoneManager constants are passed in this class.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The playlist is handed over through the manager's static setter before the SAVE intent
	 * starts, since the intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.evretec.ringtones.Audio266282.PlaylistManager.action.SAVE", null, this, Audio266282_PlaylistManager.class);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266282_playlist.json");
		Audio266282_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to read the saved JSON, passing the maximum age through; the answer comes
	 * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.evretec.ringtones.Audio266282.PlaylistManager.action.LOAD", null, this, Audio266282_PlaylistManager.class);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266282_playlist.json");
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Builds an empty playlist shell with the fixed key, the current modes and the class name as
	 * its id, publishes it through the manager's static setter, and sends the four resource array
	 * ids so the manager fills in the tracks and saves the result. The refresh animation runs
	 * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent;
		intent = new Intent("com.evretec.ringtones.Audio266282.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266282_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio266282/" + "playlist_82";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Playlist newPlaylist = expander.build();
		Audio266282_PlaylistManager.setCurrentPlaylist(newPlaylist);

		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266282_track_files);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266282_track_titles);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266282_track_descriptions);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266282_track_types);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266282_playlist.json");
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once, afterwards only swaps its playlist. A pending auto-play runs only
	 * when the service is idle, or paused on another playlist; either way it is cleared so it
	 * fires at most once.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				// The activity is passed as both click and context-menu listener, so row taps
				// reach onItemClick and long presses reach onCreateItemContextMenu.
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266282));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Runs after the adapter has its data, so the saved scroll position applies to the new
			// rows.
			restoreListPosition();
			if (playlist != null) {
				if (audioService != null) {
					if (autoPlayTrack >= 0) {
						boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
						// For example, if the service is actively playing another playlist, it is
						// neither idle nor paused, so nothing starts; autoPlayTrack is still reset
						// below and the request is dropped.
						if (!audioService.isActive() || (audioService.isPaused() && !playingThis)) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayFirst = false;
					} else if (autoPlayFirst) {
						boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
						if (!audioService.isActive() || (audioService.isPaused() && !playingThis)) {
							playTrack(0);
						}
						autoPlayFirst = false;
					}
				}
			}
		}
	}

	// Hands a freshly loaded playlist to the audio service, keeping the service's current track position.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no bound service or no new list nothing happens; with a service but no service
		// playlist, only the playlist is handed over without index or state carry-over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service list does not match the activity's list, it must at least be
				// the same playlist as the new one, otherwise the service keeps its own list
				// untouched.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when the item at that index in the new list is
					// the same as the one playing. Otherwise the item is searched by identity,
					// then by URL; for example if the playing track moved from position 4 to 6,
					// index 6 is chosen. A result of -1 fails isValidIndex and leaves the new
					// list's index as it was.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem serviceCurrentItem = audioService.getCurrentItem();
						if (serviceCurrentItem != null) {
							currentIndex = newPlaylist.indexOf(serviceCurrentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(serviceCurrentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Carries the playback state over so replacing the list does not restart the
				// track.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Maps the three RingtoneManager types to display strings for the failure toasts; any other
	 * value throws IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		String label;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return label;
	}

	/**
	 * The stored preference wins; the playlist, the service and then SEQUENTIAL are consulted only
	 * when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same precedence as getShuffleMode: the stored preference, then the playlist, then the
	 * service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode;
		mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * A missing key yields OFF; null is returned only when no preferences object is available.
	 * valueOf throws if the stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		String modeName;
		Playlist.RepeatMode mode;
		if (preferences != null) {
			modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		} else {
			mode = null;
		}
		return mode;
	}

	/**
	 * A missing key yields SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		String modeName;
		Playlist.ShuffleMode mode;
		if (preferences != null) {
			modeName = preferences.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		} else {
			mode = null;
		}
		return mode;
	}

	/**
	 * Uses the activity's own preferences, separate from the shared mode file; without a saved
	 * value the list scrolls to the top.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int firstItem = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstItem);
			}
		}
	}

	/**
	 * NO_POSITION, for example when no row is fully visible or the list is empty, is stored as 0
	 * so restoring scrolls to the top.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					editor.commit();
				}
			}
		}
	}

	/**
	 * If the menu is not created yet there is no item to expand, so the request is recorded and
	 * onCreateOptionsMenu replays it.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The flag is cleared even without a menu item, so a later menu creation does not restart the
	 * animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Lower-cases the fixed activity type and appends "_event", giving "soundboard_event".
	 */
	private static String getEventName() {
		String activityType = "Soundboard";
		String eventName = activityType.toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * Sets the playlist index first, then resolves the item through the adapter, so trackIndex is
	 * an adapter position. Playback starts only with a bound service: the service gets this
	 * playlist, service autoplay is turned off and the play action is sent with TRACK_INDEX.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(trackIndex);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Dropped so the next setStatusText looks the title view up again.
				titleView = null;
				// The play intent doubles as the bind intent when no connection exists yet;
				// bindRequested stops onStart from binding a second time.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Local broadcasts from the audio service, the ringtone service and the playlist manager
		// all go through this manager; onStart registers the receivers on it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio266282_activity_title);
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = ThemeHelper.getThemeColor(this);
		}
		boolean wasShowingTrackInfo = false;
		// Restores the state written by onSaveInstanceState; the keys must match there exactly.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			wasShowingTrackInfo = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// An info fetch that was in flight counts as showing track info, which makes the
			// playlist load below use a maximum age of 0.
			if (gettingTrackItem != null) {
				wasShowingTrackInfo = true;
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
				setStatusText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on first creation, so recreation after rotation does
		// not replay the track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// If the manager is already loading or expanding, as after a rotation, no second request
		// is sent; the broadcast that ends the running one will deliver the playlist.
		if (!Audio266282_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio266282_track_types, R.array.Audio266282_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A maximum age of 0 when track info was showing, otherwise one day (86,400,000
				// ms).
				long maxAge = showingTrackInfo || wasShowingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio266282/" + "playlist_82";
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio266282_track_files, R.array.Audio266282_track_titles, R.array.Audio266282_track_descriptions, R.array.Audio266282_track_types);
				trackExpander.source = Playlist.PlaylistSource.MANUAL;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.playlistId = getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistView();
			}
		} else {
			// On recreation these flags already came from the bundle; only a fresh start computes
			// them here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio266282_track_types, R.array.Audio266282_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Resumes the spinner for an expansion that was started before recreation.
			if (Audio266282_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Stored for onPause, which stops playback only when the rotation is unchanged.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
	}

	/**
	 * The share item is shown as an always-visible action or removed; the refresh item is kept
	 * only when needRefreshAction is set, and a pending animation request is replayed on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entry for the current repeat mode, with OFF as the fallback id for any
	 * mode not listed.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu modeMenu = repeatMode.getSubMenu();
			if (modeMenu != null) {
				Playlist.RepeatMode actualMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (actualMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem mode = modeMenu.findItem(id);
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Context items carry the track index as their item id and the action as their group id;
	 * onCreateItemContextMenu adds groups 1 to 4, and the other groups are handled here as well.
	 * An item id of -1 or an unknown group goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position;
		Intent intent;
		boolean handled;

		position = item.getItemId();
		if (position != -1) {
			int menuGroup = item.getGroupId();
			handled = true;
			switch (menuGroup) {
				case 14:
				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Pause and stop act only when the service is on this playlist and the chosen
				// position is playable; otherwise the item is consumed without effect.
				case 16:
					if (audioService != null && playlist != null) {
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (samePlaylist && playlist.isPlayable(position)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 17:
					if (audioService != null && playlist != null) {
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (samePlaylist && playlist.isPlayable(position)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				// Resets the cached size of the item to 0. If it belongs to the playing playlist,
				// playback is stopped first. Rows are redrawn only if something changed, which
				// requires a bound cache service in the other-playlist branch.
				case 18:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (samePlaylist && playlist.isPlayable(position)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							audioService.stop();
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getUri(position), 0);
							}
							changed = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getUri(position), 0);
								changed = true;
							}
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Downloads only remote, non-live items, through the bound cache service or, when
				// unbound, by starting it with a DOWNLOAD intent and AUTOPLAY false.
				case 12:
					if (playlist != null) {
						AudioItem downloadItem = playlist.getItem(position);
						if (downloadItem != null) {
							if (downloadItem.isRemote() && !downloadItem.source.isLive()) {
								if (audioCacheService == null) {
									intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.evretec.ringtones.extra.FROM_URI", downloadItem.url);
									intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
									startService(intent);
								} else {
									audioCacheService.downloadFile(downloadItem.url);
								}
							}
						}
					}
					break;

				// Cancelling needs the bound cache service; without it the item is consumed and
				// nothing happens.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem downloadItem = playlist.getItem(position);
						if (downloadItem != null) {
							audioCacheService.cancelDownload(downloadItem.url);
						}
					}
					break;

				case 19:
					if (playlist != null) {
						AudioItem downloadItem = playlist.getItem(position);
						if (downloadItem != null) {
							if (audioCacheService == null) {
								intent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evretec.ringtones.extra.FROM_URI", downloadItem.url);
								startService(intent);
							} else {
								audioCacheService.deleteCachedFile(downloadItem.url);
							}
						}
					}
					break;

				// Download-then-play: wraps an AudioService PLAY intent for this track and
				// playlist in a PendingIntent and gives it to the cache service to fire after the
				// download. The nested playlist LOAD intent lets the receiving service reload the
				// saved JSON playlist.
				case 11:
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(position);
						if (currentItem != null && currentItem.isRemote() && !currentItem.source.isLive()) {
							// Two separate RequestCodes.next() values keep the two PendingIntents
							// distinct, since PendingIntent matching ignores extras and would
							// otherwise reuse one for the other.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = this.playlist;
							String trackTitle = currentItem.title;
							Context context = this;
							intent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, context, AudioService.class);
							intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
							intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
							if (currentPlaylist != null) {
								intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", currentPlaylist.playlistId);
							}
							intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266282_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								intent.putExtra("com.evretec.ringtones.extra.TITLE", trackTitle);
							}
							Intent loadIntent = Audio266282_PlaylistManager.createLoadIntent(context, "Audio266282_playlist.json");
							intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(currentItem.url, false, true, pendingIntent);
								} else {
									intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.evretec.ringtones.extra.FROM_URI", currentItem.url);
									intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
									intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				// Only remembers the item and shows progress dialog 3; onPrepareDialog then starts
				// the fetch that fills the info dialog.
				case 6:
					if (playlist != null) {
						AudioItem infoItem = playlist.getItem(position);
						if (infoItem != null) {
							gettingTrackItem = infoItem;
							showDialog(3);
						}
					}
					break;

				// Groups 1 to 3 run the two-stage permission flow: write-settings first when it is
				// missing, then storage, then SetRingtoneService.
				case 1:
					if (showRingtoneMenu) {
						if (canWriteSettings()) {
							ensureStorageThenSet(1, position);
						} else {
							requestWriteSettings(1, position);
						}
					}
					break;

				case 2:
					if (showNotificationMenu) {
						if (canWriteSettings()) {
							ensureStorageThenSet(2, position);
						} else {
							requestWriteSettings(2, position);
						}
					}
					break;

				case 3:
					if (showAlarmMenu) {
						if (canWriteSettings()) {
							ensureStorageThenSet(3, position);
						} else {
							requestWriteSettings(3, position);
						}
					}
					break;

				case 4:
					if (showShareMenu) {
						intent = null;
						if (playlist != null) {
							AudioItem shareItem = playlist.getItem(position);
							if (shareItem != null) {
								String shareText = buildNowPlayingText(shareItem);
								// Falls back to the app name when the formatted text is empty.
								if (shareText.length() == 0) {
									String colorText = ThemeHelper.getAppName(this, themeColor);
									shareText = getString(R.string.listening_to, colorText);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio266282_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Dialog 2 is the track-info dialog whose inflated view is kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState; dialog 3 is the indeterminate progress shown while
	 * info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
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
				// Cancelling the progress dialog cancels the fetch, forgets the item and removes
				// the dialog instance, so a later showDialog(3) creates a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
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

	/**
	 * Info that is null or the shared empty sentinel (compared by identity) gives just the item
	 * title and no stream section. Otherwise the song title follows after a blank line, for
	 * example "Station", line break, line break, "Song", and the stream section lists status,
	 * listeners, peak, maximum and bitrate. Artist, album and year are always cleared here.
	 */
	private void fillStreamTrackInfo(AudioItem item, TrackInfo2 info) {
		if (info != null && info != TrackInfo2.empty()) {
			String delimiter = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + delimiter + delimiter + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// Any non-zero status is shown as online.
			String status = info.status != 0? getString(R.string.metadata_status_online): getString(R.string.metadata_status_offline);
			trackInfoShoutcast = status + delimiter +
				getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + delimiter +
				getString(R.string.metadata_peak_listeners, info.peakListeners) + delimiter +
				getString(R.string.metadata_max_listeners, info.maxListeners) + delimiter +
				getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the in-flight markers at once, then posts the dialog work to the handler so
	 * removeDialog and showDialog run on the main thread whichever thread delivered the metadata.
	 */
	private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadUrl(item.url);
				}
			});
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// For dialog 3 this starts the info fetch chosen by the item kind; for dialog 2 it fills
		// the views from the trackInfo fields, but only while showingTrackInfo is set.
		if (id != 2) {
			if (id == 3) {
				final AudioItem item = gettingTrackItem;
				if (item != null) {
					if (item.source.isLive()) {
						// A stream whose URL equals lastBadUrl is not queried again; the dialog
						// opens right away with empty stream info.
						if (isNewBadUrl(item.url)) {
							gettingTrackItem = item;
							StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.MetadataCallback() {
								@Override
								public void onMetadata(TrackInfo2 info) {
									showTrackInfoDialog(item, info);
								}

								@Override
								public void onError(String url, int status) {
									// Only these two statuses record the URL; other errors leave
									// lastBadUrl as it was.
									if (status == -3 || status == -1) {
										lastBadUrl = url;
									}
								}
							});

							trackInfoTask = task;
							task.execute(new String[]{item.url});
						} else {
							showTrackInfoDialog(item, TrackInfo2.empty());
						}
					} else {
						final AudioItem getInfoItem = item;
						gettingTrackItem = item;
						// Shared by the asset and remote tasks: a null info still opens the dialog
						// with title and description only.
						TrackInfoCallback callback = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								removeDialog(3);
								gettingTrackItem = null;
								trackInfoTitle = getInfoItem.title;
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
								trackInfoDescription = getInfoItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								trackInfoTask = null;
								showDialog(2);
							}
						};

						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try {
								String path = getInfoItem.url;
								// A playlist folder prefixes the asset path; for example folder
								// "sounds" and URL "bell.mp3" open "sounds/bell.mp3".
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException ex) {
								ex.printStackTrace();
								trackInfoTask = null;
								gettingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											gettingTrackItem = null;
											trackInfoTask = null;
											trackInfoTitle = getInfoItem.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = getInfoItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{getInfoItem.url});
						}
					}
				} else {
					// With no item to query, the progress dialog is removed and an error toast is
					// shown.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								Toast.makeText(Audio266282.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}
		} else if (showingTrackInfo) {
			if (trackInfoView != null) {
				TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					String newTitleText;
					// An empty title falls back to the track_has_no_title string instead of hiding
					// the row.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						newTitleText = trackInfoTitle;
					} else {
						newTitleText = getString(R.string.track_has_no_title);
					}
					titleTextView.setText(newTitleText);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
				// Each metadata section's heading, divider and text are shown together when the
				// value is non-empty and hidden together otherwise; the album, year, stream and
				// description blocks below follow the same pattern.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descHeading = trackInfoView.findViewById(R.id.description_heading);
				View descLine = trackInfoView.findViewById(R.id.description_line);
				TextView descTextView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descHeading != null) {
						descHeading.setVisibility(View.VISIBLE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.VISIBLE);
					}
					if (descTextView != null) {
						descTextView.setText(trackInfoDescription);
						descTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new description text has been
							// laid out; scrolling earlier could be clamped to the old content
							// height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descHeading != null) {
						descHeading.setVisibility(View.GONE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.GONE);
					}
					if (descTextView != null) {
						descTextView.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * A null URL is never new; any other URL is new unless it equals the last failing stream URL.
	 */
	private boolean isNewBadUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * False without a bound cache service or a file name; otherwise the cache service resolves the
	 * name to a path, which is checked on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Leaving the screen while playing sends the stop action; a changed rotation means a
	 * configuration change, so playback continues. The list position is saved and configRetained
	 * is reset in every case.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (audioService != null && audioService.isPlaying()) {
			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				// Only stop when leaving the screen, not on a rotation
				if (initialRotation == rotation) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
		}
		saveListPosition();
		configRetained = false;
	}

	/**
	 * Coming back to a stopped activity re-syncs an expandable playlist: EXPANDED status
	 * re-expands from resources and SAVED reloads the JSON if under a day old; any other status
	 * leaves the current list.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio266282_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Reads the player type preference, binds once to the soundboard service, and registers the
	 * three local receivers; each null check keeps a receiver from being registered twice, and
	 * onStop unregisters it and nulls the field.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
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
			IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266282.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evretec.ringtones.Audio266282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evretec.ringtones.Audio266282.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evretec.ringtones.Audio266282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evretec.ringtones.Audio266282.PlaylistManager.broadcast.ERROR");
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
		// The playlist is written back only when the manager is not already saving or expanding,
		// so two writes of the same file do not overlap.
		if (playlistExpandable && !Audio266282_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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
        // Cached views are dropped so the next lookup finds the current layout.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
	}

	/**
	 * Pressing Home or otherwise leaving stops playback, unless a configuration change is in
	 * progress.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (audioService != null && !configRetained && audioService.isPlaying()) {
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
	}

	@Override
	public void onDestroy() {
		// configRetained is set by onRetainCustomNonConfigurationInstance just before a
		// configuration-change destroy, so only a real finish stops playback here.
		if (audioService != null && !configRetained && audioService.isPlaying()) {
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Keys match those read back in onCreate; the dialog scroll is read from the live view only
	 * while the info dialog is showing, otherwise the last stored value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (gettingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the destroy that follows as a configuration change so playback is not stopped.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.RepeatMode repeatMode;
		boolean handled;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			// Always reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The repeat and shuffle entries need a playlist; without one they fall through to the
			// base class.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.share:
				// Prefers the service's track title, unless it is the no_track placeholder, plus a
				// web link's URL; otherwise the playlist's current item; if both give nothing, the
				// app name.
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String titleText = audioService.getTrackTitle();
					if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, titleText);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isWebLink()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}

						shareText += currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					shareText = buildNowPlayingText(currentItem);
				}
				if (shareText.length() == 0) {
					String colorText = ThemeHelper.getAppName(this, themeColor);
					shareText = getString(R.string.listening_to, colorText);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					setShuffleMode(shuffleMode, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			}

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					setShuffleMode(shuffleMode, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			}

			// Saves the scroll position first so refreshPlaylistView can restore it once the
			// expanded list arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			default:
				handled = false;
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as the -1 of a row no longer bound, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share) and the item
	 * id the track index, which onContextItemSelected decodes. Nothing is added for an invalid
	 * index.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneMenu) {
				// The ringtone entry appears only on devices with telephony, matching the check in
				// startSetRingtone.
				if (hasTelephony()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
			}

			if (showNotificationMenu) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmMenu) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code requestWriteSettings starts the settings screen with. If the grant now
		// exists and an action is still pending, it continues with the storage stage; otherwise
		// the pending action is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					ensureStorageThenSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 come from ensureStorageThenSet; a denial does nothing. The pending fields are
	 * cleared after every code, including ones passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The same click listener serves both buttons, and it tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			// Play hands this playlist to the service and starts at the playlist's current index,
			// or 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentIndex = playlist != null? playlist.getCurrentIndex(): 0;
					intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
					startService(intent);
					getEventName();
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
				// When the service plays this playlist it moves the track; otherwise only the
				// local current index moves and the rows are redrawn to show it.
				if (isPlayingThisPlaylist()) {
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
				if (isPlayingThisPlaylist()) {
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
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the mode getShuffleMode
				// reports.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				} else {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, toasting each new
				// state.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * On connect an empty service playlist receives this one; the same playlist makes the activity
	 * adopt the service's instance so both share one current index and state. A pending auto-play
	 * then starts without the idle check that refreshPlaylistView applies.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	 /**
	  * After connecting, the cache service is pointed at the shared audio_cache.dat file and the
	  * per-activity cache file is merged into it and removed.
	  */
	 private ServiceConnection cacheConnection = new ServiceConnection() {
		 @Override
		 public void onServiceConnected(ComponentName className, IBinder service) {
			 audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			 cacheBound = true;
			 audioCacheService.selectFile("audio_cache.dat");
			 audioCacheService.mergeAndDelete("Audio266282_cache.dat");
		 }

		 @Override
		 public void onServiceDisconnected(ComponentName name) {
			 cacheBound = false;
			 playlistLoader = null;
		 }
	 };

	 private boolean cacheBound;

	/**
	 * Reconciles cache entries for every track in the background and returns whether any changed;
	 * onPostExecute redraws the rows only for an uncancelled true result. The loop stops early
	 * once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio266282 host;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changedResult = (Boolean)result;
			if (!isCancelled() && changedResult) {
				if (host.recyclerView != null) {
					RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if (host.playlist != null && host.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
				boolean samePlaylist;
				if (host.audioService != null) {
					samePlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist? host.audioService.getCurrentItem(): AudioItem.empty();
					int count = host.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							String key = item.url;
							boolean isCurrentItem = item.isSameItem(currentItem);
							if (host.audioCacheService.isCached(key)) {
								CacheItem cacheItem = host.audioCacheService.getCacheItem(key);
								// A pinned entry whose file is gone, or with caching disabled, is
								// unpinned; a downloaded, unpinned entry is pinned if its file
								// exists, else reset to NONE.
								if (cacheItem.pinned) {
									if (!(cacheEnabled && host.cachedFileExists(cacheItem.fileName))) {
										host.audioCacheService.setItemPinned(key, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && host.cachedFileExists(cacheItem.fileName)) {
										host.audioCacheService.setItemPinned(key, true);
									} else {
										host.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when auto-download is enabled; a
								// PLAYING or STREAMING entry that is not the service's current
								// item becomes STOPPED.
								if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.source.isLive()) {
										host.audioCacheService.downloadFile(item.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentItem)) {
									host.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other state the entry is
							// left as is.
							if (samePlaylist && isCurrentItem) {
								CacheItem.CacheState playState;
								if (host.audioService.isPlaying()) {
									if (host.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else if (host.audioService.isPaused()) {
									playState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								host.audioCacheService.setItemStatus(key, playState);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the pin and file reconciliation runs;
					// playback states are not touched.
					int count = host.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							String key = item.url;
							if (host.audioCacheService.isCached(key)) {
								CacheItem cacheItem = host.audioCacheService.getCacheItem(key);
								if (cacheItem.pinned) {
									if (cacheEnabled && host.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									host.audioCacheService.setItemPinned(key, false);
								} else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								} else {
									if (cacheEnabled && host.cachedFileExists(cacheItem.fileName)) {
										host.audioCacheService.setItemPinned(key, true);
									} else {
										host.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else {
				if (host.playlist != null) {
					AudioCacheService cacheService = host.audioCacheService;
				}
			}
			return Boolean.valueOf(changed);
		}
	}

	/**
	 * Applies the playlist manager's results: a loaded or expanded list replaces the current one,
	 * keeps the stored repeat and shuffle modes, is synced into the audio service and redrawn. A
	 * failed load falls back to expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean currentThis;
			PlaylistStatus status;

			if ("com.evretec.ringtones.Audio266282.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the service follows the new list only
				// if it had none or held this same playlist.
				currentThis = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						currentThis = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist onLoadPlaylist = Audio266282_PlaylistManager.getCurrentPlaylist();
				if (onLoadPlaylist != null) {
					playlist = onLoadPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// The loaded list is written back after the stored modes are applied to it.
					savePlaylist();
					if (currentThis) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.evretec.ringtones.Audio266282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.evretec.ringtones.Audio266282.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				currentThis = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						currentThis = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio266282_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (currentThis) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				stopRefreshAnimation();
			} else if ("com.evretec.ringtones.Audio266282.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws if the status name is not a PlaylistStatus constant; statuses
					// other than ERROR_EXPANDING are ignored.
					status = PlaylistStatus.valueOf(statusName);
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
	 * Broadcasts are ignored unless the service plays this activity's playlist. State changes
	 * redraw the rows, position changes update the seek bar and time text when a seek bar exists,
	 * and errors show their message in the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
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
					int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String positionStr = TimeFormatter.format(position);
					if (currentTimeView == null) {
						currentTimeView = findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(positionStr);
					}
				}
			} else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
				if (text != null) {
					setStatusText(text);
				}
			}
		}
	}

	/**
	 * Each tick flips the current-time view between visible and invisible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible? View.VISIBLE: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

 	/**
 	 * Shows the service position on the seek bar and time view, with "0:00" when the position is
 	 * -1, and reposts itself every 1000 ms while the service is playing.
 	 */
 	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String positionStr = TimeFormatter.format(position);
						if (currentTimeView == null) {
							currentTimeView = findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(positionStr);
						}
					} else {
						seekBar.setProgress(position);
						if (currentTimeView == null) {
							currentTimeView = findViewById(R.id.time_current);
						}

						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};
}
