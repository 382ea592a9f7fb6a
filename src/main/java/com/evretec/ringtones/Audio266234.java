/*
 * Runs a soundboard screen: it lists a playlist of audio items in a RecyclerView, plays them
 * through a bound playback service, and offers a per-row context menu to set an item as ringtone,
 * notification or alarm sound, share it, show its track info or manage its cached download. The
 * playlist comes from one of two places. Either a playlist manager service loads or expands it and
 * reports back through local broadcasts handled by PlaylistManagerReceiver, or onCreate builds it
 * directly from resource arrays. The playlist, playbackService and cacheService fields are shared
 * by every path, and most actions check them for null because the binding and the playlist arrive
 * asynchronously. onStart binds the service and registers three local receivers, and onStop undoes
 * both, so broadcasts reach the screen only between those calls. Setting a sound walks a
 * write-settings, then storage permission chain whose pending choice lives in two fields until
 * setAsSound runs or the user declines.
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

public class Audio266234 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean firstRun = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

	/**
	 * Last text written to the track title view; saved in onSaveInstanceState and shown again by
	 * onCreate after recreation.
	 */
	private String statusText;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and nulled in onStop, so it is registered at most once per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Filled from the binder in serviceConnection.onServiceConnected and cleared in onDestroy;
	 * null until the first connection, so every use checks it first.
	 */
	private AudioService playbackService;

	/**
	 * Set only by cacheConnection; while it is null, download and delete requests are sent as
	 * start intents to AudioCacheService instead of direct calls.
	 */
	private AudioCacheService cacheService;

	private boolean cacheBound;
	/**
	 * Cancelled and dropped in onStop, so a pass started while visible does not keep running after
	 * the screen stops.
	 */
	private CacheSyncTask cacheTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The playlist shown in the list. It is built in onCreate or replaced by the manager
	 * broadcasts, and onServiceConnected may swap it for the service's own instance when both
	 * describe the same playlist.
	 */
	private Playlist playlist;
	private PlaylistLoader pendingLoad;

	private int toolbarColor;
	private boolean playlistExpandable;
	/**
	 * When true, the first track is started once both the playlist and the service are available;
	 * onCreate resets it to false.
	 */
	private boolean autoStartPending;
	private boolean retainingInstance;
	/**
	 * Remembers a refresh that was requested before the refresh menu item existed, so
	 * onCreateOptionsMenu can start the progress display later; saved across recreation.
	 */
	private boolean progressShowing;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist can be
	 * expanded by the manager service.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog (id 2) is meant to be visible; cleared by its OK button or
	 * by cancelling it.
	 */
	boolean showingTrackInfo;
	private MenuItem refreshMenuItem;

	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;

	/**
	 * Ringtone choice waiting on a permission step, as 1 ringtone, 2 notification or 3 alarm, and
	 * -1 when nothing is pending. The same number serves as the context menu group and the
	 * permission request code.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Playlist row that the pending choice applies to, or -1 when nothing is pending.
	 */
	private int pendingItemPosition = -1;

	private PlayerType streamMode = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Item whose track info is being fetched while the progress dialog (id 3) is up; parcelled in
	 * onSaveInstanceState so a recreated screen still knows it.
	 */
	AudioItem pendingItem;
	/**
	 * Background task fetching track info; cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * Volatile because it is written from the stream metadata error callback and read by
	 * isNewError; also saved across recreation.
	 */
	volatile String lastErrorHtml;

	// used for restoring dialog
	private View trackInfoView;
	/**
	 * These fields hold the text of the track info dialog; onPrepareDialog copies them into its
	 * views and onSaveInstanceState saves each of them.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * -1 means not yet resolved; onCreate fills it from the theme.
	 */
	int colorScheme = -1;

	/**
	 * Created with the activity, so posted runnables run on the thread that constructed it, where
	 * dialogs are shown and removed.
	 */
	private final Handler handler = new Handler();

	private int defaultToolbarColor = 0xDFffffff;
	private int defaultAccentColor = 0xDFffffff;

	/**
	 * serviceBound turns true in onServiceConnected; serviceStarting is set when a bind is
	 * requested and cleared in onStop, so onStart does not bind a second time while a connection
	 * is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	/**
	 * Switches for the context menu entries and the share action in the options menu.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = false;
	private boolean shareActionEnabled = false;

	/**
	 * Flipped on every run of blinkHelper to alternate the current time text between shown and
	 * hidden.
	 */
	private boolean textBlinkVisible = false;
	/**
	 * Rotation recorded in onCreate; onPause compares it to tell a rotation apart from a real
	 * pause.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, or -1; consumed once by refreshPlaylistView
	 * or onServiceConnected.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds the sharing text. Album, artist and year that are present go in brackets after the
	 * title, separated by commas, and a web link's uri is appended after a space. With no title
	 * the uri is used alone, and a null item gives an empty track part. The result always goes
	 * through the listening_to format string. Example: title Chime, no album, artist Duo, year Y
	 * gives "Chime (Duo, Y)".
	 */
	private String describeTrack(AudioItem item) {
		String trackTitle = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Brackets are added only when at least one of the three parts is non-empty, so a
				// bare title stays unchanged.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// The title is non-empty here, so the check only guards the separating space; only
				// web links get their uri appended.
				if (item.isWebLink()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				trackTitle = title;
			}
			else {
				// This branch covers a missing or empty title; the uri is shown alone and is never
				// appended twice.
				String location = item.uri;
				if (location != null && location.length() > 0) {
					trackTitle = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Reacts to playback service broadcasts, but only while the service holds this screen's
	 * playlist; broadcasts about another playlist are ignored completely.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Checked before the action is examined, so even error messages for another playlist
			// do not reach the status text.
			if (!isPlaylistPlaying()) {
				return;
			}
			// A state change redraws every row so the row of the current track shows its new
			// state.
			if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.evretec.ringtones.extra.STATE");
				intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
				// force a refresh of the currently playing track
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when absent, which resets the bar and the time
				// text to the start.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// no further action needed
			}
			else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
				// Only a non-null message replaces the status text; an error broadcast without one
				// leaves it unchanged.
				String message = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * Receives the result broadcasts of SetRingtoneService; neither outcome changes the screen.
	 */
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Makes index the playlist's current position, then asks the service to play it. The play
	 * request goes through startService with the track index, so the service keeps running on its
	 * own. The index is stored even when no adapter item exists at it or the service is not bound
	 * yet, in which case nothing starts playing.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
		if (item != null) {
			if (playbackService != null) {
				// The service gets this playlist before the play intent, so the index in the
				// intent refers to these rows.
				playbackService.setPlaylist(playlist);
				playbackService.playerType = 1;
				playbackService.setAutoPlay(false);
				Intent intent = new Intent(playbackService.getPlayAction(), null,
						Audio266234.this, playbackService.getClass());
				intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
				startService(intent);
				// Dropping the cached view makes setStatusText look up the title view again on its
				// next call.
				titleView = null;
				// Binds when no connection is recorded, so the later onServiceConnected handles
				// autoplay and playlist hand-over.
				if (!serviceBound) {
					serviceStarting = true;
					bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * ringtoneType here is a RingtoneManager type, not the 1 to 3 menu code. Each failing check
	 * shows a long toast: no mounted storage, no playlist, no item at position, a live stream, or
	 * a ringtone on a device without telephony. Otherwise SetRingtoneService is started with the
	 * item, the playlist folder and the type, and its outcome comes back as a SetRingtoneReceiver
	 * broadcast.
	 */
	private void setAsSound(int position, int ringtoneType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (audioItem != null) {
					// Live streams have no file to copy, so they are refused for every sound type.
					if (audioItem.source.isLive()) {
						String soundType = getSoundTypeName(ringtoneType);
						Toast.makeText(Audio266234.this,
								getString(R.string.unable_to_set_live_stream, soundType),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio266234.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else {
						// The folder travels with the item because asset paths are relative to the
						// playlist folder, as in the asset lookup in onPrepareDialog.
						Intent intent = new Intent(Audio266234.this, SetRingtoneService.class);
						intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(Audio266234.this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio266234.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String soundType = getSoundTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundType),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException, and callers pass only those three constants.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Lower-cases the activity type with the default locale and appends "_event".
	 */
	private static String getEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Each entry stores the action in its group id (1 ringtone, 2 notification, 3 alarm, 4 share)
	 * and the row position in its item id; onContextItemSelected decodes both. A null playlist or
	 * an invalid position leaves the menu empty.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu theMenu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					theMenu.setHeaderTitle(item.title);
				}
				else {
					theMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry needs both the switch and a telephony radio, matching the
				// check in setAsSound.
				if (ringtoneMenuEnabled && hasTelephony()) {
					theMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled) {
					theMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					theMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					theMenu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio266234_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Delegates to the shared checker with the fixed key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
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
	 * Stores type and position first, because the dialog listeners and onRequestPermissionsResult
	 * run later and read only the fields. Without storage permission it either explains first or
	 * asks directly, using the 1 to 3 code as request code. With permission already granted it
	 * maps the code to a RingtoneManager type, calls setAsSound at once and clears the pending
	 * fields; codes outside 1 to 3 do nothing.
	 */
	private void requestRingtonePermission(int ringtoneType, int position) {
		pendingPermissionType = ringtoneType;
		pendingItemPosition = position;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog appears only when the system reports that the user has refused
			// before; its OK button then asks for the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the field rather than the parameter because this listener
								// runs after the method returned; the field still holds the code
								// stored above.
								ActivityCompat.requestPermissions(Audio266234.this,
										new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel and any other button drop the pending choice, so a later
								// result cannot act on it.
								pendingPermissionType = -1;
								pendingItemPosition = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingItemPosition = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, clickListener, cancelListener);
			}
			else {
				// The request code is the 1 to 3 type, which onRequestPermissionsResult switches
				// on.
				ActivityCompat.requestPermissions(this,
						new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		}
		else {
			switch (ringtoneType) {
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared only after setAsSound, which reads the position from its argument rather
			// than from these fields.
			pendingPermissionType = -1;
			pendingItemPosition = -1;
		}
	}

	/**
	 * Request codes 1 to 3 are the types passed by requestRingtonePermission. An empty
	 * grantResults, as when the request is interrupted, counts as refused. The pending fields are
	 * cleared on every path, including codes handed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// The position comes from the field stored before the request, since the system
				// callback carries only the request code.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionType = -1;
		pendingItemPosition = -1;
	}

	/**
	 * From API 23 the app must be allowed to write system settings before a ringtone can be set;
	 * earlier versions grant this with the install.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * Stores the pending choice and explains why write-settings access is needed. OK opens the
	 * system screen for this package with request code 50, and onActivityResult picks the chain up
	 * from there; cancel clears the choice.
	 */
	private void requestSettingsPermission(final int ringtoneType, final int position) {
		pendingPermissionType = ringtoneType;
		pendingItemPosition = position;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.evretec.ringtones"));
						// Request code 50 is the one onActivityResult checks for.
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingItemPosition = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingItemPosition = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, clickListener, cancelListener);
	}

	/**
	 * The write-settings screen returns no reliable result code, so the permission is checked
	 * again here. When granted, the stored choice moves on to the storage permission step; when
	 * not, it is dropped. Every result is also passed to the base class.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// result of the write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Both fields must still be set; a dialog cancel in between leaves nothing to
				// resume.
				if (pendingPermissionType != -1 && pendingItemPosition != -1) {
					requestRingtonePermission(pendingPermissionType, pendingItemPosition);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingItemPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The item id is the row position and the group id is the action, as set when the menu was
	 * built. An id of -1 and unknown groups go to the base class. Every recognised group returns
	 * true even when a null playlist or service meant nothing was done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		final int id = item.getItemId();
		if (id != -1) {
			Intent intent = null;
			int group = item.getGroupId();
			switch (group) {
				// Groups 1 to 3 share one path: write-settings access first if missing, then the
				// storage permission step that ends in setAsSound.
				case 1:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(1, id);
						}
						else {
							requestSettingsPermission(1, id);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, id);
						}
						else {
							requestSettingsPermission(2, id);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, id);
						}
						else {
							requestSettingsPermission(3, id);
						}
					}
					break;
				// Shares a text description of the chosen row; failures show a toast and start no
				// intent.
				case 4:
					if (shareMenuEnabled) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								String text = describeTrack(audioItem);
								if (text.length() == 0) {
									String colorName = ThemeHelper.getAppName(this, colorScheme);
									text = getString(R.string.listening_to, colorName);
								}
								// A plain-text ACTION_SEND intent lets the system offer every app
								// that accepts shared text.
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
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
				// The progress dialog is shown first; onPrepareDialog for id 3 starts the fetch
				// for pendingItem.
				case 6:
					// get track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Download and then play: only cacheable items that are not live streams qualify.
				case 11:
					// download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
							// Two separate request codes keep the play PendingIntent and the
							// playlist-load PendingIntent distinct from any earlier PendingIntents
							// built from equal intents.
							int autoplayRequestCode = RequestCodes.next();
							Playlist playlist = this.playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this,
									AudioService.class);
							playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", id);
							playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
							if (playlist != null) {
								playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", playlist.playlistId);
							}
							playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
									Audio266234_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
							}
							// The play intent carries a PendingIntent that reloads the playlist
							// file through the manager service, along with the playlist id,
							// manager prefix and title.
							Intent playlistManagerIntent = Audio266234_PlaylistManager.createLoadIntent(this,
									"Audio266234_playlist.json");
							playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(),
											playlistManagerIntent, 0));
							// The finished play PendingIntent goes to the cache service as the
							// autoplay action; if it cannot be created, a toast reports that the
							// audio service could not start.
							PendingIntent autoplayIntent = PendingIntent.getService(this,
									autoplayRequestCode, playIntent, 0);
							if (autoplayIntent != null) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true, autoplayIntent);
								}
								else {
									// not bound, but still need to try
									Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									// Without a bound cache service the same request is sent as a
									// DOWNLOAD start intent with the autoplay flag and
									// PendingIntent as extras.
									downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Plain download without autoplay, again only for cacheable non-live items, either
				// by direct call or by start intent.
				case 12:
					// download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
							// When the cache service is not bound, the request is sent as a start
							// intent with AUTOPLAY false.
							if (cacheService == null) {
								intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
								startService(intent);
							}
							else {
								cacheService.downloadFile(audioItem.uri);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; there is no start-intent fallback for
				// it.
				case 13:
					// cancel download
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Both play groups take the same path as a row tap.
				case 14:
				case 15:
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop (group 17) act only when the service holds this playlist and the
				// row is playable; otherwise the selection is swallowed without effect.
				case 16:
					// pause
					if (playbackService != null && playlist != null
							&& playlist.isSameAs(playbackService.getPlaylist()) && playlist.isPlayable(id)) {
						playbackService.playerType = 1;
						playbackService.setAutoPlay(false);
						intent = new Intent(playbackService.getPauseAction(), null,
								this, playbackService.getClass());
						startService(intent);
					}
					break;
				case 17:
					// stop
					if (playbackService != null && playlist != null
							&& playlist.isSameAs(playbackService.getPlaylist()) && playlist.isPlayable(id)) {
						playbackService.playerType = 1;
						playbackService.setAutoPlay(false);
						intent = new Intent(playbackService.getStopAction(), null,
								this, playbackService.getClass());
						startService(intent);
					}
					break;
				// Resets playback when the row belongs to the playlist the service holds, and
				// zeroes the cached item size for the row's uri when a cache service is bound. The
				// rows are redrawn only when one of those actually happened.
				case 18:
					if (playbackService != null && playlist != null) {
						boolean needRefresh = false;
						// isPlayable(id) is the row test here, as in the pause and stop groups.
						boolean isCurrentTrack = playlist.isSameAs(playbackService.getPlaylist()) && playlist.isPlayable(id);
						if (isCurrentTrack) {
							playbackService.playerType = 1;
							playbackService.setAutoPlay(false);
							playbackService.reset();
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getUri(id), 0);
							}
							needRefresh = true;
						}
						else if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(id), 0);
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
				// Deletes the cached copy by direct call when bound, otherwise by a DELETE start
				// intent carrying the uri.
				case 19:
					// delete cached file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							if (cacheService == null) {
								intent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
							else {
								cacheService.deleteCachedFile(audioItem.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			result = true;
		}
		else {
			return super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards, which keeps
	 * the RecyclerView's adapter instance stable. It then restores the saved scroll position and,
	 * once both playlist and service exist, consumes any pending autoplay request.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The adapter gets this activity as click and context-menu listener and the row layout of
		// this soundboard.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio266234);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Runs on every refresh, so each new playlist snaps back to the saved position.
		restoreListPosition();

		if (playlist != null && playbackService != null) {
			// Playback starts only while the service is stopped, or is paused on some other
			// playlist. In every case the pending request is cleared, even when nothing was
			// started.
			if (autoPlayTrack >= 0) {
				// Compares with the playlist the service holds, so a service paused on this same
				// playlist keeps its paused track.
				boolean samePlaylist = playlist.isSameAs(playbackService.getPlaylist());
				if (playbackService.isStopped() ||
						(playbackService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoStartPending = false;
			}
			else if (autoStartPending) {
				// Track 0 starts only when the service is streaming or is paused on another
				// playlist.
				boolean samePlaylist = playlist.isSameAs(playbackService.getPlaylist());
				if (playbackService.isStreaming() ||
						(playbackService.isPaused() && !samePlaylist)) {
					playTrack(0); // play first track
				}
				autoStartPending = false;
			}
		}
	}

	/**
	 * Reads the row saved by saveListPosition from this activity's own preferences; 0 when nothing
	 * was saved.
	 */
	private void restoreListPosition() {
		// restore saved list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

	}

	/**
	 * Saves the first fully visible row, so a partly scrolled-off top row is not restored.
	 * NO_POSITION, for an empty or unlaid list, becomes 0, and nothing is saved while the layout
	 * manager is null.
	 */
	private void saveListPosition() {
		// save current list position
		int index = 0;
		if (layoutManager != null) {
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = Audio266234.this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					// commit writes synchronously, so the position is stored before the screen
					// goes away.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file. The outcome arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMS) {
		Intent intent = new Intent("com.evretec.ringtones.Audio266234.PlaylistManager.action.LOAD", null,
				Audio266234.this, Audio266234_PlaylistManager.class);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266234_playlist.json");
		// onCreate passes one day here, or 0 while track info is being restored; onRestart passes
		// one day.
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
		startService(intent);
	}

	/**
	 * True for any non-null value that differs from lastErrorHtml. Example: lastErrorHtml null and
	 * value "a" gives true, and a null value always gives false.
	 */
	private boolean isNewError(String html) {
		boolean result = (html != null && !html.equals(lastErrorHtml));
		return result;
	}

	/**
	 * False unless the cache service is bound and the name is non-empty; otherwise checks that the
	 * path the cache service maps the name to exists on disk.
	 */
	private boolean fileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Fills the dialog fields for a live stream. Real metadata (non-null and not the
	 * TrackInfo2.empty() instance, compared by reference) adds the song title under the item title
	 * and a block of status lines. Artist, album and year are always cleared; the description
	 * comes from the item.
	 */
	private void applyStreamInfo(AudioItem item, TrackInfo2 trackInfo) {
		String shoutcast;
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			String separator = System.getProperty("line.separator");
			// Example: item title Radio and song title Tune give "Radio", a blank line, then
			// "Tune"; an empty song title leaves just "Radio".
			trackInfoTitle = trackInfo.getSongTitle().length() > 0
					? item.title + separator + separator + trackInfo.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(trackInfo.currentListeners),
							Integer.valueOf(trackInfo.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(trackInfo.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(trackInfo.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
					.toString();
		}
		else {
			// Without metadata only the item title is shown and the status block stays empty,
			// which hides its section in onPrepareDialog.
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state at once, then posts the dialog switch to the handler so it runs after
	 * the current callback returns, on the handler's thread.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		trackInfoLoader = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed rather than dismissed, so the next
					// showDialog(3) builds a new one.
					removeDialog(3);
					applyStreamInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewError(item.uri);
				}
			});
		}
	}

	/**
	 * Hands newPlaylist to the bound service. If the service already holds another playlist for
	 * which both matches and isSameAs fail, the service is left untouched. When the service's
	 * playlist is the same one, the service's current track is carried into newPlaylist, which
	 * also takes the service's playback state.
	 */
	private void syncWithService(Playlist newPlaylist) {
		if (playbackService != null && newPlaylist != null) {
			Playlist servicePlaylist = playbackService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's playlist matches the current field, index mapping is skipped
				// and only the playback state is copied.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is trusted only when the item at that index in the new
					// playlist is the service's current item. Otherwise the item is searched for
					// by equality and then by uri, and a null current item gives -1.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index),
							playbackService.getCurrentItem())) {
						AudioItem currentItem = playbackService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 or one past the new playlist's end leaves its current
					// position unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = playbackService.getPlaybackState();
			}
			// Reached for a null service playlist as well, so an idle service always receives the
			// new playlist.
			playbackService.setPlaylist(newPlaylist);
			playbackService.playerType = 1;
		}
	}

	/**
	 * Dialog 2 shows the track info and dialog 3 is the progress spinner shown while it is
	 * fetched; any other id goes to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		final DialogInterface.OnCancelListener listener;
		final AndromoActivity andromoActivity = this;
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(andromoActivity);
				// The inflated view is kept in a field because onPrepareDialog and
				// onSaveInstanceState read its children later.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(andromoActivity)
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
						.create()
				;
				break;
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(andromoActivity.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running fetch and removes the dialog, so a later
				// showDialog(3) creates and prepares a fresh one. Without a running task nothing
				// is removed.
				listener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingItem = null;
							removeDialog(3);
						}

					}
				};
				progressDialog.setOnCancelListener(listener);
				result = progressDialog;
				break;
			}
			default: {
				result = super.onCreateDialog(id);
				break;
			}
		}
		return result;
	}

	/**
	 * Runs before each showing. For id 2 it copies the stored fields into the views, and for id 3
	 * it starts the fetch whose callback later swaps to dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Fields are applied only while showingTrackInfo is set; otherwise the views keep
				// their previous content.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title = getString(R.string.track_has_no_title);
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						}
						textView.setText(title);
					}
					// Each section has a heading, a divider line and a text view, hidden together
					// when its value is empty so no blank section remains.
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					// The description is the last section, and the saved scroll offset is applied
					// only when it is shown.
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, when the
								// description text has its height; scrolling before that would be
								// clamped.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: {
				// A null pendingItem means there is nothing to fetch, handled by the last branch
				// below.
				if (pendingItem != null) {
					if (pendingItem.source.isLive()) {
						// A new metadata query is made only when the uri differs from the last
						// recorded error string; otherwise the dialog opens at once without stream
						// metadata.
						if (isNewError(pendingItem.uri)) {
							final AudioItem queryItem = pendingItem;
							pendingItem = queryItem;

							// check whether we can get live stream metadata
							StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback() {
								@Override
								public void onMetadata(TrackInfo2 trackInfo) {
									showTrackInfo(queryItem, trackInfo);
								}

								@Override
								public void onError(String error, int errorCode) {
									// Only error codes -3 and -1 record the error string; other
									// errors leave it unchanged and the progress dialog stays
									// until cancelled.
									switch (errorCode) {
										case -3:
										case -1:
											lastErrorHtml = error;
											break;
									}
								}
							};
							// The task is stored before it starts, so cancelling the progress
							// dialog can stop it.
							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoLoader = task;
							task.execute(new String[] {queryItem.uri});
						}
						else {
							showTrackInfo(pendingItem, TrackInfo2.empty());
						}
					}
					else {
						final AudioItem queryItem = pendingItem;
						pendingItem = queryItem;
						// check whether we can get metadata from the file
						TrackInfoCallback callback = new TrackInfoCallback() {
							// Called with the file's tags, or null when none were read; null
							// leaves artist, album and year empty. The callback replaces the
							// progress dialog with the info dialog.
							@Override
							public void onTrackInfo(TrackInfo trackInfo) {
								removeDialog(3);
								pendingItem = null;
								trackInfoTitle = queryItem.title;
								if (trackInfo != null) {
									trackInfoArtist = trackInfo.artist;
									trackInfoAlbum = trackInfo.album;
									trackInfoYear = trackInfo.year;
								}
								else {
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
								}
								trackInfoShoutcast = "";
								trackInfoDescription = queryItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								trackInfoLoader = null;

								showDialog(2);
							}
						};

						// Assets are read from the app's packaged files through a descriptor; any
						// other non-live item is queried by its uri.
						if (queryItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoLoader = task;

							try {
								String path = queryItem.uri;
								// Asset paths are relative to the playlist folder when it is set.
								// Example: folder sounds and uri bell.mp3 give sounds/bell.mp3.
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								AssetFileDescriptor descriptor = getAssets().openFd(path);
								task.execute(new AssetFileDescriptor[] {descriptor});
							}
							catch (IOException e) {
								// When the asset cannot be opened, the dialog still appears with
								// title and description only, posted like the normal path.
								e.printStackTrace();
								trackInfoLoader = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											trackInfoLoader = null;
											pendingItem = null;
											trackInfoTitle = queryItem.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = queryItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						}
						else {
							// Other items are queried remotely by uri through the same callback.
							RemoteInfoTask task = new RemoteInfoTask(callback);
							trackInfoLoader = task;
							task.execute(new String[] {queryItem.uri});
						}
					}
				}
				else {
					// Without an item the spinner is removed again on the next handler turn and a
					// toast says the info could not be read.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								Toast.makeText(Audio266234.this,
										R.string.unable_to_get_track_info,
										Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Reports false only for PHONE_TYPE_NONE. Every other phone type, and a missing
	 * TelephonyManager, count as having telephony.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager manager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			int type = manager.getPhoneType();
			switch (type) {
				case TelephonyManager.PHONE_TYPE_NONE:
					result = false;
					break;
				case TelephonyManager.PHONE_TYPE_GSM:
				case TelephonyManager.PHONE_TYPE_CDMA:
				case TelephonyManager.PHONE_TYPE_SIP:
				default:
					result = true;
					break;
			}
		}
		return result;
	}

	/**
	 * Negative positions such as RecyclerView.NO_POSITION are ignored, so a tap on a row being
	 * removed plays nothing.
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

	/**
	 * Loads the content ad into its layout again once the delayed ad load fires.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(Audio266234.this, contentAdLayout);
	}

	/**
	 * With the refresh item present, expanding its action view shows the progress. Without it, the
	 * request is remembered in progressShowing and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressShowing = false;
		}
		else {
			progressShowing = true;
		}
	}

	/**
	 * Always clears the remembered request, even when no menu item exists yet.
	 */
	private void stopRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressShowing = false;
	}

	/**
	 * The intent names only the file; the playlist itself is handed to the manager through its
	 * static current playlist before the start request.
	 */
	private void savePlaylistFile() {
		Intent saveRequestIntent = new Intent("com.evretec.ringtones.Audio266234.PlaylistManager.action.SAVE", null,
				Audio266234.this, Audio266234_PlaylistManager.class);
		saveRequestIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",
				"Audio266234_playlist.json");
		// Must come before startService so the manager finds this playlist when it handles the
		// SAVE request.
		Audio266234_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveRequestIntent);
	}

	/**
	 * Builds an empty playlist carrying only id, source, shuffle and repeat modes and class name,
	 * publishes it as the manager's current playlist, and asks the manager to fill it from the
	 * four resource arrays and save the result. The refresh progress runs until PLAYLIST_EXPANDED
	 * or an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist() {
		Intent expandRequestIntent = new Intent("com.evretec.ringtones.Audio266234.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio266234_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio266234/playlist_34";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Playlist runningPlaylist = expander.build();
		// Published before the start request so the manager expands this shell rather than an
		// older playlist.
		Audio266234_PlaylistManager.setCurrentPlaylist(runningPlaylist);
		int filesResId = R.array.Audio266234_track_files;
		expandRequestIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", filesResId);
		int titlesResId = R.array.Audio266234_track_titles;
		expandRequestIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
		int descriptionsResId = R.array.Audio266234_track_descriptions;
		expandRequestIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				descriptionsResId);
		int trackTypesResId = R.array.Audio266234_track_types;
		expandRequestIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				trackTypesResId);
		expandRequestIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",
				"Audio266234_playlist.json");
		expandRequestIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandRequestIntent);
		// Started after the request, so a refresh item present now shows progress until the
		// expansion broadcast arrives.
		startRefreshing();
	}

	/**
	 * Tries the stored preference, then the playlist, then the service, then SEQUENTIAL.
	 * loadShuffleMode already defaults a missing key, so the fallbacks run only when no
	 * preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (null == shuffleMode) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (playbackService != null) {
				shuffleMode = playbackService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same order as getShuffleMode, ending in OFF; the stored preference normally wins because a
	 * missing key already reads as OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (null == repeatMode) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (playbackService != null) {
				repeatMode = playbackService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Applies the mode to the service and the playlist, stores it under REPEAT_MODE in the shared
	 * SoundBoardActivity preferences, and shows message in one reused Toast. Reusing it replaces
	 * the text of a showing toast instead of queueing another. A null or empty message, as from
	 * the options menu, shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (playbackService != null) {
			playbackService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		// These preferences are shared by name rather than tied to this activity, so every screen
		// reading this file sees the same mode.
		SharedPreferences sharedPreferences =
				getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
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
	 * Counterpart of setRepeatMode for shuffle, stored under SHUFFLE_MODE and shown through the
	 * same Toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playbackService != null) {
			playbackService.setShuffleMode(shuffleMode);
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		SharedPreferences sharedPreferences =
				getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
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
	 * A missing key yields OFF; a stored name that is no RepeatMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences =
				getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			String modeName = sharedPreferences.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		return repeatMode;
	}

	/**
	 * A missing key yields SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sharedPreferences =
				getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			String modeName = sharedPreferences.getString("SHUFFLE_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException when the stored name is no ShuffleMode
			// constant.
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return shuffleMode;
	}

	/**
	 * Both buttons use the same click listener, which tells them apart by the which argument; back
	 * or outside taps go to cancelListener.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Tests only that the service holds this playlist, not that anything is playing; a paused or
	 * stopped service on it still counts.
	 */
	private boolean isPlaylistPlaying() {
		return ((playbackService != null) && (playlist != null) &&
				playlist.isSameAs(playbackService.getPlaylist()));
	}

	/**
	 * Only MEDIA_MOUNTED passes, so read-only mounted storage counts as unavailable.
	 */
	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state));
	}

	/**
	 * Reconciles the cache state of each playlist item with the files on disk and with playback,
	 * and returns whether anything changed. onPostExecute then redraws the rows when it did. The
	 * loops stop early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Read in doInBackground without a null check, so it must be set before execute.
		 */
		Audio266234 activity;

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Both branches unpin items whose file is missing or whose cache is disabled, and pin
		 * downloaded items whose file exists, otherwise resetting them to NONE. With a playback
		 * service, queued items are also downloaded when auto-download is on, and the play state
		 * of every row is adjusted.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean usingCache = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.playbackService != null) {
					boolean isPlaylistCurrent = activity.playlist.isSameAs(activity.playbackService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is compared instead, so
					// isCurrent is decided against that value rather than a real track.
					AudioItem currentItem = isPlaylistCurrent ? activity.playbackService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String location = audioItem.uri;
							boolean isCurrent = audioItem.isSameTrack(currentItem);
							if (activity.cacheService.hasItem(location)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(location);
								// A pinned entry stays pinned only while caching is enabled and
								// its file exists.
								if (cacheItem.pinned) {
									if (!(usingCache && activity.fileExists(cacheItem.fileName))) {
										activity.cacheService.setItemPinned(location, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded entry with its file present becomes pinned;
									// without it the entry falls back to NONE so it can be fetched
									// again.
									if (usingCache && activity.fileExists(cacheItem.fileName)) {
										activity.cacheService.setItemPinned(location, true);
									}
									else {
										activity.cacheService.setItemStatus(location, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// status is read from the entry fetched before the updates above.
								if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isCacheable() && !audioItem.source.isLive()) {
										activity.cacheService.downloadFile(audioItem.uri);
									}
								}
								else if (status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING) {
									// Rows still marked playing or streaming that are no longer
									// the service's current track are marked stopped.
									if (!isPlaylistCurrent || !isCurrent) {
										activity.cacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The current row takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (isPlaylistCurrent && isCurrent) {
								if (activity.playbackService.isPlaying()) {
									if (activity.playbackService.isStreaming()) {
										activity.cacheService.setItemStatus(location, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.cacheService.setItemStatus(location, CacheItem.CacheState.PLAYING);
									}
									result = true;
								}
								else if (activity.playbackService.isPaused()) {
									activity.cacheService.setItemStatus(location, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else {
					// no playback service
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String location = audioItem.uri;
							if (activity.cacheService.hasItem(location)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(location);
								if (cacheItem.pinned) {
									if (!(usingCache && activity.fileExists(cacheItem.fileName))) {
										activity.cacheService.setItemPinned(location, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (usingCache && activity.fileExists(cacheItem.fileName)) {
										activity.cacheService.setItemPinned(location, true);
									}
									else {
										activity.cacheService.setItemStatus(location, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			return result;
		}

		@Override
		protected final void onPostExecute(Object obj) {
			// doInBackground always returns a boolean, so the unboxing below always has a value; a
			// cancelled task changes no rows.
			Boolean modified = (Boolean)obj;
			if (!isCancelled()) {
				if (modified && (activity.recyclerView != null)) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Applies the playlist manager's results. A loaded or expanded playlist replaces the field,
	 * gets the stored repeat and shuffle modes, is synced with the service and redrawn, and a
	 * loaded one is saved back. A missing playlist file starts an expansion, and an
	 * ERROR_EXPANDING status stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean matchingPlaylist = false;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist runningPlaylist;
			String action = intent.getAction();
			if ("com.evretec.ringtones.Audio266234.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service against the
				// old playlist: true when the service has none or holds the same one.
				if (playbackService != null
						&& (playbackService.getPlaylist() == null || playbackService.getPlaylist().isSameAs(playlist))) {
					matchingPlaylist = true;
				}
				// Read before the field is replaced, so the fallbacks still see the old playlist.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				runningPlaylist = Audio266234_PlaylistManager.getCurrentPlaylist();
				if (runningPlaylist != null) {
					playlist = runningPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing carries the service's current track into the new playlist before the
					// view is refreshed, so the right row is marked.
					syncWithService(playlist);
					// refreshPlaylistView may also start pending autoplay now that a playlist
					// exists.
					refreshPlaylistView();
					// The loaded playlist is saved back through the manager, which resets the
					// file's stored state.
					savePlaylistFile();
					// Repeats the hand-over for a service that held the old playlist;
					// syncWithService already gave it the new one in most cases.
					if (matchingPlaylist) {
						playbackService.setPlaylist(playlist);
						playbackService.playerType = 1;
					}
				}
			}
			else if ("com.evretec.ringtones.Audio266234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing could be loaded, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.evretec.ringtones.Audio266234.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (playbackService != null
						&& (playbackService.getPlaylist() == null || playbackService.getPlaylist().isSameAs(playlist))) {
					matchingPlaylist = true;
				}
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				runningPlaylist = Audio266234_PlaylistManager.getCurrentPlaylist();
				if (runningPlaylist != null) {
					playlist = runningPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshPlaylistView();
					if (matchingPlaylist) {
						playbackService.setPlaylist(playlist);
						playbackService.playerType = 1;
					}
				}
				// Progress stops after every expansion broadcast, even when the manager had no
				// playlist to offer.
				stopRefreshing();
			}
			else if ("com.evretec.ringtones.Audio266234.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.evretec.ringtones.Audio266234.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
				if (status != null) {
					// An unknown status name makes valueOf throw IllegalArgumentException inside
					// the receiver.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Checks the repeat submenu entry matching the current mode; OFF and any other value check the
	 * off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu theMenu) {
		MenuItem rootItem;
		SubMenu optionsMenu;
		MenuItem contentItem;
		rootItem = theMenu.findItem(R.id.repeat_mode);
		if (rootItem != null) {
			optionsMenu = rootItem.getSubMenu();
			if (optionsMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				contentItem = optionsMenu.findItem(menuItemId);
				if (contentItem != null) {
					contentItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(theMenu);
	}

	/**
	 * The share item becomes an always-visible action with its icon only when shareActionEnabled
	 * is set; otherwise it is removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				final MenuItem item = shareMenuItem;
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. A refresh requested before the
		// menu existed is started once the item is found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressShowing) {
				startRefreshing();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Repeat and shuffle choices are consumed only while a playlist exists; the other handled
	 * items are always consumed, stop included when the service is not bound.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean consumed = false;
		switch (menuItem.getItemId()) {
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			}
			case R.id.shuffle_mode_on: {
				if (playlist != null) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
					consumed = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				if (playlist != null) {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
					consumed = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			}
			// Prefers the service's now-playing text, skipping the default no-track text, plus a
			// web link's uri. Without an active service it describes the playlist's current item.
			// An empty text falls back to "listening to" with the app name.
			case R.id.share: {
				String text = "";
				if (playbackService != null && playbackService.isActive()) {
					String title = playbackService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						String defaultTitle = getString(R.string.no_track);
						// The default title means nothing is playing, so it is not shared.
						if (!title.equals(defaultTitle)) {
							text = getString(R.string.listening_to, title);
						}
					}
					AudioItem audioItem = playbackService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isWebLink()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += audioItem.uri;
						}
					}
				}
				else {
					// -1 means the playlist has no current item, leaving the text empty for the
					// fallback below.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						text = describeTrack(audioItem);
					}
				}
				if (text.length() == 0) {
					String colorName = ThemeHelper.getAppName(this, colorScheme);
					text = getString(R.string.listening_to, colorName);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				consumed = true;
				break;
			}
			case R.id.stop: {
				if (playbackService != null) {
					Intent intent = new Intent(playbackService.getStopAction(), null,
							Audio266234.this, playbackService.getClass());
					startService(intent);
				}
				consumed = true;
				break;
			}
			default:
				break;
		}
		if (consumed) {
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Handles the player buttons. Play, pause and stop talk to the service. Previous and next go
	 * to the service only when it holds this playlist, otherwise they move the playlist's own
	 * cursor. The shuffle and repeat indicators cycle their modes with a confirmation toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (playbackService != null) {
					playbackService.setPlaylist(playlist);
					playbackService.playerType = 1;
					Intent intent = new Intent(playbackService.getPlayAction(), null,
							Audio266234.this, playbackService.getClass());
					// 0 when there is no playlist; otherwise the current index is sent as is,
					// including -1.
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (playbackService != null) {
					Intent intent = new Intent(playbackService.getPauseAction(), null,
							Audio266234.this, playbackService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (playbackService != null) {
					Intent intent = new Intent(playbackService.getStopAction(), null,
							Audio266234.this, playbackService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				// With another playlist playing, the buttons only move this list's selection and
				// redraw the rows, leaving playback alone.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(playbackService.getRewindAction(), null,
							Audio266234.this, playbackService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Audio266234.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(playbackService.getSkipAction(), null,
							Audio266234.this, playbackService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Audio266234.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// A two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
				// SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
	 * Builds the list views, restores dialog and refresh state, and reads the autoplay extra. It
	 * then gets a playlist: from the manager service for expandable playlists, or built from
	 * resource arrays right away. When the manager is already busy, no new request is made and the
	 * receivers registered in onStart receive its result.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio266234_activity_title);

		// setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
		// which saves layout passes.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once; a value already set is kept.
		if (colorScheme == -1) {
			colorScheme = ThemeHelper.getThemeColor(this);
		}

		boolean restoringTrackInfo;
		// Reads the keys written in onSaveInstanceState; the LastBad7Html key holds lastErrorHtml.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was still running also counts as restoring track info, which forces a
			// fresh playlist load below.
			if (pendingItem != null) {
				restoringTrackInfo = true;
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
			progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so a rotation does not play the track
		// again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Reset here; the shown code sets it to nothing else.
		autoStartPending = false;

		// A load or expansion already running in the manager is not requested twice.
		if (!Audio266234_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio266234_track_types, R.array.Audio266234_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMS = DateUtils.DAY_IN_MILLIS;
				// With a track info dialog being restored, a max age of 0 asks for the file to be
				// read again; otherwise a file up to one day old (86,400,000 ms) is accepted.
				if (showingTrackInfo || restoringTrackInfo) {
					maxAgeMS = 0;
				}
				loadPlaylist(maxAgeMS);
			}
			else {
				// Non-expandable playlists are built synchronously from the four resource arrays
				// and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio266234/playlist_34";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio266234_track_files,
						R.array.Audio266234_track_titles, R.array.Audio266234_track_descriptions,
						R.array.Audio266234_track_types);
				resourceExpander.source = Playlist.PlaylistSource.MANUAL;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		else {
			// On a fresh start the flags are computed again; after recreation they come from the
			// saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio266234_track_types, R.array.Audio266234_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A running expansion gets its progress display back; its end arrives as a broadcast.
			if (Audio266234_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(Audio266234.this, contentAdLayout);

		// The rotation here is the baseline that onPause uses to recognise a rotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Binds the soundboard service and registers the three local receivers. Each step is guarded
	 * so a repeated onStart does not bind or register twice. LocalBroadcastManager delivers only
	 * broadcasts sent inside this app's process.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Player type preference read on every start, so a changed setting applies when the screen
		// returns.
		streamMode = PodcastPreferences.getPlayerType(this);

		// The bind intent names SoundboardService with player type 1; serviceConnection reads the
		// binder's service reference as AudioService.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null,
					this, SoundboardService.class);
			intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
			filter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
			filter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
			filter.addAction("com.evretec.ringtones.broadcast.ERROR");
			// The default category matches the broadcasts sent by the services.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.evretec.ringtones.Audio266234.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evretec.ringtones.Audio266234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evretec.ringtones.Audio266234.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evretec.ringtones.Audio266234.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evretec.ringtones.Audio266234.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Remembers the text for instance state and looks the view up only when no cached reference
	 * exists.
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
	 * Caches the time view after its first lookup; it stays null while the layout lacks it.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Stops playback unless the instance is being retained for a configuration change, cancels a
	 * running track info fetch and drops the service reference. super.onDestroy runs last.
	 */
	@Override
	public void onDestroy() {
		if (playbackService != null) {
			// retainingInstance is set by onRetainCustomNonConfigurationInstance, which runs
			// during a configuration change, so a rotation keeps the sound playing.
			if (playbackService == null || !retainingInstance) {
				if (playbackService.isPlaying()) {
					Intent intent = new Intent(playbackService.getStopAction(), null,
							Audio266234.this, playbackService.getClass());
					startService(intent);
				}
			}
		}
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingItem = null;
		playbackService = null;
		super.onDestroy();
	}

	/**
	 * Stops playback when the display rotation is unchanged, because a rotation also pauses the
	 * activity. The list position is saved on every pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (playbackService != null && playbackService.isPlaying()) {
			Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int newRotation = display.getRotation();
				// stop only when the pause is not caused by a rotation
				if (displayRotation == newRotation) {
					Intent intent = new Intent(playbackService.getStopAction(), null,
							Audio266234.this, playbackService.getClass());
					startService(intent);
				}
			}
		}
		saveListPosition();
		// Reset on each pause, so only a retain request made after this pause keeps playback alive
		// in onDestroy.
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Saves the same keys onCreate reads. The dialog's scroll offset is taken from the live view
	 * only while it is showing; otherwise the last stored value is kept in the field.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				int trackInfoScrollY = view.getScrollY();
				this.trackInfoScrollY = trackInfoScrollY;
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressShowing);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks that a new instance will follow this one, which onDestroy and onUserLeaveHint use to
	 * keep playback running.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stops playback when the user leaves the screen, for example with the home button, unless a
	 * configuration change is in progress.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (playbackService != null && !retainingInstance && playbackService.isPlaying()) {
			Intent intent = new Intent(playbackService.getStopAction(), null,
					Audio266234.this, playbackService.getClass());
			startService(intent);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the playlist when the manager is not busy, then cancels the cache pass and unbinds.
	 * Receivers are unregistered, so no broadcast reaches a stopped screen. Cached views are
	 * dropped and the refresh progress is stopped.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Skipped while the manager is saving or expanding, so it does not receive a second
		// request over an operation still running.
		if (playlistExpandable && !Audio266234_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// serviceStarting is cleared too, so the next onStart binds again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarting = false;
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

		// Dropping the cached views makes the next lookup find those in the current layout.
		titleView = null;
		seekBar = null;

		stopRefreshing();
	}

	/**
	 * For expandable playlists, requests the playlist again according to the manager's stored
	 * status: EXPANDED expands again, and SAVED loads the file if it is under a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Audio266234_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAge = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Adopts the bound service. A service with no playlist or an empty one gets this playlist. A
	 * service already holding the same playlist keeps its own instance, which replaces ours, so
	 * position and state stay shared. A pending autoplay index is then played, with priority over
	 * autoStartPending, which plays track 0.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service object, read here.
			playbackService =
					(AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			if (playlist != null && playbackService != null) {
				Playlist enumerator = playbackService.getPlaylist();
				// An empty service playlist is replaced, so it never takes precedence over a real
				// one.
				if (enumerator == null || enumerator.size() == 0) {
					playbackService.setPlaylist(playlist);
					playbackService.playerType = 1;
					playbackService.setAutoPlay(false);
				}
				else {
					// When the service holds a different playlist it is left as it is and this
					// screen keeps its own.
					boolean samePlaylist = playlist.isSameAs(enumerator);
					if (samePlaylist) {
						playlist = enumerator;
						playbackService.playerType = 1;
						playbackService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(enumerator);
						}
					}
				}
				// Plays unconditionally, unlike refreshPlaylistView, which checks the service
				// state first; the return skips the autoStartPending path.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoStartPending = false;
					return;
				}
				if (autoStartPending) {
					playTrack(0);
					autoStartPending = false;
				}
			}
		}

		// Only the flag is cleared; playbackService keeps its old reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Once connected, the cache service selects the common cache file first and then calls
	 * mergeAndDelete with this activity's own cache file name; the order lets merged entries land
	 * in the selected file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio266234_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingLoad = null;
		}

	};

	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		// -1 means no colour was found, so the previous toolbar colour is kept.
		if (bgColor != -1) {
			toolbarColor = bgColor;
		}
	}

	// toggles the visibility of the current time text
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Skipped while the time view has not been looked up; each run shows or hides it
			// according to textBlinkVisible and then flips the flag.
			if (currentTimeView != null) {
				int visibility = View.INVISIBLE;
				if (textBlinkVisible) {
					visibility = View.VISIBLE;
				}
				currentTimeView.setVisibility(visibility);
				textBlinkVisible = !textBlinkVisible;
			}
		}
	})
	;

	/**
	 * Polls the service position into the seek bar and time text, and schedules itself again one
	 * second later while playing. The loop ends by itself when playback stops or the seek bar
	 * reference is null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (playbackService != null) {
				if (seekBar != null) {
					int position = playbackService.getPosition();
					// -1 means the service has no position; the bar gets -1, which SeekBar clamps
					// to its minimum, and the time shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Rescheduling through the seek bar's post queue ties each tick to that view,
					// and a paused or stopped service gets no further ticks.
					if (playbackService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
}
