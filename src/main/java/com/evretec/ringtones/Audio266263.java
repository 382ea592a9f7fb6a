/*
 * Runs a soundboard screen that lists a playlist of audio tracks and plays them through a bound
 * player service. From each row the user can set the track as ringtone, notification or alarm
 * sound, share it, download or cache it, or view its track info. A fixed playlist is built
 * straight from resource arrays; an expandable one is loaded or expanded by a PlaylistManager
 * service, which returns it through a static loaded-playlist slot and a broadcast. onStart binds
 * the service and registers three local receivers; onStop saves the playlist, unbinds and
 * unregisters them. Track info moves from progress dialog 3, which starts a lookup, to dialog 2,
 * which shows the fields the callbacks fill.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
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

public class Audio266263 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * -1 means the color has not been resolved yet. onCreate asks ThemeHelper only while it holds
	 * that value, and both share paths pass it when they build the fallback app-name message.
	 */
	int themeColor = -1;

	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" parent can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private String statusText;

	private static boolean initialized = true;

	/**
	 * Set when playerConnection connects, and cleared on disconnect or in onStop after unbinding.
	 * onStart and playTrack read it together with serviceStarting so that neither binds a second
	 * time.
	 */
	private boolean serviceBound = false;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * The ringtone kind (one of the PERMISSION_REQUEST_* codes) and the playlist index of the
	 * track that are waiting on a permission. The permission callbacks receive only a request
	 * code, so the index must live here. Both go back to -1 once the request is served, refused or
	 * cancelled.
	 */
	private int pendingPermissionRequest = PERMISSION_REQUEST_NONE;
	private int pendingRingtoneType = -1;

	private PlayerType playerMode = PlayerType.STREAM;

	private Playlist playlist;
	private PlaylistLoader trackLoader;
	private AudioService audioService;

	private AudioCacheService audioCacheService;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private View trackInfoView;
	private Toast toast = null;

	private int textColor = -536870913;
	private int subtextColor = -536870913;

	/**
	 * These flags decide which context-menu entries are added. onContextItemSelected checks the
	 * same flag again before it acts on a selection.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = false;
	private boolean showShareAction = false;

	/**
	 * Phase of the blinking time label. The blink runnable shows the view when this is true and
	 * hides it when false, then flips the flag, so the label alternates on each tick.
	 */
	private boolean blinkVisible = false;

	private final Handler handler = new Handler();

	/**
	 * These values serve both as runtime-permission request codes and as the kind selector in
	 * checkStoragePermissionThenSet and onRequestPermissionsResult: 1 is ringtone, 2 is
	 * notification and 3 is alarm. -1 means nothing is pending.
	 */
	private static final int PERMISSION_REQUEST_NONE = -1;
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume the
	 * ringtone flow.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * One preferences file holds both the repeat mode and the shuffle mode, each stored as its
	 * enum constant name.
	 */
	private static final String PREFS_NAME = "com.evretec.ringtones.SoundBoardActivity";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String SHUFFLE_MODE_KEY = "SHUFFLE_MODE";

	/**
	 * Key in the activity's own preferences (getPreferences, not PREFS_NAME). It stores the
	 * adapter position of the first fully visible row, not a pixel offset.
	 */
	private static final String LISTVIEW_INDEX = "listIndex";

	/**
	 * Display rotation captured in onCreate. onPause compares it with the current rotation to tell
	 * a rotation-driven pause from a real one.
	 */
	private int lastRotation = -1;
	private CacheSyncTask cacheSyncTask;

	private boolean cacheBound;

	/**
	 * Bundle keys for the track-info state. onSaveInstanceState writes them and onCreate reads
	 * them back.
	 */
	private static final String STATE_TRACK_INFO_DIALOG = "ShowingTrackInfo";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	/**
	 * Ids of the managed dialogs. The helper classes call removeDialog(3) and showDialog(2) with
	 * literal numbers, so these two values must stay in step with them.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	/**
	 * Keys for the refresh-spinner, refresh-item and expandable flags, plus the status line. They
	 * are saved so that a recreated screen keeps the same menu state.
	 */
	private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";

	/**
	 * Intent extra holding a track index to start once the service and playlist are ready.
	 * onCreate reads it only on a fresh launch, never on recreation.
	 */
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

	// Context menu group ids.
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	/**
	 * A context-menu item carries the action in its group id and the track index in its item id;
	 * onContextItemSelected decodes both.
	 */
	private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_GROUP_PLAY = 14;
	private static final int CONTEXT_GROUP_PLAY_STREAM = 15;
	private static final int CONTEXT_GROUP_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_RESET = 18;
	private static final int CONTEXT_GROUP_DELETE_CACHE = 19;

	/**
	 * Stays null until onCreateOptionsMenu runs with needRefreshAction set. While it is null,
	 * showRefreshMenu only records startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Set when a spinner was requested before the menu existed. onCreateOptionsMenu replays the
	 * request, and the flag is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. onCreate sets it only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 should show content. It is package-visible because the callback and
	 * runnable helpers set it. The dialog's OK and cancel handlers clear it, and it is saved with
	 * instance state.
	 */
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	/**
	 * Set when a bind is requested, and cleared in onStop only on the path that unbinds. onStart
	 * skips binding while it is set.
	 */
	private boolean serviceStarting = false;

	/**
	 * When true, track 0 starts once both the playlist and the service are available. onCreate,
	 * onServiceConnected and refreshList all clear it.
	 */
	private boolean pendingAutoRefresh;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause. While it is true,
	 * onDestroy and onUserLeaveHint leave playback running.
	 */
	private boolean retainingInstance;
	/**
	 * Contents of dialog 2. applyTrackInfo and the helper classes write them, and onPrepareDialog
	 * renders them; a null or empty field hides its whole section.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It stays non-null while the lookup runs, is saved in
	 * instance state, and is cleared by every success, fallback and cancel path.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running lookup. It is cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The value that StreamMetadataCallback.onError records for error codes -1 and -3.
	 * onPrepareDialog compares a stream's URI with it, and on a match shows empty info instead of
	 * starting a new lookup.
	 */
	volatile String lastBadHtml;

	/**
	 * -1 means no autoplay is pending; any other value is a track index to play once possible.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service only through serviceRef, and the result may be null.
			// The null check below then skips all playlist work, but serviceBound is still set.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An idle service takes this screen's playlist. If the service already holds the
				// same logical playlist, the screen adopts the service's object and hands it to
				// the adapter, so both share one current index. A service playing an unrelated
				// playlist is left alone.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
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

				// Check for deferred playback.
				if (autoPlayTrack >= 0) {
					// A pending autoplay index takes priority over pendingAutoRefresh. Each flag
					// is cleared as soon as it is used, so a later reconnect does not start the
					// track again.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoRefresh = false;
				} else if (pendingAutoRefresh) {
					playTrack(0);
					pendingAutoRefresh = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio266263_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			trackLoader = null;
		}
	};

	// Toggles the current time display on and off.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Flipping after the visibility change gives the sequence visible, invisible,
				// visible, and so on, starting from whatever blinkVisible held.
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Polls the service once a second while it plays and updates the seek bar and the time
			// label. It stops rescheduling itself once isPlaying turns false, so playback that
			// resumes needs it to be posted again.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 is still passed to the seek bar, but the label shows 0:00
					// instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio266263.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// build track info string
	private String buildTrackLabel(AudioItem item) {
		// Returns the listening_to format applied to the label, so even an empty label yields that
		// string's text. Without a title, the label is the item's URI, or empty when there is no
		// URI.
		String trackLabel = "";
		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				trackLabel = item.title;
				String album = item.album;
				String artist = item.artist;
				// The local named title actually holds item.year, so hasTitle means a year is
				// present. For example, title "Chime", no album, artist "Band", year "2001" gives
				// "Chime (Band, 2001)"; a web link then appends a space and its URI.
				String title = item.year;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasTitle = ((title != null) && (title.length() > 0));
				if (hasAlbum || hasArtist || hasTitle) {
					trackLabel += " (";
					if (hasAlbum) {
						trackLabel += album;
						if (hasArtist) {
							trackLabel += ", " + artist;
							if (hasTitle) {
								trackLabel += ", " + title;
							}
						} else if(hasTitle) {
							trackLabel += ", " + title;
						}
					} else if (hasArtist) {
						trackLabel += artist;
						if (hasTitle) {
							trackLabel += ", " + title;
						}
					} else if (hasTitle) {
						trackLabel += title;
					}
					trackLabel += ")";
				}

				if (item.isWebLink()) {
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}
					trackLabel += item.uri;
				}
			} else {
				String stream = item.uri;
				if ((stream != null) && (stream.length() > 0)) {
					trackLabel = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackLabel);
	}

	/**
	 * Records the request first, because the dialog buttons and onRequestPermissionsResult only
	 * see a request code. If storage permission is missing, it either explains in a confirm dialog
	 * or asks directly. If the permission is already granted, it sets the sound at once and clears
	 * the pending pair.
	 */
	private void checkStoragePermissionThenSet(final int requestCode, int itemIndex) {
		pendingPermissionRequest = requestCode;
		pendingRingtoneType = itemIndex;
		final int storagePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (storagePermissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Passes the stored field rather than requestCode; both hold the
								// same value while the dialog is open.
								ActivityCompat.requestPermissions(Audio266263.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = PERMISSION_REQUEST_NONE;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = PERMISSION_REQUEST_NONE;
						pendingRingtoneType = -1;
					}
				});
			} else {
				// The answer arrives in onRequestPermissionsResult, which takes the track index
				// from pendingRingtoneType.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// A code outside 1 to 3 falls through without setting anything, but the pending pair
			// is still cleared.
			switch(requestCode) {
				case PERMISSION_REQUEST_RINGTONE:
					setRingtoneItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION_SOUND:
					setRingtoneItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM_SOUND:
					setRingtoneItem(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = PERMISSION_REQUEST_NONE;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
	 * along. onCreate passes one day, or 0 when track info is open or being restored; onRestart
	 * passes one day. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the second leads to expandPlaylist.
	 */
	private void loadPlaylistIfFresh(long maxAgeMillis) {
		Intent intent = new Intent("com.evretec.ringtones.Audio266263.PlaylistManager.action.LOAD", null, this, Audio266263_PlaylistManager.class);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266263_playlist.json");
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Both buttons share one click listener, which must branch on its which argument. Dismissing
	 * with back or a touch outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Negative indexes are ignored before touching the playlist or the service.
	 */
	@Override
	public final void onItemClick(final int index) {
		if (index < 0) return;

		playTrack(index);

		getSoundboardEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the index as current in the local playlist first. Playback starts only if the adapter
	 * has an item at that index and the service reference is set. The service then receives the
	 * playlist and a play intent carrying the index. With no service reference nothing plays, and
	 * only autoPlayTrack or pendingAutoRefresh are replayed on connect.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
			this.startService(playIntent);

			// Dropping the cached title view makes setStatusText look it up again the next time it
			// runs.
			titleView = null;

			// After onStop, audioService stays set but serviceBound is false. This rebinds so that
			// onServiceConnected runs again and restores the flag.
			if (!serviceBound) {
				serviceStarting = true;
				this.bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for TYPE_RINGTONE only, the device has telephony. Each failed
	 * check shows its own toast. On success, SetRingtoneService receives the item, the playlist
	 * folder and the type, and replies through the RINGTONE_SET or ERROR broadcast.
	 */
	private void setRingtoneItem(int index, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							this.startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Any type other than the three RingtoneManager constants throws IllegalArgumentException, so
	 * a new sound kind must be added here before callers pass it.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return name;
	}

	/**
	 * Always returns "soundboard_event".
	 */
	private static String getSoundboardEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Reconciles the cache service's records with this playlist on a background thread and reports
	 * whether anything changed. A pinned entry whose file is gone is unpinned, and a DOWNLOADED
	 * entry is pinned if its file exists or reset to NONE if not. Queued downloads resume when
	 * auto-download is on, and stale play states become STOPPED. The service's current track from
	 * this playlist is then marked STREAMING, PLAYING or PAUSED.
	 */
	final class CacheSyncTask extends AsyncTask<Void,Void, Boolean> {
		/**
		 * Not set by a constructor; it must be assigned before execute, because doInBackground
		 * dereferences it.
		 */
		Audio266263 host;
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			if ((host.playlist != null) && (host.audioCacheService != null)) {
				boolean useCacheDir = CacheSettings.isCacheEnabled();
				boolean resumeDownloads = CacheSettings.isAutoDownloadEnabled();
				if (host.audioService != null) {
					boolean isPlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					// When the service holds another playlist, comparing against AudioItem.empty()
					// means no track here counts as the one playing.
					AudioItem playItem = (isPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty());
					for (int j = 0, len = host.playlist.size(); (j < len) && !isCancelled(); j++) {
						AudioItem item = host.playlist.getItem(j);
						if (item != null) {
							String filePath = item.uri;
							boolean isPlayableAudio = item.isSameAs(playItem);
							if (host.audioCacheService.hasItem(filePath)) {
								CacheItem cacheItem = host.audioCacheService.getCacheItem(filePath);
								if (cacheItem.pinned) {
									// A pinned entry stays pinned only while caching is enabled
									// and its file is still on disk.
									if (!(useCacheDir && host.isCachedFileOnDisk(cacheItem.fileName))) {
										// Cache file was deleted externally.
										host.audioCacheService.setItemPinned(filePath, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED but unpinned entry is pinned if its file is
									// present and reset to NONE otherwise; either outcome counts
									// as a change.
									if (useCacheDir && host.isCachedFileOnDisk(cacheItem.fileName)) {
										host.audioCacheService.setItemPinned(filePath, true);
									} else {
										host.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items resume only if they can be downloaded and are not
								// live streams. The else-if means a QUEUED state never reaches the
								// play-state check.
								if (resumeDownloads && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										host.audioCacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									// A PLAYING or STREAMING mark on any track other than the
									// service's current one from this playlist is reset to
									// STOPPED.
									if (!isPlaylist || !isPlayableAudio) {
										host.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// Runs even when the cache has no record for the item, so the playing
							// track always gets a status. A stopped service changes nothing here.
							if (isPlaylist && isPlayableAudio) {
								if (host.audioService.isPlaying()) {
									CacheItem.CacheState state = host.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									host.audioCacheService.setItemStatus(filePath, state);
									changed = true;
								} else if (host.audioService.isPaused()) {
									host.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a connected player service, only the pin and DOWNLOADED checks run,
					// and play states are left untouched.
					for (int j = 0, len = host.playlist.size(); (j < len) && !isCancelled(); j++) {
						AudioItem item = host.playlist.getItem(j);
						if (item != null) {
							String filePath = item.uri;
							if (host.audioCacheService.hasItem(filePath)) {
								CacheItem cacheItem = host.audioCacheService.getCacheItem(filePath);
								if (cacheItem.pinned) {
									if (!(useCacheDir && host.isCachedFileOnDisk(cacheItem.fileName))) {
										// Cache file was deleted externally.
										host.audioCacheService.setItemPinned(filePath, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (useCacheDir && host.isCachedFileOnDisk(cacheItem.fileName)) {
										host.audioCacheService.setItemPinned(filePath, true);
									} else {
										host.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// A cancelled task skips the redraw even if it made changes. onCancelled does nothing,
			// so the list keeps its old rows until the next refresh.
			boolean notifyAdapter = !isCancelled() && changed;
			if (notifyAdapter && (host.recyclerView != null)) {
				RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * StreamMetadataCallback calls this with a stream's metadata; onPrepareDialog calls it with
	 * TrackInfo2.empty() when the URI matches lastBadHtml. The in-flight markers are cleared at
	 * once. The dialog swap is posted to the handler, which was created on the main thread, so the
	 * view work runs there.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

					applyTrackInfo(item, info);

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					hasChangedHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Null info or the shared empty instance (compared by identity) leaves only the item title.
	 * Otherwise the song title is appended after a blank line. For example, title "Radio" and song
	 * "Tune" give "Radio", an empty line, then "Tune".
	 */
	private void applyTrackInfo(AudioItem item, TrackInfo2 info) {

		if (!((info != null) && (info != TrackInfo2.empty()))) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			String lineSeparator = System.getProperty("line.separator");
			String trackTitle = item.title;
			if (info.getSongTitle().length() > 0) {
				trackTitle += lineSeparator + lineSeparator + info.getSongTitle();
			}
			trackInfoTitle = trackTitle;

			// Builds five lines: online or offline status, then current and unique listeners, peak
			// listeners, maximum listeners and bitrate. A status of 0 selects the offline string;
			// any other value selects online.
			trackInfoShoutcast =
					getString(((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)) + lineSeparator +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, info.bitrate);
		}
		// Album, artist and year are always blanked on this path, so their sections in dialog 2
		// are hidden.
		trackInfoAlbum = "";
		trackInfoArtist = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Looks up the label view lazily. If the layout has no such view, the text is dropped without
	 * error.
	 */
	private void setCurrentTimeText(String current) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(current);
		}
	}

	/**
	 * True only for a non-null value that differs from lastBadHtml. While lastBadHtml is null,
	 * every non-null value counts as changed.
	 */
	private boolean hasChangedHtml(String html) {
		return (html != null) && (!html.equals(lastBadHtml));
	}

	/**
	 * Reports false when the cache service is not connected or the name is null or empty;
	 * otherwise it checks the file at the path the cache service resolves.
	 */
	private boolean isCachedFileOnDisk(String filename) {
		boolean gotFile = false;
		if ((audioCacheService != null) && (filename != null) && (filename.length() > 0)) {
			File f = new File(audioCacheService.getFilePath(filename));
			gotFile = f.exists();
		}
		return gotFile;
	}

	/**
	 * Records the pending request, then on OK opens the system write-settings screen for this
	 * package. onActivityResult checks canWriteSettings again and continues to the
	 * storage-permission step. Cancel, the negative button or back clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		pendingPermissionRequest = requestCode;
		pendingRingtoneType = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The result comes back to onActivityResult under
								// REQUEST_WRITE_SETTINGS, not to the dialog.
								Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								Uri uri = Uri.parse("package:com.evretec.ringtones");
								settingsIntent.setData(uri);
								startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = PERMISSION_REQUEST_NONE;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = PERMISSION_REQUEST_NONE;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * Decides whether the service should switch to newPlaylist and with which current index. A
	 * service with no playlist always takes newPlaylist. If the service's playlist is not matched
	 * by the screen's playlist field and is not the same logical playlist either, the method
	 * returns without changing the service. Both callers set that field to newPlaylist just before
	 * calling.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService) != null && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches((Object) playlist)) {
					// The same logical playlist carries over its position. The service's index is
					// kept when newPlaylist has the playing item there; otherwise the playing item
					// is searched for by identity, then by URI.
					if (servicePlaylist.isSamePlaylist(newPlaylist)) {
						int index = servicePlaylist.getCurrentIndex();
						// Example: the service is at index 4, but newPlaylist's item 4 is not the
						// playing item, so index becomes the playing item's position in
						// newPlaylist. If it cannot be found, the index stays -1 and newPlaylist
						// keeps its own current index.
						if ((index == -1) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
							AudioItem item = audioService.getCurrentItem();
							if (item != null) {
								index = newPlaylist.indexOf(item);
								if (index == -1) {
									index = newPlaylist.indexOfUri(item.uri);
								}
							} else {
								index = -1;
							}
						}
						if (newPlaylist.isValidIndex(index)) {
							newPlaylist.setCurrentIndex(index);
						}
					} else {
						return;
					}
				}
				// The service's playback state is copied onto the new playlist before the swap, so
				// the list shows the same play or pause state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Keeps the text in statusText for instance state even when no title view is found.
	 */
	private void setStatusText(String statusText) {
		this.statusText = statusText;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(statusText);
		}
	}

	/**
	 * The item id is the track index and the group id is the action, as built in
	 * onCreateItemContextMenu. An id of -1 or an unknown group goes to the superclass; every other
	 * group returns true, even when nothing was done.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
			// Only records the item and shows the progress dialog. onPrepareDialog starts the
			// actual lookup.
			case CONTEXT_GROUP_TRACK_INFO:
				if (playlist != null) {
					final AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						gettingTrackInfo = currentItem;
						showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					}
				}
				break;
			case CONTEXT_GROUP_RINGTONE:
				if (showRingtoneOption) {
					// Write-settings access is checked first, because it needs a round trip
					// through a settings screen; the storage permission is checked after that
					// returns.
					if (canWriteSettings()) {
						checkStoragePermissionThenSet(PERMISSION_REQUEST_RINGTONE, trackIndex);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
					}
				}
				break;
			case CONTEXT_GROUP_NOTIFICATION_SOUND:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						checkStoragePermissionThenSet(PERMISSION_REQUEST_NOTIFICATION_SOUND, trackIndex);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, trackIndex);
					}
				}
				break;
			case CONTEXT_GROUP_ALARM_SOUND:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						checkStoragePermissionThenSet(PERMISSION_REQUEST_ALARM_SOUND, trackIndex);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, trackIndex);
					}
				}
				break;
			case CONTEXT_GROUP_SHARE:
				if (showShareOption) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(trackIndex);
						if (shareItem != null) {
							String shareText = buildTrackLabel(shareItem);
							if (shareText.length() == 0) {
								String message = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
								shareText = message;
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;
			// Only downloadable tracks that are not live streams qualify. A play intent for
			// AudioService is wrapped in a PendingIntent and handed to the cache service to fire
			// when the download finishes. Separate RequestCodes.next() values keep the play and
			// load PendingIntents distinct.
			case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem playItem = playlist.getItem(trackIndex);
					if ((playItem != null) && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = playItem.title;
						Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266263_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
						}
						// The play intent also carries a PendingIntent that loads this screen's
						// saved JSON playlist through the manager.
						Intent loadIntent = Audio266263_PlaylistManager.createLoadIntent(this, "Audio266263_playlist.json");
						playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// Uses the bound cache service directly; otherwise it starts the cache
							// service with a DOWNLOAD intent that carries the same autoplay
							// PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(playItem.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", playItem.uri);
								downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
								this.startService(downloadIntent);
							}
							getSoundboardEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Plain download without autoplay. It uses the bound cache service if present,
			// otherwise it starts that service with a DOWNLOAD intent.
			case CONTEXT_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(trackIndex);
					if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", downloadItem.uri);
							downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
							this.startService(downloadIntent);
						} else {
							audioCacheService.downloadFile(downloadItem.uri);
						}
					}
				}
				break;
			// Cancelling needs a bound cache service; without one the selection has no effect.
			case CONTEXT_GROUP_CANCEL_DOWNLOAD:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem cancelItem = playlist.getItem(trackIndex);
					if (cancelItem != null) {
						audioCacheService.cancelDownload(cancelItem.uri);
					}
				}
				break;
			// Both play groups take the same path; there is no separate streaming call.
			case CONTEXT_GROUP_PLAY:
			case CONTEXT_GROUP_PLAY_STREAM:
				playTrack(trackIndex);
				getSoundboardEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_GROUP_PAUSE:
				if ((audioService != null) && (playlist != null)) {
					// Acts only when the chosen row is the current track of the playlist the
					// service holds; otherwise the selection is consumed with no effect. The stop
					// group below uses the same test.
					final boolean isPlayableAudio = (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrent(trackIndex);
					if (isPlayableAudio) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						this.startService(pauseIntent);
					}
				}
				break;
			case CONTEXT_GROUP_STOP:
				if ((audioService != null) && (playlist != null)) {
					final boolean isPlayableAudio = (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrent(trackIndex);
					if (isPlayableAudio) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						this.startService(stopIntent);
					}
				}
				break;
			// For the service's current track, the player is reset and the cached size is set to
			// 0. For any other track, only the size is cleared, and only if the cache service is
			// bound. The list redraws after either.
			case CONTEXT_GROUP_RESET:
				if ((audioService != null) && (playlist != null)) {
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
					final boolean isPlayableAudio = playing && playlist.isCurrent(trackIndex);
					boolean refresh = false;
					if (isPlayableAudio) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);

						audioService.reset();
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
						}
						refresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
						refresh = true;
					}

					if (refresh) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_GROUP_DELETE_CACHE:
				if (playlist != null) {
					AudioItem invalidateItem = playlist.getItem(trackIndex);
					if (invalidateItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(invalidateItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", invalidateItem.uri);
							this.startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio266263_activity_title);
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

	/**
	 * Uses the static checker shared by all instances of this screen.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Expanding the refresh item's action view serves as the busy indicator. Before the menu
	 * exists, the request is kept in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshMenu() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred request even when there is no menu item, so a spinner asked for before
	 * the menu existed is not shown later.
	 */
	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * An invalid index leaves the menu empty. Each entry uses the track index as item id and the
	 * action as group id.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if ((playlist != null) && (playlist.isValidIndex(index))) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires telephony, matching the check in setRingtoneItem.
			if (showRingtoneOption) {
				if (hasTelephony()) {
					menu.add(CONTEXT_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
			}

			if (showNotificationOption) {
				menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmOption) {
				menu.add(CONTEXT_GROUP_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (showShareOption) {
				menu.add(CONTEXT_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Only the write-settings round trip is handled here. If access is now granted and a request
	 * is pending, the flow continues to the storage check; otherwise the pending pair is cleared.
	 * The result code is not consulted, only canWriteSettings.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingPermissionRequest != PERMISSION_REQUEST_NONE) && (pendingRingtoneType != -1)) {
					checkStoragePermissionThenSet(pendingPermissionRequest, pendingRingtoneType);
				}
			} else {
				pendingPermissionRequest = PERMISSION_REQUEST_NONE;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch(v.getId()) {
				case R.id.play:
					if (audioService != null) {
						// Hands the screen's playlist to the service and starts from its current
						// index, or from 0 when there is no playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
						int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
						Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", startIndex);
						playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
						this.startService(playIntent);
						getSoundboardEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						this.startService(pauseIntent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						this.startService(stopIntent);
					}
					break;
				case R.id.prev:
					// When the service is on this playlist, the service moves. Otherwise only the
					// local playlist's current index moves and the list redraws. The next button
					// below works the same way.
					if (isPlayingPlaylist()) {
						Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						this.startService(prevIntent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlayingPlaylist()) {
						Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						this.startService(nextIntent);
					} else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					String message;
					// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
					// shuffle off.
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						message = getString(R.string.audio_shuffle_is_on);
					} else {
						shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						message = getString(R.string.audio_shuffle_is_off);
					}
					setShuffleMode(shuffleMode, message);
					break;
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode = getRepeatMode();
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
					// step.
					switch (repeatMode) {
						case OFF:
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
							message = getString(R.string.repeating_current_song);
							setRepeatMode(repeatMode, message);
							break;
						case ONE_TRACK:
							repeatMode = Playlist.RepeatMode.ALL_TRACKS;
							message = getString(R.string.repeating_all_songs);
							setRepeatMode(repeatMode, message);
							break;
						case ALL_TRACKS:
							repeatMode = Playlist.RepeatMode.OFF;
							message = getString(R.string.repeat_is_off);
							setRepeatMode(repeatMode, message);
							break;
					}
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist, then stores its name with a synchronous
	 * commit, so getRepeatMode reads the new value at once. One Toast is reused and its text
	 * replaced, so quick taps do not stack toasts. A null or empty message, as from the options
	 * menu, shows none.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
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
	 * Same sequence as setRepeatMode: service, playlist, preferences stored by enum name, then an
	 * optional reused toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (audioService != null) {
			audioService.setShuffleMode(shuffleMode);
		}

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// The progress dialog is indeterminate. Cancelling it with back stops the lookup and
			// removes the dialog, so a fresh instance is created next time. If no task is set, the
			// cancel only dismisses it.
			case TRACK_INFO_PROGRESS_DIALOG_ID:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
						}
					}
				});
				dialog = progress;
				break;
			case TRACK_INFO_DIALOG_ID:
				// The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
				// and onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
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
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio266263_activity_title);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoredInstanceState = false;

		if (themeColor == -1) {
			themeColor = ThemeHelper.getThemeColor(this);
		}

		// Restores the track-info state. restoredInstanceState becomes true only when a lookup was
		// in progress, and it then forces the max age of 0 below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_TRACK_INFO_DIALOG);
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);

			Parcelable gettingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			gettingTrackInfo = (gettingItem != null) ? (AudioItem)gettingItem : null;
			restoredInstanceState = gettingTrackInfo != null;

			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setStatusText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		// Autoplay is read only on a fresh launch; after recreation autoPlayTrack keeps -1.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoRefresh = false;
		// If the manager is already loading, this screen waits for its broadcast instead of
		// starting another load.
		final boolean busy = Audio266263_PlaylistManager.isBusyLoading(this);
		if (!busy) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio266263_track_types,
							R.array.Audio266263_track_files);

			// An expandable playlist is loaded from the saved JSON, so the list fills when the
			// broadcast arrives. A fixed playlist is built straight from the resource arrays with
			// the saved modes and shown at once.
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistIfFresh((!showingTrackInfo && !restoredInstanceState) ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio266263/playlist_63";
				expander = expander.addTracks(this, R.array.Audio266263_track_files, R.array.Audio266263_track_titles, R.array.Audio266263_track_descriptions, R.array.Audio266263_track_types);

				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();

				refreshList();
			}
		} else {
			// While the manager is busy, the expandable flag is recomputed only on a fresh start;
			// on recreation the saved value is kept.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio266263_track_types,
								R.array.Audio266263_track_files);

				needRefreshAction = playlistExpandable;
			}

			// An expansion already in progress gets the spinner, or is marked for it if the menu
			// is not built yet.
			if (Audio266263_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Captures the starting rotation for the pause check in onPause.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		boolean handled = false;
		// The share item is forced to always-visible with its icon only when showShareAction is
		// set; otherwise it is removed from the menu.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				int showAlways = MenuItem.SHOW_AS_ACTION_ALWAYS;
				shareItem.setShowAsAction(showAlways);
				shareItem.setShowAsAction(showAlways);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set. A spinner requested earlier
		// is replayed now that refreshMenuItem exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		handled = super.onCreateOptionsMenu(inflater, menu, handled);
		return handled;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Load the banner ad.
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		// Stops playback unless the instance is being retained for a configuration change. Any
		// lookup is then cancelled and the service reference is dropped.
		if ((audioService != null) && !retainingInstance) {
			if (audioService.isPlaying()) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				this.startService(stopIntent);
			}
		}

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch(item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(stopIntent);
				}
				break;
			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all:
				// The menu's repeat and shuffle choices apply silently (null message). Without a
				// playlist they are left to the superclass.
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					switch (item.getItemId()) {
						case R.id.repeat_mode_single:
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
							break;
						case R.id.repeat_mode_all:
							repeatMode = Playlist.RepeatMode.ALL_TRACKS;
							break;
					}
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				switch (item.getItemId()) {
					case R.id.shuffle_mode_on:
						shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						break;
				}
				if (playlist != null) {
					setShuffleMode(shuffleMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.share:
				// Prefers the service's now-playing title, skipping the no_track text, and adds a
				// web link's URI. It falls back to the playlist's current item, then to a
				// listening_to message with the app name.
				String message = "";
				if ((audioService != null) && audioService.hasCurrentTrack()) {
					String currentTrackTitle = audioService.getNowPlayingTitle();
					if (currentTrackTitle != null && currentTrackTitle.length() > 0 && !currentTrackTitle.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, currentTrackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isWebLink()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					// buildTrackLabel always returns the formatted listening_to text, so this
					// branch yields a non-empty message.
					AudioItem currentItem = playlist.getCurrentItem();
					message = buildTrackLabel(currentItem);
				}

				if (message.length() == 0) {
					message = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				this.startActivity(shareIntent);
				break;
			case R.id.refresh:
				// The scroll position is saved first, so the rebuilt list can restore it in
				// refreshList.
				saveScrollPosition();
				expandPlaylist();

				getSoundboardEventName();
				getActivityTitleForAnalytics();
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// lastRotation is set only in onCreate, so a recreated instance compares against the new
		// orientation. Only a pause without a rotation change stops playback.
		if ((audioService != null) && audioService.isPlaying()) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				// Keep playing when the pause is only caused by a rotation.
				int newRotation = display.getRotation();
				if (lastRotation == newRotation) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(stopIntent);
				}
			}
		}

		saveScrollPosition();
		// Reset here so that only a configuration change that follows this pause, through
		// onRetainCustomNonConfigurationInstance, marks the instance as retained.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch ((id)) {
			case TRACK_INFO_PROGRESS_DIALOG_ID:
				// Picks the lookup by item kind. Live streams use StreamInfoTask; assets open a
				// file descriptor and use AssetInfoTask; other tracks use RemoteInfoTask with the
				// URI. Every result returns through a callback that swaps dialog 3 for dialog 2.
				final AudioItem trackItem = gettingTrackInfo;
				if (trackItem != null) {
					String filePath = trackItem.uri;
					// A stream whose URI equals lastBadHtml is not queried again; empty info is
					// shown at once instead.
					if (trackItem.type.isLiveStream()) {
						if (hasChangedHtml(filePath)) {
							gettingTrackInfo = trackItem;
							final StreamMetadataCallback callback = new StreamMetadataCallback(this, trackItem);
							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[] { filePath });
						} else {
							TrackInfo2 nullTrackInfo = TrackInfo2.empty();
							showTrackInfo(trackItem, nullTrackInfo);
						}
					} else {
						// Asset and remote tracks share AssetTrackInfoCallback, which fills
						// artist, album and year from the result.
						gettingTrackInfo = trackItem;
						TrackInfoCallback callback = new AssetTrackInfoCallback(this, trackItem);
						if (trackItem.isAsset()) {
							final AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try {
								String localUri = filePath;
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder "sounds" and URI "bell.mp3" give
								// "sounds/bell.mp3"; a null or empty folder leaves "bell.mp3".
								String assetPath = (folder == null || "".equals(folder)) ? localUri : folder + "/" + localUri;
								task.execute(getAssets().openFd(assetPath));
							}
							catch (IOException e) {
								// If the asset cannot be opened, the markers are cleared and the
								// fallback runnable shows the item's own title and description.
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;

								if (handler != null) {
									handler.post(new FallbackTrackInfoRunnable(this, trackItem));
								}
							}
						} else {
							final RemoteInfoTask task = new RemoteInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[] { filePath });
						}
					}
				} else if (handler != null) {
					// No item was recorded, so an error toast is posted and the progress dialog is
					// closed.
					handler.post(new ErrorToastRunnable(this));
				}
				break;
			case TRACK_INFO_DIALOG_ID:
				// Each section (artist, album, year, stream stats, description) shows its heading,
				// divider and text only when its field is non-empty; otherwise all three are GONE.
				// A missing title shows track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
					boolean gotArtist = (trackInfoArtist != null && trackInfoArtist.length() > 0);
					if (gotArtist) {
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
					boolean gotAlbum = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
					if (gotAlbum) {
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
					boolean gotYear = (trackInfoYear != null && trackInfoYear.length() > 0);
					if (gotYear) {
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
					boolean gotShoutcast = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
					if (gotShoutcast) {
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

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
					boolean gotDescription = (trackInfoDescription != null && trackInfoDescription.length() > 0);
					if (gotDescription) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after layout, when the description's
							// height is known. The saved offset is therefore applied only when a
							// description is shown.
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
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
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
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the repeat submenu entry that matches getRepeatMode; OFF and any unlisted mode
		// check repeat_mode_off.
		MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
				}
				MenuItem itemToCheck = subMenu.findItem(resId);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A granted storage permission sets the sound for the index in pendingRingtoneType; a
		// denial does nothing.
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending pair is cleared for every code, including codes passed on to the superclass.
		pendingPermissionRequest = PERMISSION_REQUEST_NONE;
		pendingRingtoneType = -1;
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
		// Marks this instance as retained so that onDestroy and onUserLeaveHint do not stop
		// playback.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written only while a lookup is pending; on restore, a missing key yields null.
		if (gettingTrackInfo != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfo);
		}
		outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);

		outState.putBoolean(STATE_TRACK_INFO_DIALOG, showingTrackInfo);

		// The scroll offset is read live only while dialog 2 is showing; otherwise the key is not
		// written and the offset restores as 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}

		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(STATE_START_PROGRESS, startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * A saved preference wins. loadRepeatMode returns OFF when nothing is stored, so the playlist
	 * and service fallbacks run only if prefs is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * A stored name that matches no enum constant makes valueOf throw IllegalArgumentException.
	 * loadShuffleMode behaves the same way.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Same precedence as getRepeatMode: saved preference first, then playlist, then service, then
	 * SEQUENTIAL.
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

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are re-read. An EXPANDED status triggers a new expansion and a
		// SAVED status a reload with a one-day max age; any other status does nothing.
		if (playlistExpandable) {
			AdManager.reset();

			PlaylistStatus status = Audio266263_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfFresh(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onStart() {
		super.onStart();

		Context context = this;
		playerMode = PodcastPreferences.getPlayerType(context);

		// Binds with a START intent for SoundboardService; playerConnection treats the service it
		// returns as an AudioService.
		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
			Intent playIntent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
			playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
			this.bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters and
		// nulls it, so start and stop stay paired.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
			filter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
			filter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
			filter.addAction("com.evretec.ringtones.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Audio266263.AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266263.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evretec.ringtones.Audio266263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evretec.ringtones.Audio266263.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evretec.ringtones.Audio266263.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evretec.ringtones.Audio266263.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Audio266263.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving.
		if (playlistExpandable && !Audio266263_PlaylistManager.isBusySaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// serviceStarting is reset only on this bound path, together with serviceBound.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing the cached views makes the setters look them up again after a restart.
		titleView = null;
		seekBar = null;
		hideRefreshMenu();
	}

	@Override
	protected void onUserLeaveHint() {
		// Stops playback when the user leaves the screen, unless the instance is being retained
		// for a configuration change.
		if ((audioService != null) && !retainingInstance) {
			if (audioService.isPlaying()) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio266263.this, audioService.getClass());
				this.startService(stopIntent);
			}
		}
	}

	private int toolbarColor;

	@Override
	protected void onToolbarSwatchReady(int defaultColor, int vibrantColor) {
		// A default color of -1 is ignored, and the previous toolbarColor is kept.
		if (defaultColor != -1) {
			toolbarColor = defaultColor;
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's static playlist, reapply the saved repeat and
	 * shuffle modes, sync the service and redraw; LOADED also saves the playlist back. NOT_LOADED
	 * falls back to expansion. EXPANDED and an ERROR_EXPANDING status stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evretec.ringtones.Audio266263.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// wasPlaying is computed before playlist is replaced, so it compares the service
				// with the old playlist. An idle service with a null playlist also counts.
				final boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio266263_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();

					// When the service held the old playlist or none, it now takes the new one
					// directly.
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.evretec.ringtones.Audio266263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Loading failed, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.evretec.ringtones.Audio266263.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio266263_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				hideRefreshMenu();
			} else if ("com.evretec.ringtones.Audio266263.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.evretec.ringtones.Audio266263.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws IllegalArgumentException if the status text is not a
				// PlaylistStatus name. Only ERROR_EXPANDING is acted on.
				String statusTxt = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
				if (statusTxt != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusTxt);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshMenu();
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
	 * Acts only while the service holds this screen's playlist. STATE_CHANGED redraws the rows,
	 * POSITION_CHANGED moves the seek bar and time label, and ERROR shows its message in the title
	 * view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				// ignore broadcasts intended for other playlists
				return;
			} else if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.evretec.ringtones.extra.STATE");
				intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
				// The position broadcast is ignored while no seek bar is attached; a missing extra
				// moves it to 0.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			} else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			} else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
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
			} else if ("com.evretec.ringtones.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Publishes a named playlist with no tracks as the manager's loaded playlist, carrying the
	 * source, the saved modes and this class's name. It then asks the manager to fill it from the
	 * resource arrays and save it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.evretec.ringtones.Audio266263.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266263_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio266263/playlist_63";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// The manager reads this static slot, so it must be set before startService.
		Audio266263_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266263_track_files);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266263_track_titles);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266263_track_descriptions);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266263_track_types);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266263_playlist.json");
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
		showRefreshMenu();
	}

	/**
	 * Creates the adapter on the first call; later calls swap its playlist. It then restores the
	 * saved scroll position and, if the service is connected, handles any pending autoplay.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266263));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			restoreScrollPosition();

			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
					// Autoplay starts only when the service is stopped, or paused on another
					// playlist, so an ongoing session is not cut off. autoPlayTrack is cleared
					// either way.
					if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (pendingAutoRefresh) {
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
						playTrack(0);
					}
				}
				pendingAutoRefresh = false;
			}
		}
	}

	/**
	 * With no saved value the list scrolls to position 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int restoredY = prefs.getInt(LISTVIEW_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(restoredY);
			}
		}
	}

	/**
	 * Saves the adapter position of the first fully visible row.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible; it is stored as 0.
			if (currentPosition == -1) {
				currentPosition = 0;
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LISTVIEW_INDEX, currentPosition);
					editor.commit();
				}
			}
		}
	}

	/**
	 * The manager takes the playlist from its static slot, not from the intent, so
	 * setLoadedPlaylist must come before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.evretec.ringtones.Audio266263.PlaylistManager.action.SAVE", null, this, Audio266263_PlaylistManager.class);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266263_playlist.json");
		Audio266263_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * True when the service holds the same logical playlist as this screen. It gates prev and next
	 * and every service broadcast.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Settings.System.canWrite exists only from API 23; earlier versions report true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if ((manager != null) && (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
			hasTelephony = false;
		}
		return hasTelephony;
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only media counts as not mounted.
	 */
	private static boolean isExternalStorageMounted() {
		String storageState = Environment.getExternalStorageState();
		boolean isMounted = Environment.MEDIA_MOUNTED.equals(storageState);
		return isMounted;
	}
}
