/*
 * Drives a soundboard screen: a RecyclerView of audio tracks whose playback is handed to a bound
 * audio service. Shuffle and repeat modes are kept in shared preferences. Each track has context
 * actions for ringtone, notification or alarm sound, sharing, caching and track info. The playlist
 * is either built at once from resource arrays or, when expandable, loaded, expanded and saved by
 * a playlist manager service that answers through local broadcasts. onStart binds the service and
 * registers the receivers, and onStop undoes both. Permission flows park the chosen sound type and
 * track in pendingType and pendingItemId until a result callback uses or clears them.
 */
package com.evretec.ringtones;

import android.Manifest;
import android.annotation.TargetApi;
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

/**
 * Acts as its own click, item-click and context-menu listener, so refreshList hands this activity
 * to the PlaylistAdapter three times in one constructor call.
 */
public class Audio266215 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean sEnabled = true;

	/**
	 * One checker shared by all instances of the activity; only isParentReachable consults it.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Ids for the managed dialogs: showDialog passes them to onCreateDialog once per id and to
	 * onPrepareDialog on every show.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PLEASE_WAIT = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * parked sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Group ids for the per-track context menu. The menu item id of every entry carries the track
	 * position. Ringtone, notification and alarm also serve as permission request codes in
	 * setSoundWithPermission and onRequestPermissionsResult, so those three values must not clash
	 * with other request codes the base class uses.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_PLAY_AFTER_CACHING = 11;
	private static final int CONTEXT_MENU_GROUP_CACHE = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_CACHE = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY_PAUSE = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_NO_CACHE = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_CANCEL_PLAYING = 18;
	private static final int CONTEXT_MENU_GROUP_UNCACHE = 19;
	
	/**
	 * True when the track arrays can be expanded by the playlist manager. It decides whether
	 * onCreate builds the playlist inline or loads it, and whether onRestart and onStop reload or
	 * save it. It is kept across recreation in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played once the service connects or the list refreshes. It is
	 * reset after use, and onCreate always starts it as false.
	 */
	private boolean autoRefresh;
	/**
	 * Set while a configuration change retains the instance, so onDestroy and onUserLeaveHint
	 * leave playback running. onPause clears it.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress that arrived before the options menu existed;
	 * onCreateOptionsMenu replays it once refreshMenuItem is known.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether the refresh item stays in the options menu; it is true only for expandable
	 * playlists.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog should be on screen. The dialog's OK and cancel paths clear
	 * it, and onSaveInstanceState keeps it so the dialog state can come back after recreation.
	 */
	boolean showingTrackInfo;
	
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * The list the adapter draws. When the bound service already holds the same playlist, this
	 * field is replaced by the service's instance, so index changes made here reach the service
	 * directly.
	 */
	private Playlist playlist;
	
	/**
	 * The cache service is pointed at the shared cache file, and entries from the older
	 * per-activity file are merged into it (see cacheConnection).
	 */
	private static final String CACHE_FILE_NAME = "audio_cache.dat";
	private static final String OLD_CACHE_FILE_NAME = "Audio266215_cache.dat";
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	/**
	 * Last status line shown in the title view; saved and restored so an error message survives
	 * recreation.
	 */
	private String statusText;

	private Toast toast = null;

	private PlaylistLoader pendingLoader;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Display rotation captured in onCreate. onPause stops playback only when the rotation is
	 * unchanged, so the pause that comes with rotating the device does not stop the sound.
	 */
	private int initialRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. The service
	 * connection or refreshList uses it once and then resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Theme color, looked up in onCreate while still -1; used to pick the app name for share text.
	 */
	int toolbarColor = -1;
	private int toolbarSwatchColor;

	/**
	 * Sound type (one of the first three context menu group ids) and track position waiting for a
	 * permission or settings result. Both are -1 when nothing is pending, and every completion or
	 * refusal path resets both.
	 */
	private int pendingType = -1;
	private int pendingItemId = -1;

	private boolean cacheBound;
	/**
	 * serviceStartRequested keeps onStart from binding a second time while a bind is outstanding.
	 * onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	private int unsetMarker = -536870913;
	private int unsetMarkerAlt = -536870913;

	/**
	 * Gate which context menu entries are offered and which selections are honoured. Sharing per
	 * track is off by default, and shareActionVisible decides whether the toolbar share item stays
	 * in the menu.
	 */
	private boolean ringtoneOptionEnabled = true;
	private boolean notificationOptionEnabled = true;
	private boolean alarmOptionEnabled = true;
	private boolean shareOptionEnabled = false;
	private boolean shareActionVisible = false;

	/**
	 * Inflated view of the track info dialog; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Contents of the track info dialog. They live in fields so onPrepareDialog can fill the view
	 * on each show, and so onSaveInstanceState can carry them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Value stored by the stream info error callback for error codes -1 and -3. onPrepareDialog
	 * fetches a live stream's metadata only while the stream's uri differs from this value.
	 */
	volatile String lastErrorHtml;
	/**
	 * Track whose info is being fetched; non-null means a fetch is pending. onSaveInstanceState
	 * keeps it, and onCreate then treats track info as active, which makes the playlist load
	 * ignore stored age.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info fetch; the wait dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio266215_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Builds the share line from the title plus a bracketed list of album, artist and year, in
	 * that order, joined by commas and skipping blanks. Remote items then get their uri. With no
	 * title the uri alone is used. For title "Bell", album "Hall" and artist "Ann" the text is
	 * "Bell (Hall, Ann)". The result is always wrapped in the listening_to string, including for a
	 * null item.
	 */
	private String getNowPlayingText(AudioItem item) {
		String np = "";

		if (item != null) {

			String songTitle = item.title;
			if (songTitle != null && songTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				np = songTitle;
				// Brackets appear only when at least one of the three fields is non-empty, so a
				// bare title has no trailing "()".
				if (hasAlbum || hasArtist || hasYear) {
					np = songTitle + " (";
					if (hasAlbum) {
						np = np + album;
						if (hasArtist) {
							np = np + ", " + artist;
						}
						if (hasYear) {
							np = np + ", " + year;
						}
					} else if (hasArtist) {
						np = np + artist;
						if (hasYear) {
							np = np + ", " + year;
						}
					} else if (hasYear) {
						np = np + year;
					}
					np = np + ")";
				}

				// Remote items get their uri appended after a space, giving "Bell (Ann) " followed
				// by the stream address.
				if (item.isRemote()) {
					if (np.length() > 0) {
						np = np + ' ';
					}
					np = np + item.uri;
				}

			} else {

				String mediaUri = item.uri;
				if (mediaUri != null && mediaUri.length() > 0) {
					np = item.uri;
				}

			}

		}

		return getString(R.string.listening_to, np);
	}

	/**
	 * Records the request first, so a later permission result or the rationale dialog can complete
	 * or clear it. With WRITE_EXTERNAL_STORAGE granted, the sound is set at once and the pending
	 * pair is reset. Otherwise the permission is requested with the sound type as request code,
	 * after a rationale dialog when the system asks for one, and onRequestPermissionsResult
	 * finishes the job.
	 */
	private void setSoundWithPermission(int ringtoneType, int index) {
		pendingType = ringtoneType;
		pendingItemId = index;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			// Maps the menu group to the RingtoneManager type; any other value sets nothing but
			// still clears the pending pair.
			switch (ringtoneType) {
				case CONTEXT_MENU_GROUP_RINGTONE:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_GROUP_NOTIFICATION:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_GROUP_ALARM:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingItemId = -1;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType holds the same ringtoneType assigned above, so the
								// request code is the sound group id that
								// onRequestPermissionsResult switches on.
								ActivityCompat.requestPermissions(Audio266215.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingItemId = -1;
								break;
							default:
								pendingType = -1;
								pendingItemId = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingItemId = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}

	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * durationMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
	 * falls back to expandPlaylist. onCreate passes 0 when track info is showing or pending, and
	 * onRestart passes one day.
	 */
	private void loadPlaylist(long durationMillis) {
		Intent loadIntent = new Intent("com.evretec.ringtones.Audio266215.PlaylistManager.action.LOAD", null, this, Audio266215_PlaylistManager.class);
		loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266215_playlist.json");
		loadIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", durationMillis);
		startService(loadIntent);
	}

	/**
	 * Finishes a live-stream info request. It clears the pending task and item at once. Then, on
	 * the main thread via the handler, it removes the wait dialog and fills the dialog fields
	 * before showing it. Artist, album and year are always blank for streams, and the item
	 * description is shown unchanged.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		trackInfoItem = null;
		Handler h = handler;
		if (h != null) {
			h.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(DIALOG_PLEASE_WAIT);
					String metadata;
					// Identity check against the shared empty instance, which onPrepareDialog
					// passes for a stream whose last fetch failed. Real info adds the stream's
					// current song below the item title after a blank line, and builds status,
					// listener counts and bitrate into the metadata text.
					if (info != null && info != TrackInfo2.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						String itemTitle = item.title;
						String streamTitle = info.getSongTitle();
						if (streamTitle.length() > 0) {
							itemTitle = itemTitle + lineSeparator + lineSeparator + streamTitle;
						}
						trackInfoTitle = itemTitle;
						// A non-zero status reads as online, zero as offline.
						String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						metadata = status + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						metadata = "";
					}
					trackInfoShoutcast = metadata;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewErrorHtml(item.uri);
				}

			});
		}
	}

	/**
	 * Applies the mode to the service and to the local playlist, then stores it under REPEAT_MODE
	 * so getRepeatMode reads it back on later launches; commit writes synchronously. One toast is
	 * kept and reused, so quick taps replace its text instead of queueing new toasts. A null or
	 * empty message shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toastMessage != null && toastMessage.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}

	/**
	 * Same flow as setRepeatMode for the shuffle mode, persisted under SHUFFLE_MODE in the same
	 * preferences file.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (audioService != null) {
			audioService.setShuffleMode(shuffleMode);
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("SHUFFLE_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * One listener serves both OK and Cancel, so callers switch on the button id. Back or
	 * outside-tap dismissal goes to cancelListener instead, and every caller clears the pending
	 * pair there.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	/**
	 * False until the cache service is bound or for an empty name. Otherwise it checks that the
	 * file the cache maps this name to exists on disk.
	 */
	private boolean hasCachedFile(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	/**
	 * True when the value differs from the last stored error; null is never new.
	 */
	private boolean isNewErrorHtml(String html) {
		return html != null && !html.equals(lastErrorHtml);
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * -1 means no swatch was found, so the earlier color is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		if (color != -1) {
			toolbarSwatchColor = color;
		}
	}

	/**
	 * On connect, the activity adopts the service. An empty service gets this playlist. A service
	 * already holding the same playlist lends its instance to the activity and the adapter, so
	 * both share the current index. A different playlist is left alone. Pending auto-play then
	 * starts, with the launch's AutoPlayTrack taking priority over autoRefresh's first track.
	 * Nothing of this happens while the local playlist is still null.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// Player type 1 is the value every play path in this class sets, and it is
					// also sent as the PLAYER_TYPE extra.
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				// Both auto-play flags are cleared after one use, so a later reconnect does not
				// restart playback.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoRefresh = false;
				} else if (autoRefresh) {
					playTrack(0);
					autoRefresh = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}

	};

	/**
	 * Each connect selects the shared cache file and then folds in the older per-activity file.
	 * Disconnect clears cacheBound and pendingLoader but keeps the audioCacheService reference.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile(CACHE_FILE_NAME);
			audioCacheService.mergeAndDelete(OLD_CACHE_FILE_NAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingLoader = null;
		}

	};

	/**
	 * Returning from the write-settings screen resumes the parked request only if the setting is
	 * now granted and both pending values are set. setSoundWithPermission then checks the storage
	 * permission as the next step. A refusal clears the pending pair.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if(canWriteSettings()) {
				if (pendingType != -1 && pendingItemId != -1) {
					setSoundWithPermission(pendingType, pendingItemId);
				}
			} else {
				pendingType = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop go to the service as start intents. Prev and next move the service only
	 * when it is playing this playlist; otherwise they just move the local selection and redraw.
	 * Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
	 * to OFF, each change persisted and announced by toast.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play hands this playlist to the service and starts at its current index, or
					// at 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// Service rewind or skip is used only when the service holds this playlist, so the
				// buttons never jump a different playlist that is playing.
				if (isPlayingPlaylist()) {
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
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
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
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				String toastMessage;
				if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					currentShuffleMode = Playlist.ShuffleMode.SHUFFLE;
					toastMessage = getString(R.string.audio_shuffle_is_on);
				} else {
					currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					toastMessage = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(currentShuffleMode, toastMessage);
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				switch (currentRepeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

    @Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
        }
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

    @Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone functionality requires telephony, which means no
			// tablets or wi-fi only devices
			if (ringtoneOptionEnabled && isTelephonyAvailable()) {
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationOptionEnabled) {
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmOptionEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareOptionEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case CONTEXT_MENU_GROUP_RINGTONE:
					if (ringtoneOptionEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(CONTEXT_MENU_GROUP_RINGTONE, itemId);
						} else {
							requestWriteSettings(CONTEXT_MENU_GROUP_RINGTONE, itemId);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_NOTIFICATION:
					if (notificationOptionEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(CONTEXT_MENU_GROUP_NOTIFICATION, itemId);
						} else {
							requestWriteSettings(CONTEXT_MENU_GROUP_NOTIFICATION, itemId);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ALARM:
					if (alarmOptionEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(CONTEXT_MENU_GROUP_ALARM, itemId);
						} else {
							requestWriteSettings(CONTEXT_MENU_GROUP_ALARM, itemId);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_SHARE:
					// Shares the now-playing text of the chosen track as plain text; a missing
					// playlist or item gives a toast and no share.
					if (shareOptionEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								String nowPlaying = getNowPlayingText(audioItem);
								// Falls back to naming the app when the track yields empty text.
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, ThemeHelper.getAppName(this, toolbarColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
				// Only stores the item and shows the wait dialog; onPrepareDialog for
				// DIALOG_PLEASE_WAIT starts the actual fetch.
				case CONTEXT_MENU_GROUP_TRACK_INFO: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							trackInfoItem = audioItem;
							showDialog(DIALOG_PLEASE_WAIT);
						}
					}
				}
				break;
				// If the service is on this track of this playlist, it is reset. In both cases the
				// cache entry's size is zeroed, and the list redraws only when something changed.
				// Without a bound cache service, a track that is not current is left untouched.
				case CONTEXT_MENU_GROUP_CANCEL_PLAYING:
					if (audioService != null && playlist != null) {
						boolean needsUpdate = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							audioService.reset();
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getUri(itemId), 0);
							}
							needsUpdate = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getUri(itemId), 0);
								needsUpdate = true;
							}
						}
						if (needsUpdate) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Builds a PendingIntent that plays this track through AudioService once the
				// download completes. It carries the playlist id, the manager prefix, the title
				// and a second PendingIntent that reloads the playlist file. The download is
				// queued on the bound cache service or, when unbound, through a DOWNLOAD intent
				// with AUTOPLAY set. Live streams and items that cannot be downloaded are skipped.
				case CONTEXT_MENU_GROUP_PLAY_AFTER_CACHING:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								int pendingIntentRequestCode = RequestCodes.next();
								Playlist currentPlaylist = playlist;
								String uri = audioItem.uri;
								String itemTitle = audioItem.title;
								Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266215_PlaylistManager.getActionPrefix());
								if (itemTitle != null && !itemTitle.isEmpty()) {
									playIntent.putExtra("com.evretec.ringtones.extra.TITLE", itemTitle);
								}
								Intent playlistLoadIntent = Audio266215_PlaylistManager.createLoadIntent(this, "Audio266215_playlist.json");
								playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
								PendingIntent cachedIntent = PendingIntent.getService(this, pendingIntentRequestCode, playIntent, 0);
								if (cachedIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.download(uri, false, true, cachedIntent);
									} else {
										Intent autoplayIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										autoplayIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", uri);
										autoplayIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
										autoplayIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", cachedIntent);
										startService(autoplayIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				// Queues a plain download without playback. Live streams and items that cannot be
				// downloaded are skipped, and the bound service is used when present, else a
				// DOWNLOAD intent with AUTOPLAY false.
				case CONTEXT_MENU_GROUP_CACHE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (audioItem.isDownloadable()) {
								if (!audioItem.type.isLiveStream()) {
									if (audioCacheService == null) {
										Intent cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
										cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
										startService(cacheIntent);
									} else {
										audioCacheService.downloadFile(audioItem.uri);
									}
								}
							}
						}
					}
					break;
				// Deletes the cached copy through the bound service, or through a DELETE intent
				// when the service is not bound.
				case CONTEXT_MENU_GROUP_UNCACHE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (audioCacheService == null) {
								Intent uncacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								uncacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
								startService(uncacheIntent);
							} else {
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
						}
					}
					break;
				// Cancelling a download needs a bound cache service; without one the selection
				// does nothing.
				case CONTEXT_MENU_GROUP_CANCEL_CACHE: {
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
				// Both entries simply play the track at this position.
				case CONTEXT_MENU_GROUP_PLAY_PAUSE:
				case CONTEXT_MENU_GROUP_PLAY_NO_CACHE:
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the service is on this exact track of this
				// playlist, so they cannot stop a different track that is playing.
				case CONTEXT_MENU_GROUP_PAUSE:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case CONTEXT_MENU_GROUP_STOP:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio266215_activity_title);

		recyclerView = findViewById(R.id.recycler);

		// The list's size does not depend on its contents.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (toolbarColor == -1) {
			toolbarColor = ThemeHelper.getThemeColor(this);
		}

		// True when the dialog was showing or a fetch was pending before recreation; it disables
		// the age limit on the playlist load below.
		boolean trackInfoActive;
		if (savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;

			lastErrorHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoActive = true;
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

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoActive = false;
		}

		Intent intent = getIntent();
		// Read only on a fresh launch, so recreation after rotation does not auto-play the track
		// again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoRefresh = false;

		if (!Audio266215_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio266215_track_types, R.array.Audio266215_track_files);
			if (!playlistExpandable) {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio266215/playlist_15";
				// addTracks pairs the files, titles, descriptions and types arrays by index, so
				// the four arrays must have matching lengths and order.
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio266215_track_files, R.array.Audio266215_track_titles, R.array.Audio266215_track_descriptions, R.array.Audio266215_track_types);
				tracks.source = Playlist.PlaylistSource.MANUAL;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				// The class name serves as playlist id, the same id expandPlaylist assigns, so
				// both built playlists carry one id.
				tracks.id = getClass().getName();
				playlist = tracks.build();
				refreshList();
			} else {
				needRefresh = true;
				// Load the saved playlist; it may be up to a day old unless track info is pending.
				loadPlaylist(!showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
			}
		} else {
			// After recreation these flags come from the saved state instead, so they are
			// recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio266215_track_types, R.array.Audio266215_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio266215_PlaylistManager.isExpanding(this)) {
				// Show progress while the playlist is expanding.
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Set initial screen rotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Captured after creation so onPause can tell a rotation from a real pause.
		if (display != null) {
			initialRotation = display.getRotation();
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_PLEASE_WAIT:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancel does nothing when no task runs, for example after the callback
						// already replaced the dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_PLEASE_WAIT);
						}
					}

				});
				dialog = progressDialog;
				break;
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder = builder.setTitle(R.string.track_info_dialog_title);
				builder = builder.setView(trackInfoView);
				builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
		if (shareActionVisible) {
			MenuItem shareActionItem = menu.findItem(R.id.share);
			if (shareActionItem != null) {
				shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareActionItem != null) {
					shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (audioService != null) {
			if (!retainingInstance) {
				if (audioService.isPlaying()) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		switch (itemId) {
			case R.id.share:
				String nowPlaying = "";
				if (audioService != null && audioService.isActive()) {
					String songTitle = audioService.getNowPlayingTitle();
					if (songTitle != null && songTitle.length() > 0) {
						// The service's placeholder title for no track is not shared.
						if (!songTitle.equals(getString(R.string.no_track))) {
							nowPlaying = getString(R.string.listening_to, songTitle);
						}
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (nowPlaying.length() > 0) {
								nowPlaying = nowPlaying + ' ';
							}
							nowPlaying = nowPlaying + audioItem.uri;
						}
					}
				} else {
					if (playlist != null) {
						int index = playlist.getCurrentIndex();
						// An index of -1 means nothing is selected, which leaves the text empty
						// and triggers the app-name fallback.
						if (index != -1) {
							AudioItem audioItem = playlist.getCurrentItem();
							nowPlaying = getNowPlayingText(audioItem);
						}
					}
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, ThemeHelper.getAppName(this, toolbarColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					setShuffleMode(shuffleMode, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					setShuffleMode(shuffleMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (audioService != null) {
			if (audioService.isPlaying()) {
				Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
				if (display != null) {
					int currentRotation = display.getRotation();
					if (initialRotation == currentRotation) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
			}
		}
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						String trackInfoTitleText = null;
						// An empty title shows the track_has_no_title text instead of a blank
						// line.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							trackInfoTitleText = trackInfoTitle;
						} else {
							trackInfoTitleText = getString(R.string.track_has_no_title);
						}
						titleTextView.setText(trackInfoTitleText);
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
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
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
							// The scroll is posted so it runs after the new description has been
							// laid out; scrolling earlier would be clamped to the old height.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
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
			}
		} else if (id == DIALOG_PLEASE_WAIT) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose uri equals the last recorded error skips the network fetch
					// and shows its bare title.
					if (isNewErrorHtml(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.MetadataCallback() {

							@Override
							public final void onMetadata(TrackInfo2 trackInfo) {
								showTrackInfo(item, trackInfo);
							}

							@Override
							public final void onError(String errorHtml, int errorCode) {
								// Only codes -1 and -3 are recorded, which makes the next request
								// for this stream take the skip path.
								if (errorCode == -3 || errorCode == -1) {
									lastErrorHtml = errorHtml;
								}
							}

						});
						trackInfoTask = task;
						task.execute(new String[] {item.uri});
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					trackInfoItem = item;
					// Shared by the asset and remote tasks: it removes the wait dialog, fills
					// artist, album and year from the result (blank when null), and shows the info
					// dialog.
					TrackInfoCallback callback = new TrackInfoCallback() {

						@Override
						public final void onTrackInfo(TrackInfo trackInfo) {
							removeDialog(DIALOG_PLEASE_WAIT);
							trackInfoItem = null;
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
							trackInfoTask = null;
							showDialog(DIALOG_TRACK_INFO);
						}

					};
					// Asset names are resolved under the playlist folder, so folder "sounds" and
					// uri "bell.mp3" open "sounds/bell.mp3".
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							String fileName = item.uri;
							String folderName = playlist != null ? playlist.folder : null;
							if (folderName != null && !"".equals(folderName)) {
								fileName = folderName + "/" + fileName;
							}
							AssetFileDescriptor fd = this.getAssets().openFd(fileName);
							assetInfoTask.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							Handler h = handler;
							if (h != null) {
								h.post(new Runnable() {

									@Override
									public final void run() {
										removeDialog(DIALOG_PLEASE_WAIT);
										trackInfoItem = null;
										trackInfoTask = null;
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
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so the wait dialog is removed
				// and a toast explains it.
				Handler h = handler;
				if (h != null) {
					h.post(new Runnable() {

						@Override
						public final void run() {
							removeDialog(DIALOG_PLEASE_WAIT);
							Toast.makeText(Audio266215.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}

					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatModeMenuItem = subMenu.findItem(menuId);
				if (repeatModeMenuItem != null) {
					repeatModeMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_MENU_GROUP_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_MENU_GROUP_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingType = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus playlistStatus = Audio266215_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		bundle.putString("LastBad7Html", lastErrorHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent startIntent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
			startIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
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
			IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266215.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evretec.ringtones.Audio266215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evretec.ringtones.Audio266215.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evretec.ringtones.Audio266215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evretec.ringtones.Audio266215.PlaylistManager.broadcast.ERROR");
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
		// Saves an expandable playlist unless the manager is already saving or expanding, cancels
		// the cache sync, unbinds the service and unregisters the receivers. titleView and seekBar
		// are dropped so they are looked up again after restart.
		if (playlistExpandable && (!Audio266215_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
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
		titleView = null;
		seekBar = null;
		// Also clears refreshInProgress, so a stale progress request is not replayed by
		// onCreateOptionsMenu.
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
		if (audioService != null) {
			if (!retainingInstance) {
				if (audioService.isPlaying()) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
		}
	}

	/**
	 * Keeps the text for saved state and looks the title view up lazily, since onStop and
	 * playTrack drop the cached reference.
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
	 * Selects the index in the playlist first, then starts the service's play action, but only if
	 * the adapter has an item there and the service is connected; without a service nothing plays.
	 * titleView is dropped so the next status update looks it up again. If the service is not
	 * bound, the same play intent is also used to bind it.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
				startService(playIntent);
				titleView = null;
				if (!serviceBound) {
					serviceStartRequested = true;
					bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
	 * and telephony (needed only for the ringtone type). Each failure shows its own toast. On
	 * success, item, playlist folder and type go to SetRingtoneService, whose result comes back as
	 * RINGTONE_SET or ERROR broadcasts.
	 */
	private void setRingtone(int index, int type) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						boolean telephonyAvailable = isTelephonyAvailable();
						if (telephonyAvailable || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						String errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException, so callers pass only those.
	 */
	private String getSoundTypeName(int type) {
		int resourceId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resourceId);
	}

	/**
	 * Always yields "soundboard_event".
	 */
	private static String getEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Publishes a playlist with name, id, source and modes as the manager's current one. It then
	 * sends the four resource array ids, so the service expands them and, with
	 * SAVE_AFTER_EXPANDING, writes the JSON file. PLAYLIST_EXPANDED then installs the result.
	 * Progress shows until that broadcast or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.evretec.ringtones.Audio266215.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266215_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio266215/playlist_15";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio266215_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266215_track_files);
		expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266215_track_titles);
		expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266215_track_descriptions);
		expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266215_track_types);
		expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266215_playlist.json");
		expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and later swaps its playlist, then restores the scroll.
	 * Auto-play fires only with a connected, idle service: stopped, or paused on a different
	 * playlist. The launch track takes priority and is reset even if it was not played.
	 * autoRefresh is cleared after its check, and with neither pending the method returns early.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266215);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else {
					if (autoRefresh) {
						boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
							playTrack(0);
						}
					} else {
						return;
					}
				}
				autoRefresh = false;
			}
		}

	}

	/**
	 * Preferences return SEQUENTIAL by default, so the playlist and service fallbacks apply only
	 * when getSharedPreferences yields null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Same lookup order as getShuffleMode, with OFF as the stored default and last fallback.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name matches no RepeatMode constant.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Reconciles cache entries with the disk and with playback on a background thread. Pinned
	 * entries lose their pin when caching is off or the file is gone, and downloaded entries gain
	 * a pin if the file exists or drop to NONE. With a service, queued entries start downloading
	 * when auto download is on, stale PLAYING or STREAMING states become STOPPED, and the
	 * service's current track is marked PLAYING, STREAMING or PAUSED.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		/**
		 * Must be set before execute, since doInBackground dereferences it at once.
		 */
		Audio266215 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			Playlist currentPlaylist = activity.playlist;
			boolean needsUpdate = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean cacheAutomatically = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = activity.playlist.size();
					// The loop checks for cancellation on each track, so cancel(true) from onStop
					// ends it between items.
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fileUri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.audioCacheService.hasItem(fileUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileUri);
								if (cacheItem.pinned) {
									if (!(cacheEnabled && activity.hasCachedFile(cacheItem.fileName))) {
										activity.audioCacheService.setItemPinned(fileUri, false);
										needsUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setItemPinned(fileUri, true);
									} else {
										activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
									}
									needsUpdate = true;
								}
								CacheItem.CacheState itemState = cacheItem.state;

								// Queued entries download only when automatic downloading is on
								// and the item can be downloaded and is not a live stream.
								if (cacheAutomatically && (itemState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && !(playingPlaylist && isCurrentItem)) {
									activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.STOPPED);
									needsUpdate = true;
								}
							}
							if (playingPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.PLAYING);
									}
									needsUpdate = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.PAUSED);
									needsUpdate = true;
								}
							}
						}
					}

				} else {
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fileUri = item.uri;
							if (activity.audioCacheService.hasItem(fileUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileUri);
								if (cacheItem.pinned) {
									if (!(cacheEnabled && activity.hasCachedFile(cacheItem.fileName))) {
										activity.audioCacheService.setItemPinned(fileUri, false);
										needsUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setItemPinned(fileUri, true);
									} else {
										activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
									}
									needsUpdate = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return needsUpdate;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean says whether any entry changed; a cancelled task never redraws.
			Boolean need = (Boolean) result;
			if (!isCancelled()) {
				if (need) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

	}

	/**
	 * Hands the current playlist to the manager's shared slot before the SAVE intent, since the
	 * intent carries only the file name; the manager answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.evretec.ringtones.Audio266215.PlaylistManager.action.SAVE", null, this, Audio266215_PlaylistManager.class);
		saveIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266215_playlist.json");
		Audio266215_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Expands the refresh action if the menu item exists; otherwise it records the request so
	 * onCreateOptionsMenu can show it later.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Created on the main thread with the activity, so posted runnables from task callbacks update
	 * dialogs on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each tick flips the time label between visible and invisible, using blinkVisible as the
	 * phase.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;

	/**
	 * True only when the service is connected and holds the same playlist as this screen.
	 */
	private boolean isPlayingPlaylist() {
		boolean playingPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return playingPlaylist;
	}

	/**
	 * Copies the service position to the seek bar and time label, showing 0:00 when the position
	 * is -1. It reschedules itself every second while playing, and stops once playback stops or
	 * the seek bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						if (currentTimeView == null) {
							currentTimeView = findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.format(position));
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
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings() {
		// Below API level M there is no write-settings grant, so the check always passes there.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * Parks the request, then on OK opens the system write-settings page for this package; the
	 * result returns to onActivityResult with REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettings(int ringtoneType, int index) {
		pendingType = ringtoneType;
		pendingItemId = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.evretec.ringtones"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingItemId = -1;
						break;
					default:
						pendingType = -1;
						pendingItemId = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingItemId = -1;
			}
		});
	}

	/**
	 * A missing telephony manager counts as available; only PHONE_TYPE_NONE reports no telephony.
	 */
	private boolean isTelephonyAvailable() {
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		boolean available = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return available;
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's playlist is the same playlist as the new one but not this object, the
		// service's current index is carried over. If that index no longer points at the service's
		// current item, the item is found by identity, then by uri. A track at index 4 that moved
		// to 2 after a reload is found at 2. A playlist of a different id is never handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.checkState();
				if (!audioServicePlaylist.matches((Object) playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int serviceItemIndex = audioServicePlaylist.getCurrentIndex();
					if (serviceItemIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(serviceItemIndex), audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							serviceItemIndex = newPlaylist.indexOf(nowPlaying);
							if (serviceItemIndex == -1) {
								serviceItemIndex = newPlaylist.indexOfUri(nowPlaying.uri);
							}
						} else {
							serviceItemIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceItemIndex)) {
						newPlaylist.setCurrentIndex(serviceItemIndex);
					}
				}
				// The service's playback state is copied whenever the service already had a
				// playlist, so the new list shows the same state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Ignores every broadcast while the service plays another playlist. State changes redraw the
	 * list, position changes move the seek bar and time label, and errors replace the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.evretec.ringtones.extra.STATE");
					int playerType = intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						if (currentTimeView == null) {
							currentTimeView = findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.format(seekPosition));
						}
					}
				} else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
					String errorText = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
					if (errorText != null) {
						setStatusText(errorText);
					}
				}
			}
		}
	}

	/**
	 * Receives the two outcomes of SetRingtoneService while the activity is started.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent resultIntent) {
			String action = resultIntent.getAction();
			if ("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.evretec.ringtones.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist, apply the persisted modes,
	 * sync it into the service and redraw; LOADED also saves it back. updatePlaylists is computed
	 * before playlist is replaced, so it compares the service with the previous list. NOT_LOADED
	 * falls back to expanding, and an ERROR with ERROR_EXPANDING stops progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent resultIntent) {
			String action = resultIntent.getAction();
			if ("com.evretec.ringtones.Audio266215.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updatePlaylists = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio266215_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (updatePlaylists) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.evretec.ringtones.Audio266215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.evretec.ringtones.Audio266215.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updatePlaylists = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio266215_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (updatePlaylists) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

				// Progress stops after expansion even when the manager had no playlist to hand
				// over.
				hideRefreshAction();
			} else if ("com.evretec.ringtones.Audio266215.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.evretec.ringtones.Audio266215.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusResult = resultIntent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
				if (statusResult != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusResult);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	/**
	 * Stores the first completely visible position, or 0 when none is fully visible (-1), under
	 * listIndex in this activity's private preferences.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int lastVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (lastVisibleItemIndex == -1) {
				lastVisibleItemIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", lastVisibleItemIndex);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls back to the stored listIndex, or to the top when nothing was saved; refreshList
	 * calls it after each adapter update.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

}
