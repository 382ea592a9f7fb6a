/*
 * Shows a playlist of audio tracks in a RecyclerView and lets the user play them, set one as
 * ringtone, notification or alarm sound, share it, manage its cached download and view its
 * metadata. The playlist is either built at once from parallel resource arrays or loaded, expanded
 * and saved by a separate playlist-manager service that answers through local broadcasts handled
 * by PlaylistManagerReceiver. Playback commands go to the player service as started intents, while
 * a binding supplies the player reference used for queries and for sharing the playlist object.
 * Setting a sound may need two permission round trips (system write settings, then storage), so
 * pendingRequestCode and pendingPosition carry the request across them. Track-info dialog
 * contents, the pending metadata fetch and a few UI flags are written to the saved instance state
 * so they survive recreation.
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
 * Acts as the click listener for the transport buttons and as the item-click and context-menu
 * listener of its PlaylistAdapter, so the adapter reports positions straight back into this
 * activity.
 */
public class Audio266255 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	// DEFINITIONS

	// Request codes for permission requests
	private static final int READ_EXTERNAL_STORAGE_REQUEST_RINGTONE = 1;
	/**
	 * These codes double as pendingRequestCode values and as permission request codes;
	 * setAsSoundWithPermission and onRequestPermissionsResult map 1, 2 and 3 back to the
	 * RingtoneManager ringtone, notification and alarm types.
	 */
	private static final int READ_EXTERNAL_STORAGE_REQUEST_NOTIFICATION = 2;
	private static final int READ_EXTERNAL_STORAGE_REQUEST_ALARM = 3;
	/**
	 * Passed to startActivityForResult for the system write-settings screen; onActivityResult
	 * matches on it to resume the stored sound request.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	// Context menu groups
	private static final int MENU_RINGTONE = 1;
	/**
	 * Context menu entries use these values as their group id and the list position as their item
	 * id, and onContextItemSelected reads both back. onCreateItemContextMenu adds only the
	 * ringtone, notification, alarm and share groups; the others are handled only if they arrive.
	 */
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_MERGE = 6;
	private static final int MENU_PREPARE = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_FROM_BEGINNING = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PLAY_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_BRING_TO_START = 18;
	private static final int MENU_DELETE_CACHED_FILE = 19;

	// PRIVATE INSTANCE VARIABLES

	private static boolean active = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether a parent activity can be reached
	 * for the "material" theme.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
	/**
	 * -1 marks the color as not yet computed; onCreate fills it from ThemeHelper, and the share
	 * paths pass it when asking for the app name.
	 */
	int themeColor = -1;

	// If required permissions are missing, this stores the request being performed
	private int pendingRequestCode = -1;
	/**
	 * -1 means no request is pending. Both fields are always set together and cleared together
	 * once a request completes, is declined or is cancelled.
	 */
	private int pendingPosition = -1;

	/**
	 * Set only when the player binding connects and cleared in onDestroy; binding is asynchronous,
	 * so nearly every use checks it for null first.
	 */
	private AudioService player;
	/**
	 * When this is null, downloads and deletions fall back to starting AudioCacheService with an
	 * intent instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private PlaylistLoader playlistLoader;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Local broadcasts stay inside the app process; the three receivers are registered on it in
	 * onStart and unregistered in onStop.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled with interruption and dropped in onStop.
	 */
	private PlaylistSyncTask cacheTask;
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is reused so repeated shuffle or repeat taps replace the visible message instead
	 * of queueing new ones.
	 */
	private Toast toast = null;
	private Playlist playlist;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
	 * consumed once, either by the player connection or by refreshPlaylistView, and then reset to
	 * -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Display rotation recorded in onCreate; onPause compares against it to tell a rotation from
	 * the user leaving.
	 */
	private int lastRotation = -1;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false at the end of onPause.
	 * On a configuration change the order is onPause, onStop, retain, onDestroy, so onDestroy sees
	 * true and leaves playback running.
	 */
	private boolean configChanging;

	// GUI + persistent GUI data
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Kept so onSaveInstanceState can store the last title text and onCreate can reapply it.
	 */
	private String statusText;
	private int toolbarColor;
	private int defaultFlagsA = -536870913;
	private int defaultFlagsB = -536870913;

	/**
	 * serviceStarting stops onStart and playTrack from issuing a second bind while the first is
	 * still connecting; onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean allowRingtone = true;
	private boolean allowNotification = true;
	private boolean allowAlarm = true;
	private boolean allowShare = false;
	/**
	 * True when the playlist comes from the playlist-manager service rather than being built
	 * directly in onCreate; it decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	private boolean playOnLoad;
	/**
	 * Records a request to show the refresh progress before the options menu item exists;
	 * onCreateOptionsMenu applies it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item entirely.
	 */
	private boolean needRefreshAction;
	// These restore dialog state across rotations
	boolean showingTrackInfo;
	/**
	 * Item whose metadata is being fetched. It is saved as a parcelable so that, after recreation,
	 * dialog 3 can start the fetch again.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task; it is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Holds the status message last reported by the stream-info task with status -1 or -3;
	 * isNewHtml returns false for a URL equal to it, so onPrepareDialog shows empty info without
	 * fetching again.
	 */
	volatile String lastBadHtml;
	/**
	 * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied by
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	/**
	 * Null until onCreateOptionsMenu finds it, and reset to null when the refresh item is removed;
	 * showRefreshAction falls back to a deferred flag while it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * While false, onCreateOptionsMenu removes the share item from the options menu.
	 */
	private boolean showShareAction = false;
	/**
	 * Visibility the blink runnable applies on its next run; it flips after each run.
	 */
	private boolean timeVisible = false;

	/**
	 * Reconciles the activity's playlist with the player's as soon as the binding connects, then
	 * starts any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service object; the null check that follows
			// covers an empty reference.
			player = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			if (playlist != null && player != null)
			{
				Playlist playerPlaylist = player.getPlaylist();

				// A non-empty player playlist is adopted only when it is the same playlist, so the
				// list and the player share one object and its current index. Otherwise it is left
				// alone. An empty or missing player playlist is replaced by the activity's own.
				if (playerPlaylist != null && playerPlaylist.size() != 0)
				{
					// Take over the player's copy of the same playlist
					if (playlist.isSamePlaylist(playerPlaylist))
					{
						playlist = playerPlaylist;
						player.playerType = 1;
						player.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(playerPlaylist);
						}
					}
				}
				else
				{
					player.setPlaylist(playlist);
					player.playerType = 1;
					player.setAutoPlay(false);
				}

				// An explicit auto-play track wins over playOnLoad, and the early return keeps the
				// second rule from also starting track 0.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playOnLoad = false;
					return;
				}

				if (playOnLoad)
				{
					playTrack(0);
					playOnLoad = false;
				}
			}
		}

		// Only the flag is cleared; the player reference stays until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect it selects the shared cache file first and then hands the activity-specific cache
	 * file name to mergeAndDelete.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio266255_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible, producing a blink; it
	 * does nothing until the label has been looked up.
	 */
	private final BlinkTimer blinkController = new BlinkTimer(
		new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(
						timeVisible ? View.VISIBLE : View.INVISIBLE);
					timeVisible = !timeVisible;
				}
			}
		});

	/**
	 * Created during field initialization, so it is bound to the looper of the thread that
	 * constructs the activity, normally the main thread; dialog work from task callbacks is posted
	 * through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Copies the player's position into the seek bar and time label. It reposts itself on the seek
	 * bar every 1000 ms only while the player is playing, so the updates stop by themselves on
	 * pause or stop.
	 */
	private Runnable timeUpdater = new Runnable()
	{
		@Override
		public void run()
		{

			if (player != null && seekBar != null)
			{
				int position = player.getCurrentPosition();

				// A position of -1 means the player has none; the label then shows "0:00" while
				// the seek bar still receives the -1.
				if (position != -1)
				{
					seekBar.setProgress(position);

					// The label reference is looked up lazily because it may not have been found
					// yet when this runs.
					if (currentTimeView == null)
					{
						currentTimeView = findViewById(
							R.id.time_current
						);
					}

					if (currentTimeView != null)
					{
						String time = TimeFormatter.format(position);
						currentTimeView.setText(time);
					}
				}
				else
				{
					seekBar.setProgress(position);

					if (currentTimeView == null)
					{
						currentTimeView = findViewById(
							R.id.time_current
						);
					}

					if (currentTimeView != null)
					{
						currentTimeView.setText("0:00");
					}
				}

				if (player.isPlaying())
				{
					seekBar.postDelayed(timeUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text from a track. With title "Song", no album, artist "Ann" and year
	 * "1999", the text is "Song (Ann, 1999)". Web links get " " plus the URI appended, an empty
	 * title falls back to the URI alone, and the value is always wrapped by the listening_to
	 * format string, even when it is empty.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String value = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parenthesis is added only if at least one detail is present, listing album,
				// artist and year in that order, separated by ", ".
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";

					if (hasAlbum)
					{
						title += album;

						if (hasArtist)
						{
							title += ", " + artist;
						}

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasArtist)
					{
						title += artist;

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}

					title += ")";
				}

				value = title;

				if (item.isWebLink())
				{
					if (value.length() > 0)
					{
						value += " ";
					}

					value += item.uri;
				}
			}
			else
			{
				String uri = item.uri;

				if (uri != null && uri.length() > 0)
				{
					value = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, value);
	}

	/**
	 * ringtoneType here is one of the request codes 1 to 3, not a RingtoneManager constant. The
	 * request is stored first so the permission callback can find the position. If
	 * WRITE_EXTERNAL_STORAGE is already granted the sound is set at once; otherwise the permission
	 * is requested, with a rationale dialog first when the system asks for one.
	 */
	private void setAsSoundWithPermission(int ringtoneType, int position)
	{
		pendingRequestCode = ringtoneType;
		pendingPosition = position;
		int permissionCheck = android.support.v4.content.ContextCompat
			.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Provide an explanation to the user as to why the permission
				// is needed and allow them to choose whether or not to request it.
				// After the user sees the explanation, try again to request
				// the permission.
				String rationale = getString(R.string.file_save_permission_request);

				// The same listener serves both buttons; only the positive button requests the
				// permission, and the negative button or dismissing the dialog clears the pending
				// request.
				showPermissionDialog(rationale,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Using pendingRequestCode as the request code lets
									// onRequestPermissionsResult map the answer back to the sound
									// type.
									ActivityCompat.requestPermissions(Audio266255.this,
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
					},
					new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingPosition = -1;
						}
					});
			}
			else
			{
				// No explanation needed; request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					ringtoneType);
			}
		}
		else
		{
			// Translates the request code into the RingtoneManager type that setAsSound expects;
			// unknown codes do nothing.
			switch (ringtoneType)
			{
				case READ_EXTERNAL_STORAGE_REQUEST_RINGTONE:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case READ_EXTERNAL_STORAGE_REQUEST_NOTIFICATION:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case READ_EXTERNAL_STORAGE_REQUEST_ALARM:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// The request finished synchronously, so it is cleared here rather than in a callback.
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Asks the playlist-manager service to load the saved JSON playlist, passing maxAge in
	 * milliseconds as its max-age extra. The result comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
	{
		// Build the intent
		String filename = "Audio266255_playlist.json";
		Intent intent = new Intent("com.evretec.ringtones.Audio266255.PlaylistManager.action.LOAD",
			null, this, Audio266255_PlaylistManager.class);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		// Start the service
		startService(intent);
	}

	/**
	 * Result path of the live-stream metadata fetch. It clears the pending fetch, then on the
	 * handler's thread closes progress dialog 3, fills the dialog fields and shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
						String metadata = "";

						// The empty marker is compared by identity. When it is returned, only the
						// item title is shown and the stream section stays empty.
						if (info != null && info != TrackInfo2.empty())
						{
							String newLine = System.getProperty("line.separator");
							trackInfoTitle = info.getSongTitle().length() > 0
								? item.title + newLine + newLine + info.getSongTitle()
								: item.title;
							// The stream section is five lines joined with the platform line
							// separator: online or offline status, current and unique listeners,
							// peak listeners, maximum listeners and bitrate.
							metadata = getString(info.status != 0
									 ? R.string.metadata_status_online
									 : R.string.metadata_status_offline) +
								newLine +
								getString(R.string.metadata_current_listeners,
									info.currentListeners, info.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, info.bitrate);
						}
						else
						{
							trackInfoTitle = item.title;
						}

						trackInfoShoutcast = metadata;
						// Artist, album and year are blanked so values left over from an earlier
						// file track do not show in a stream's dialog.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						isNewHtml(item.uri);
					}
				}
			);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * dismissing the dialog goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener callback,
		DialogInterface.OnCancelListener cancelCallback)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, callback)
				.setNegativeButton(android.R.string.cancel, callback)
				.setOnCancelListener(cancelCallback)
				.create()
			.show();
	}

	/**
	 * Returns false for a null URL or for one equal to lastBadHtml.
	 */
	private boolean isNewHtml(String url)
	{
		boolean newHtml = url != null && !url.equals(lastBadHtml);
		return newHtml;
	}

	/**
	 * statusText is stored first so the title can be saved and restored even when the view cannot
	 * be found right now.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (titleView == null)
		{
			titleView = findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * From API 23 the right to change system settings is granted on a system screen, not by a
	 * runtime dialog. The positive button opens that screen for this package, and onActivityResult
	 * resumes with the stored type and position; any other outcome clears them.
	 */
	private void requestWriteSettings(int ringtoneType, int position)
	{
		pendingRequestCode = ringtoneType;
		pendingPosition = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.evretec.ringtones"));
							startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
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
			},
			new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
			});
	}

	/**
	 * Marks the position as current, takes the item from the adapter and, only when both the item
	 * and the player exist, hands over the playlist and sends the play intent. Sending it with
	 * startService keeps playback running after this activity unbinds. Nothing plays before the
	 * player binding has connected.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

		if (item != null && player != null)
		{
			player.setPlaylist(playlist);
			player.playerType = 1;
			player.setAutoPlay(false);

			// Start the audio playing
			Intent intent = new Intent(player.getPlayAction(), null,
				this, player.getClass());
			intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
			startService(intent);
			// The title view is dropped so the next update looks it up again.
			titleView = null;

			// Binds here only if no binding exists yet; serviceStarting keeps onStart from binding
			// a second time.
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, that the track is not
	 * a live stream, and that a ringtone is set only on a device with telephony. Each failure
	 * shows its own toast. On success, SetRingtoneService copies the file in the background and
	 * reports through the RINGTONE_SET and ERROR broadcasts.
	 */
	private void setAsSound(int position, int ringtoneType)
	{
		if (isExternalStorageReady())
		{
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.isValidIndex(position)
					? playlist.getItem(position) : null;

				if (selectedItem != null)
				{
					if (selectedItem.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
					else if (!this.hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else
					{
						// Copy ringtone in background
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM",
							selectedItem);
						intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
						intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException, which the callers avoid by passing only those types.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		String soundType;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				soundType = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				soundType = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				soundType = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " +
					String.valueOf(ringtoneType));
		}

		return soundType;
	}

	/**
	 * Lower-cases the activity type, giving "soundboard_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Soundboard".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Soundboard";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio266255_activity_title);
	}

	/**
	 * The parent class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		String[] mCats = getResources().getStringArray(R.array.activity_000_classes);
		return mCats;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Sets up the list, restores the saved dialog and UI state, and reads the auto-play extra only
	 * on a fresh start, so a rotation does not replay it. It then builds or requests the playlist.
	 * If the manager service is idle, an expandable playlist is loaded through it; otherwise the
	 * playlist is built here. If the manager is busy, its broadcast will deliver the playlist, and
	 * the refresh progress is shown while it expands.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio266255_activity_title);
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = ThemeHelper.getThemeColor(this);
		}

		// True if a track info dialog was open or being prepared
		boolean restoringDialog;

		if (savedInstanceState != null)
		{
			// A dialog is being restored if the track-info dialog was open or a metadata fetch was
			// still pending.
			restoringDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringDialog;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null)
			{
				restoringDialog = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringDialog = false;
		}

		Intent intent = getIntent();

		// Only on a fresh start; after recreation the saved state decides, so the track does not
		// start again on rotation.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playOnLoad = false;

		if (!Audio266255_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio266255_track_types,
				R.array.Audio266255_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A restored dialog loads with a max age of 0; otherwise the age is
				// DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
				loadPlaylist(!showingTrackInfo && !restoringDialog ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// The non-expandable path builds the playlist synchronously from four parallel
				// arrays of files, titles, descriptions and types under the asset folder path,
				// then shows it at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio266255/playlist_55";
				Playlist.PlaylistExpander resources = expander.addTracks(this,
					R.array.Audio266255_track_files,
					R.array.Audio266255_track_titles,
					R.array.Audio266255_track_descriptions,
					R.array.Audio266255_track_types);
				resources.source = Playlist.PlaylistSource.MANUAL;
				resources.shuffleMode = this.getShuffleMode();
				resources.repeatMode = this.getRepeatMode();
				resources.ownerClassName = this.getClass().getName();
				playlist = resources.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// After recreation the saved flag is kept; only a fresh start recomputes it while the
			// manager is busy.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio266255_track_types,
					R.array.Audio266255_track_files);
			}

			if (Audio266255_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Routes the hardware volume keys to the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Records the rotation at creation so onPause can tell a rotation from leaving the screen.
		Display display = ((WindowManager)getSystemService(
			Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Builds a playlist that carries the folder path, source, current modes and owner class, but
	 * adds no tracks on this builder, and registers it as the manager's current playlist. It then
	 * sends EXPAND with the four resource array ids and the JSON file name, asking the service to
	 * add the tracks and save afterwards. The refresh progress shows until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.evretec.ringtones.Audio266255.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio266255_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio266255/playlist_55";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Playlist pl = expander.build();
		Audio266255_PlaylistManager.setCurrentPlaylist(pl);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio266255_track_files);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio266255_track_titles);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio266255_track_descriptions);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio266255_track_types);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",
			"Audio266255_playlist.json");
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter once and afterwards only swaps in the new playlist, so the list keeps
	 * its adapter across reloads. It restores the saved scroll position, then handles a pending
	 * auto-play. Pending auto-play is consumed only once both a playlist and a player exist.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		PlaylistAdapter adapter;

		if (recyclerView.getAdapter() == null)
		{
			adapter = new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_audio266255
			);

			recyclerView.setAdapter(adapter);
		}
		else
		{
			adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && player != null)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist activePlaylist = player.getPlaylist();
				boolean same = playlist.isSamePlaylist(activePlaylist);

				// Precedence makes this "stopped, or paused on a different playlist", so auto-play
				// never interrupts a track that is playing. Example: a paused player on the same
				// playlist is left alone.
				if (player.isStopped() || player.isPaused() && !same)
				{
					playTrack(autoPlayTrack);
				}

				// The auto-play request is consumed whether or not it actually started a track.
				autoPlayTrack = -1;
			}
			else if (playOnLoad)
			{
				Playlist activePlaylist = player.getPlaylist();
				boolean same = playlist.isSamePlaylist(activePlaylist);

				if (player.isStopped() || player.isPaused() && !same)
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}

			playOnLoad = false;
		}
	}

	/**
	 * Saved preference first, then the playlist, then the player, then OFF. Because the saved
	 * lookup itself defaults to OFF, the later fallbacks are reached only when the preferences
	 * object is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode value = loadSavedRepeatMode();

		if (value == null)
		{
			if (playlist != null)
			{
				value = playlist.repeatMode;
			}
			else if (player != null)
			{
				value = player.getRepeatMode();
			}
			else
			{
				value = Playlist.RepeatMode.OFF;
			}
		}

		return value;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode value = loadSavedShuffleMode();

		if (value == null)
		{
			if (playlist != null)
			{
				value = playlist.shuffleMode;
			}
			else if (player != null)
			{
				value = player.getShuffleMode();
			}
			else
			{
				value = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return value;
	}

	/**
	 * Shares one preferences file with the shuffle mode; Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a RepeatMode constant name.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		SharedPreferences prefs = getSharedPreferences(
			"com.evretec.ringtones.SoundBoardActivity", 0
		);
		Playlist.RepeatMode value = null;

		if (prefs != null)
		{
			String stringValue = prefs.getString(
				"REPEAT_MODE", Playlist.RepeatMode.OFF.name()
			);
			value = Playlist.RepeatMode.valueOf(stringValue);
		}

		return value;
	}

	/**
	 * Same lookup for shuffle, with SEQUENTIAL as the default; a stored name that is not a
	 * constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		SharedPreferences prefs = getSharedPreferences(
			"com.evretec.ringtones.SoundBoardActivity", 0
		);
		Playlist.ShuffleMode value = null;

		if (prefs != null)
		{
			String stringValue = prefs.getString(
				"SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()
			);
			value = Playlist.ShuffleMode.valueOf(stringValue);
		}

		return value;
	}

	/**
	 * Uses the activity-private preferences and scrolls to the saved index, or to 0 when none was
	 * stored.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(0);

		if (prefs != null)
		{
			int position = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Stores the first fully visible row; -1, meaning no row is fully visible, is saved as 0.
	 * commit writes synchronously before returning.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == -1)
			{
				position = 0;
			}

			SharedPreferences prefs = getPreferences(0);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", position);
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the player holds the same playlist, even if it is paused or stopped; the
	 * transport buttons and the broadcast receiver use it to decide whether the player should act.
	 */
	private boolean isPlaylistPlaying()
	{
		boolean isPlaylistPlaying = player != null && playlist != null &&
			playlist.isSamePlaylist(player.getPlaylist());
		return isPlaylistPlaying;
	}

	/**
	 * Below API 23 no separate grant exists, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean allowed = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			allowed = Settings.System.canWrite(this);
		}

		return allowed;
	}

	/**
	 * Also reports a phone when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
	 * no phone.
	 */
	private boolean hasPhone()
	{
		boolean hasPhone = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(
			Context.TELEPHONY_SERVICE);

		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			hasPhone = false;
		}

		return hasPhone;
	}

	/**
	 * Ready only when the storage state is exactly MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageReady()
	{
		String state = Environment.getExternalStorageState();
		boolean ready = Environment.MEDIA_MOUNTED.equals(state);
		return ready;
	}

	/**
	 * Expands the refresh action view if the menu item exists; otherwise it sets a flag so
	 * onCreateOptionsMenu expands it later.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Always clears the deferred flag, so a stop or error can cancel a request to show progress
	 * that was made before the menu existed.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * The playlist goes to the manager through its static current-playlist slot, not through
	 * intent extras, so that slot is set before the service is started.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.evretec.ringtones.Audio266255.PlaylistManager.action.SAVE", null,
			this, Audio266255_PlaylistManager.class);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",
			"Audio266255_playlist.json");
		Audio266255_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Negative positions such as -1 are ignored; any other position goes straight to playTrack.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry stores the list position as its item id so onContextItemSelected can find the
	 * track. The ringtone entry also needs telephony, matching the check in setAsSound.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			// Add titles of items in menu
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (allowRingtone && hasPhone())
			{
				menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (allowNotification)
			{
				menu.add(MENU_NOTIFICATION, position, 0,
					R.string.audio_context_menu_notification_sound);
			}

			if (allowAlarm)
			{
				menu.add(MENU_ALARM, position, 0,
					R.string.audio_context_menu_alarm_sound);
			}

			if (allowShare)
			{
				menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Returning from the write-settings screen rechecks the grant. If it was given, the stored
	 * request continues and may still ask for storage permission; otherwise it is cleared. The
	 * superclass always sees the result too.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_REQUEST)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingPosition != -1)
				{
					setAsSoundWithPermission(pendingRequestCode, pendingPosition);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop become intents to the bound player's class and are ignored before the
	 * binding connects. Previous and next are done by the player only when it holds this playlist;
	 * otherwise they just move this playlist's index and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (player == null) return;
				player.setPlaylist(playlist);
				player.playerType = 1;

				Intent intent = new Intent(player.getPlayAction(), null,
					this, player.getClass());
				// Without a playlist, index 0 is sent.
				int playlistIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra(
					"com.evretec.ringtones.extra.TRACK_INDEX",
					playlistIndex
				);
				intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			else if (id == R.id.pause)
			{
				if (player == null) return;
				Intent intent = new Intent(player.getPauseAction(), null,
					this, player.getClass());
				startService(intent);
			}
			else if (id == R.id.stop)
			{
				if (player == null) return;
				Intent intent = new Intent(player.getStopAction(), null,
					this, player.getClass());
				startService(intent);
			}
			else if (id == R.id.prev)
			{
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(player.getPreviousAction(), null,
						this, player.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(player.getNextAction(), null,
						this, player.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between the two shuffle modes and confirms the new one in a toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				String message = "";

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				this.setShuffleMode(shuffleMode, message);
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						this.setRepeatMode(repeatMode,
							getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						this.setRepeatMode(repeatMode,
							getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						this.setRepeatMode(repeatMode,
							getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the player, the playlist and the shared preferences, so getRepeatMode
	 * returns it from then on. A null or empty message, as the options menu passes, shows no
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (player != null)
		{
			player.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences(
			"com.evretec.ringtones.SoundBoardActivity", 0
		);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Same order as setRepeatMode: player, playlist, stored preference, then an optional toast
	 * through the shared instance.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (player != null)
		{
			player.setShuffleMode(shuffleMode);
		}

		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getSharedPreferences(
			"com.evretec.ringtones.SoundBoardActivity", 0
		);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("SHUFFLE_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The item id carries the list position and the group id selects the action; an item id of -1
	 * goes to the superclass. Any handled group returns true, even when its allow flag is off and
	 * nothing was done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();

		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int itemId = item.getGroupId();
		Intent intent;

		switch (itemId)
		{
			// Builds the share text from the chosen track. Only if that comes out empty does it
			// fall back to the app name, and the text is sent as a plain-text ACTION_SEND.
			case MENU_SHARE:
			{
				if (!allowShare)
				{
					break;
				}

				String message = "";
				int messageResourceId = R.string.error_could_not_get_selected_item;

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						message = buildNowPlayingText(audioItem);

						if (message.length() == 0)
						{
							message = getString(R.string.listening_to,
								ThemeHelper.getAppName(this, themeColor));
						}

						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
					}
					else
					{
						Toast.makeText(this, messageResourceId, Toast.LENGTH_LONG).show();
						intent = null;
					}
				}
				else
				{
					messageResourceId = R.string.error_no_playlist;
					Toast.makeText(this, messageResourceId, Toast.LENGTH_LONG).show();
					intent = null;
				}

				if (intent != null)
				{
					startActivity(intent);
				}
				break;
			}

			// Writing system settings is checked first. Without that grant the user is sent to the
			// settings screen, and onActivityResult resumes here with the storage permission step.
			case MENU_RINGTONE:
			{

				if (!allowRingtone)
				{
					break;
				}

				// Check permissions before assigning ringtone
				if (canWriteSettings())
				{
					setAsSoundWithPermission(
						READ_EXTERNAL_STORAGE_REQUEST_RINGTONE, position);
				}
				else
				{
					requestWriteSettings(READ_EXTERNAL_STORAGE_REQUEST_RINGTONE,
						position);
				}

				break;
			}

			// Same two-step permission flow as the ringtone entry, ending in the notification
			// type.
			case MENU_NOTIFICATION:

				if (!allowNotification)
				{
					break;
				}

				// Check permissions before assigning ringtone
				if (canWriteSettings())
				{
					setAsSoundWithPermission(
						READ_EXTERNAL_STORAGE_REQUEST_NOTIFICATION, position);
				}
				else
				{
					requestWriteSettings(READ_EXTERNAL_STORAGE_REQUEST_NOTIFICATION,
						position);
				}

				break;

			// Same two-step permission flow, ending in the alarm type.
			case MENU_ALARM:

				if (!allowAlarm)
				{
					break;
				}

				// Check permissions before assigning ringtone
				if (canWriteSettings())
				{
					setAsSoundWithPermission(
						READ_EXTERNAL_STORAGE_REQUEST_ALARM, position);
				}
				else
				{
					requestWriteSettings(READ_EXTERNAL_STORAGE_REQUEST_ALARM,
						position);
				}

				break;

			// Stores the item and shows progress dialog 3; onPrepareDialog starts the metadata
			// fetch for pendingItem.
			case MENU_MERGE:

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						pendingItem = audioItem;
						showDialog(3);
					}
				}

				break;

			// Only cacheable, non-live items are downloaded. Without a bound cache service, the
			// download starts as a service intent with auto-play set to false.
			case MENU_DOWNLOAD:

				{
					if (playlist != null)
					{
						AudioItem seekItem = playlist.getItem(position);

						if (seekItem != null && seekItem.isCacheable() &&
							!seekItem.type.isLiveStream())
						{
							if (cacheService == null)
							{
								intent = new Intent(
									"com.evretec.ringtones.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
								);
								intent.putExtra(
									"com.evretec.ringtones.extra.FROM_URI",
									seekItem.uri
								);
								intent.putExtra(
									"com.evretec.ringtones.extra.AUTOPLAY", false);
								startService(intent);
							}
							else
							{
								cacheService.downloadFile(seekItem.uri);
							}
						}
					}

					break;
				}

			// Downloads the track and has the cache service play it when done, through a
			// PendingIntent that wraps a play intent for this position and playlist. A second
			// PendingIntent lets the player reload the saved playlist. Each gets a fresh request
			// code from RequestCodes.next(), because PendingIntents whose intents differ only in
			// extras would otherwise be treated as the same one.
			case MENU_PREPARE:

				{
					if (playlist != null)
					{
						AudioItem seekItem = playlist.getItem(position);

						if (seekItem != null && seekItem.isCacheable() &&
							!seekItem.type.isLiveStream())
						{
							int requestCode = RequestCodes.next();
							Playlist pl = playlist;
							String itemName = seekItem.title;

							Intent playIntent = new Intent(
								"com.evretec.ringtones.audio.action.PLAY",
								null,
								this,
								AudioService.class
							);
							playIntent.putExtra(
								"com.evretec.ringtones.extra.TRACK_INDEX",
								position
							);
							playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);

							if (pl != null)
							{
								playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID",
									pl.id);
							}

							playIntent.putExtra(
								"com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
								Audio266255_PlaylistManager.getActionPrefix()
							);

							if (itemName != null && !itemName.isEmpty())
							{
								playIntent.putExtra("com.evretec.ringtones.extra.TITLE",
									itemName);
							}

							Intent loadIntent = Audio266255_PlaylistManager.createLoadIntent(
								this, "Audio266255_playlist.json");
							int flags = 0;
							playIntent.putExtra(
								"com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
									RequestCodes.next(), loadIntent, flags));
							PendingIntent pendingIntent = PendingIntent.getService(
								this, requestCode, playIntent, flags
							);

							// Without a PendingIntent nothing is downloaded, and the user sees the
							// service error instead.
							if (pendingIntent != null)
							{
								// Start downloading file
								if (cacheService == null)
								{
									intent = new Intent(
										"com.evretec.ringtones.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
									);
									intent.putExtra("com.evretec.ringtones.extra.FROM_URI",
										seekItem.uri);
									intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY",
										true);
									intent.putExtra(
										"com.evretec.ringtones.extra.AUTOPLAY_INTENT",
										pendingIntent);
									this.startService(intent);
								}
								else
								{
									cacheService.download(
										seekItem.uri, false, true,
										pendingIntent
									);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				}

			// Cancelling needs the bound cache service; with no binding, nothing happens.
			case MENU_CANCEL_DOWNLOAD:

				{
					if (playlist != null && cacheService != null)
					{
						AudioItem seekItem = playlist.getItem(position);

						if (seekItem != null)
						{
							cacheService.cancelDownload(seekItem.uri);
						}
					}

					break;
				}

			// With no binding, deletion goes through a DELETE intent to the cache service;
			// otherwise the call is made directly.
			case MENU_DELETE_CACHED_FILE:

				{
					if (playlist != null)
					{
						AudioItem seekItem = playlist.getItem(position);

						if (seekItem != null)
						{
							if (cacheService == null)
							{
								intent = new Intent(
									"com.evretec.ringtones.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class
								);
								intent.putExtra("com.evretec.ringtones.extra.FROM_URI",
									seekItem.uri);
								startService(intent);
							}
							else
							{
								cacheService.deleteCachedFile(seekItem.uri);
							}
						}
					}

					break;
				}

			// Both entries just call playTrack, which sends the track index to the player.
			case MENU_FROM_BEGINNING:
			case MENU_PLAY:

				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Acts only when the chosen row is the current track of the playlist the player holds,
			// and then sends the pause action.
			case MENU_PLAY_PAUSE:

				if (player != null && playlist != null)
				{
					Playlist currentPlaylist = player.getPlaylist();
					boolean isCurrentPlaylist = playlist.isSamePlaylist(currentPlaylist);
					boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(position);

					if (isCurrentPlaylist && isCurrentTrack)
					{
						player.playerType = 1;
						player.setAutoPlay(false);
						intent = new Intent(player.getPauseAction(), null, this, player.getClass());
						startService(intent);
					}
				}

				break;

			case MENU_STOP:

				if (player != null && playlist != null)
				{
					Playlist currentPlaylist = player.getPlaylist();
					boolean isCurrentPlaylist = playlist.isSamePlaylist(currentPlaylist);
					boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(position);

					if (isCurrentPlaylist && isCurrentTrack)
					{
						player.playerType = 1;
						player.setAutoPlay(false);
						intent = new Intent(player.getStopAction(), null, this, player.getClass());
						startService(intent);
					}
				}

				break;

			// For the player's current track it resets the player and zeroes the cached size; for
			// other tracks it only zeroes the size, and only with a bound cache service. The list
			// is redrawn only if something changed.
			case MENU_BRING_TO_START:

				if (player != null && playlist != null)
				{
					Playlist currentPlaylist = player.getPlaylist();
					boolean isCurrentPlaylist = playlist.isSamePlaylist(currentPlaylist);
					boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(position);
					boolean changed = false;

					if (isCurrentPlaylist && isCurrentTrack)
					{
						player.playerType = 1;
						player.setAutoPlay(false);
						player.reset();

						if (cacheService != null)
						{
							cacheService.setItemSize(
								playlist.getUri(position), 0);
						}

						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemSize(
							playlist.getUri(position), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;

			default:

				return super.onContextItemSelected(item);
			}

		return true;
	}

	/**
	 * Shows the share item only when showShareAction is set, and keeps the refresh item only for a
	 * playlist loaded through the manager. A progress request deferred by showRefreshAction is
	 * applied here, once refreshMenuItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean showMenu = super.onCreateOptionsMenu(inflater, menu, false);
		return showMenu;
	}

	/**
	 * Repeat and shuffle entries need a playlist and pass a null message, so the radio menu gives
	 * no toast. Entries not handled here, or skipped for lack of a playlist, fall through to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean processed = true;

		switch (id)
		{
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					this.setRepeatMode(repeatMode, null);
				}
				else
				{
					processed = false;
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					this.setRepeatMode(repeatMode, null);
				}
				else
				{
					processed = false;
				}

				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					this.setRepeatMode(repeatMode, null);
				}
				else
				{
					processed = false;
				}

				break;

			case R.id.shuffle_mode_off:
			{
				final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null)
				{
					this.setShuffleMode(shuffleMode, null);
				}
				else
				{
					processed = false;
				}

			}
			break;

			case R.id.shuffle_mode_on:
			{

				final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null)
				{
					this.setShuffleMode(shuffleMode, null);
				}
				else
				{
					processed = false;
				}
			}
			break;

			// This entry always shows the "no current track" toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;

			// Saves the scroll position first, so refreshPlaylistView can return to it after the
			// expanded playlist arrives.
			case R.id.refresh:
			{
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;

			case R.id.stop:
				if (player != null)
				{
					Intent intent = new Intent(player.getStopAction(), null,
						this, player.getClass());
					startService(intent);
				}

				break;

			// Prefers the active player's now-playing text, skipping the "no track" placeholder
			// and appending the URI for web links. Otherwise it uses the playlist's current item,
			// and finally the app name.
			case R.id.share:
			{
				String message = "";

				if (player != null && player.isActive())
				{
					String title = player.getNowPlayingText();

					if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, title);
					}

					AudioItem item2 = player.getCurrentItem();

					if (item2 != null && item2.isWebLink())
					{
						if (message.length() > 0)
						{
							message += " ";
						}

						message += item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					message = buildNowPlayingText(audioItem);
				}

				if (message.length() == 0)
				{
					message = getString(R.string.listening_to,
						ThemeHelper.getAppName(this, themeColor));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
			}
			break;

			default:
				processed = false;
				break;
		}

		return processed || super.onOptionsItemSelected(item);
	}

	/**
	 * Starts the player binding unless one exists or is connecting, and registers each broadcast
	 * receiver only if it is not already registered. onStop unregisters them, so broadcasts sent
	 * while the activity is stopped are not received.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarting)
		{
			Intent intent;
			serviceStarting = true;
			intent = new Intent("com.evretec.ringtones.soundboard.action.START", null,
				this, SoundboardService.class);
			intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.evretec.ringtones.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.evretec.ringtones.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
			{
				this.broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				this.broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.evretec.ringtones.Audio266255.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
				"com.evretec.ringtones.Audio266255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
				"com.evretec.ringtones.Audio266255.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
				"com.evretec.ringtones.Audio266255.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.evretec.ringtones.Audio266255.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				this.broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	/**
	 * Only for a manager-loaded playlist: an EXPANDED status expands again from the resources, and
	 * SAVED reloads the file with a max age of 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.reset();

			// Check if playlist is saved or in the process of being saved
			PlaylistStatus playlistStatus = Audio266255_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, then cancels the cache
	 * task, unbinds the player, unregisters all receivers and drops view references. The player
	 * field itself is kept until onDestroy.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio266255_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			this.unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Stops playback when the activity is really finishing; during a configuration change
	 * configChanging is true and the music continues. A pending metadata fetch is cancelled either
	 * way.
	 */
	@Override
	public void onDestroy()
	{
		if (player != null && !configChanging)
		{

			if (player.isPlaying())
			{
				Intent intent = new Intent(player.getStopAction(), null,
					this, player.getClass());
				startService(intent);
			}
		}

		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		player = null;
		super.onDestroy();
	}

	/**
	 * Ticks the repeat submenu entry that matches the current mode; a mode with no matching entry
	 * falls back to the "off" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null)
		{
			SubMenu repeatMenu = menuItem.getSubMenu();

			if (repeatMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;

				switch (repeatMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				menuItem = repeatMenu.findItem(id);

				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Dialog 2 is filled from the saved track-info fields. Each section's heading, rule and text
	 * are shown only when its value is non-empty and hidden otherwise. Dialog 3 starts the
	 * metadata fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2: // Show track info

				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = trackInfoView.findViewById(
						R.id.title_text);

					if (titleText != null)
					{
						// An empty title is shown as the "no title" text rather than a blank line.
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(
						R.id.artist_heading);
					View artistRule = trackInfoView.findViewById(
						R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(
						R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistRule != null)
						{
							artistRule.setVisibility(View.VISIBLE);
						}

						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}

						if (artistRule != null)
						{
							artistRule.setVisibility(View.GONE);
						}

						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(
						R.id.album_heading);
					View albumRule = trackInfoView.findViewById(
						R.id.album_line);
					TextView albumText = trackInfoView.findViewById(
						R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumRule != null)
						{
							albumRule.setVisibility(View.VISIBLE);
						}

						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}

						if (albumRule != null)
						{
							albumRule.setVisibility(View.GONE);
						}

						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(
						R.id.year_heading);
					View yearRule = trackInfoView.findViewById(
						R.id.year_line);
					TextView yearText = trackInfoView.findViewById(
						R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearRule != null)
						{
							yearRule.setVisibility(View.VISIBLE);
						}

						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}

						if (yearRule != null)
						{
							yearRule.setVisibility(View.GONE);
						}

						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(
						R.id.shoutcast_heading);
					View shoutcastRule = trackInfoView.findViewById(
						R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(
						R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastRule != null)
						{
							shoutcastRule.setVisibility(View.VISIBLE);
						}

						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}

						if (shoutcastRule != null)
						{
							shoutcastRule.setVisibility(View.GONE);
						}

						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(
						R.id.description_heading);
					View descriptionRule = trackInfoView.findViewById(
						R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(
						R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionRule != null)
						{
							descriptionRule.setVisibility(View.VISIBLE);
						}

						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = trackInfoView.findViewById(
								R.id.scrollview);

							if (scrollView != null)
							{
								// The scroll is posted so it runs after the dialog has laid out
								// its content; scrolling earlier would have no height to move
								// through.
								scrollView.post(
									new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo(0,
												trackInfoScrollY);
										}
									});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}

						if (descriptionRule != null)
						{
							descriptionRule.setVisibility(View.GONE);
						}

						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}

				break;

			case 3: // Get track info

				AudioItem item = pendingItem;

				if (item != null)
				{
					// Live streams fetch stream metadata unless their URL is the last one that
					// failed, in which case the dialog opens at once with empty info.
					if (item.type.isLiveStream())
					{
						if (isNewHtml(item.uri))
						{
							pendingItem = item;
							final AudioItem thisItem = item;
							StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback()
							{
								@Override
								public void onMetadata(TrackInfo2 info)
								{
									showTrackInfo(
										thisItem, info);
								}

								@Override
								public void onError(String statusMessage, int status)
								{
									// Only statuses -1 and -3 record the message; other errors
									// leave lastBadHtml unchanged.
									if (status == -3 || status == -1)
									{
										lastBadHtml = statusMessage;
									}
								}
							};
							StreamInfoTask task = new StreamInfoTask(callback);
							pendingTask = task;
							task.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(item, TrackInfo2.empty());
						}
					}
					else
					{
						pendingItem = item;
						final AudioItem thisItem = item;
						// Shared by the asset and remote tasks: it closes the progress dialog,
						// takes artist, album and year from the metadata (blank when null), clears
						// the stream section and shows dialog 2.
						TrackInfoCallback callback = new TrackInfoCallback()
						{
							@Override
							public void onTrackInfo(TrackInfo metadata)
							{
								removeDialog(3);
								pendingItem = null;
								trackInfoTitle = thisItem.title;

								if (metadata != null)
								{
									trackInfoArtist = metadata.artist;
									trackInfoAlbum = metadata.album;
									trackInfoYear = metadata.year;
								}
								else
								{
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
								}

								trackInfoShoutcast = "";
								trackInfoDescription = thisItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								pendingTask = null;
								showDialog(2);
							}
						};

						if (item.isAsset())
						{
							AssetInfoTask task
								= new AssetInfoTask(callback);
							pendingTask = task;

							String filename = "";

							try
							{
								String filenameNoPath;

								filenameNoPath = item.uri;
								filename = filenameNoPath;
								// An asset path is prefixed with the playlist folder when one is
								// set; for example, "a.mp3" in folder "f" opens "f/a.mp3".
								String folder = playlist != null ? playlist.folder : null;

								if (folder != null && !"".equals(folder))
								{
									filename = folder + "/" + filename;
								}

								AssetFileDescriptor afd = getAssets().openFd(
									filename);
								task.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the dialog still appears with
								// just the title and description, posted through the handler.
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(
										new Runnable()
										{
											public void run()
											{
												removeDialog(3);
												pendingItem = null;
												pendingTask = null;
												trackInfoTitle = thisItem.title;
												trackInfoArtist = "";
												trackInfoAlbum = "";
												trackInfoYear = "";
												trackInfoShoutcast = "";
												trackInfoDescription
													= thisItem.description;
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(2);
											}
										});
								}
							}
						}
						else
						{
							RemoteInfoTask task = new RemoteInfoTask(callback);
							pendingTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// Without a pending item, for example after recreation with nothing to fetch,
					// the progress dialog is closed and an error toast is shown.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
								Toast.makeText(Audio266255.this,
									R.string.unable_to_get_track_info,
									Toast.LENGTH_LONG).show();
							}
						});
					}
				}

				break;

			default:

				break;
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Dialog 2 keeps the inflated view in trackInfoView so onPrepareDialog and onSaveInstanceState
	 * can reach its fields; OK and cancel both clear showingTrackInfo. Dialog 3 is an
	 * indeterminate progress dialog whose cancel stops the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 2: // Show descriptive metadata and stream info

			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}
			break;

			case 3: // Waiting for track metadata

			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							// The fetch state and dialog are cleared only when a task is running;
							// otherwise cancelling just dismisses the dialog.
							if (pendingTask != null)
							{
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					});
			}
			break;

			default:

				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Called only when the activity is being recreated for a configuration change, which lets
	 * onDestroy skip stopping playback.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the pending fetch, the dialog flag and fields, the menu-progress flags and the title
	 * text, which onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save active dialogs and task
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read and saved only while the dialog is showing; otherwise it is
		// not stored, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollview = trackInfoView.findViewById(R.id.scrollview);

			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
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
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * If music is playing and the rotation has not changed since creation, the pause is not a
	 * rotation, so playback is stopped. The scroll position is saved and configChanging is reset
	 * on every pause.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		if (player != null)
		{
			if (player.isPlaying())
			{
				Display display = ((WindowManager)getSystemService(
					Context.WINDOW_SERVICE)).getDefaultDisplay();

				if (display != null)
				{
					int rotation = display.getRotation();

					if (lastRotation == rotation)
					{
						Intent intent = new Intent(player.getStopAction(),
							null, this, player.getClass());
						startService(intent);
					}
				}
			}
		}

		saveListPosition();
		configChanging = false;
	}

	/**
	 * Stops playback when the user leaves on purpose, for example to the home screen, unless a
	 * configuration change is under way.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		if (player != null && !configChanging)
		{

			if (player.isPlaying())
			{
				Intent intent = new Intent(player.getStopAction(), null,
					this, player.getClass());
				startService(intent);
			}
		}
	}

	/**
	 * A background of -1 is ignored, so the last real color is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int defaultBackground, int defaultTitle)
	{
		if (defaultBackground != -1)
		{
			toolbarColor = defaultBackground;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * A granted permission sets the sound for the stored position. An empty result array, as for a
	 * cancelled request, counts as denied. The pending request is cleared after every result,
	 * including codes passed on to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults)
	{
		// If request is cancelled, the result arrays are empty.
		switch (requestCode)
		{
			case READ_EXTERNAL_STORAGE_REQUEST_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] ==
									PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case READ_EXTERNAL_STORAGE_REQUEST_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] ==
									PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case READ_EXTERNAL_STORAGE_REQUEST_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] ==
									PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	// Hands the given playlist to the player, keeping the player's current track if it is in it
	private void syncPlayerPlaylist(Playlist targetPlaylist)
	{
		// Without a player or a target this does nothing; otherwise the player always ends up with
		// targetPlaylist.
		if (player != null && targetPlaylist != null)
		{
			Playlist activePlaylist = player.getPlaylist();

			if (activePlaylist != null)
			{
				Playlist.prepare();

				// Index reconciliation runs only when the player's playlist does not match the
				// activity's playlist field. If it is also not the same playlist as the target,
				// the method returns and the player is left untouched.
				if (!activePlaylist.matches((Object)playlist))
				{
					if (!activePlaylist.isSamePlaylist(targetPlaylist))
					{
						return;
					}

					// The active playlist's index is trusted only if the target's item there equals
					// what the player is actually playing. Otherwise the playing item is looked up in the
					// target, first by item and then by URI.
					int currentTrack = activePlaylist.getCurrentIndex();

					if (currentTrack == -1 || !AudioItem.areSame(targetPlaylist.getItem(currentTrack),
						player.getCurrentItem()))
					{
						AudioItem audioItem = player.getCurrentItem();

						if (audioItem != null)
						{
							// Example: if the player is on "b" but the target holds "b" at index
							// 3, the item lookup yields 3; if that fails, the URI lookup is tried,
							// and -1 means not found.
							currentTrack = targetPlaylist.indexOf(audioItem);

							if (currentTrack == -1)
							{
								currentTrack = targetPlaylist.indexOf(audioItem.uri);
							}
						}
						else
						{
							currentTrack = -1;
						}
					}

					// An invalid index, such as -1, leaves the target's own current index
					// unchanged.
					if (targetPlaylist.isValidIndex(currentTrack))
					{
						targetPlaylist.setCurrentIndex(currentTrack);
					}
				}

				// The target takes the player's playback state, so it survives the swap.
				targetPlaylist.playbackState = player.getPlaybackState();
			}

			// Hands over the target in every case that was not returned above.
			player.setPlaylist(targetPlaylist);
			player.playerType = 1;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Ignores every broadcast unless the player holds this playlist. A state change redraws the
	 * list, a position change updates the seek bar and time label, and an error message replaces
	 * the title text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean playlistPlaying = isPlaylistPlaying();

			if (!playlistPlaying)
			{
				return;
			}

			if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.evretec.ringtones.extra.STATE");
				intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra(
						"com.evretec.ringtones.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					if (currentTimeView == null)
					{
						currentTimeView = findViewById(R.id.time_current);
					}

					if (currentTimeView != null)
					{
						String time = TimeFormatter.format(position);
						currentTimeView.setText(time);
					}
				}
			}
			else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.evretec.ringtones.broadcast.ERROR".equals(action))
			{
				String errorMsg = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");

				if (errorMsg != null)
				{
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.evretec.ringtones.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's
	 * playlist with the saved modes, sync it into the player and redraw; only LOADED saves it
	 * again. NOT_LOADED falls back to expanding from the resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.evretec.ringtones.Audio266255.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before the playlist field is replaced, so it compares the player with
				// the old playlist; a player with no playlist counts as current.
				boolean isCurrentPlaylist = player != null &&
					(player.getPlaylist() == null ||
					player.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Audio266255.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio266255.this.getShuffleMode();
				// The playlist manager sets the current playlist
				Playlist pl = Audio266255_PlaylistManager.getCurrentPlaylist();

				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlayerPlaylist(playlist);

					refreshPlaylistView();

					savePlaylist();

					if (isCurrentPlaylist)
					{
						player.setPlaylist(playlist);
						player.playerType = 1;
					}
				}
			}
			else if ("com.evretec.ringtones.Audio266255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{

				// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.evretec.ringtones.Audio266255.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isCurrentPlaylist = player != null &&
					(player.getPlaylist() == null ||
					player.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Audio266255.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio266255.this.getShuffleMode();
				// The playlist manager sets the current playlist
				Playlist pl = Audio266255_PlaylistManager.getCurrentPlaylist();

				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlayerPlaylist(playlist);

					refreshPlaylistView();

					if (isCurrentPlaylist)
					{
						player.setPlaylist(playlist);
						player.playerType = 1;
					}
				}

				// Expansion has finished, so the refresh progress is hidden whether or not a
				// playlist arrived.
				hideRefreshAction();
			}
			else if ("com.evretec.ringtones.Audio266255.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.evretec.ringtones.Audio266255.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra(
					"com.evretec.ringtones.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					// PlaylistStatus.valueOf throws if the status text is not a constant name;
					// only ERROR_EXPANDING changes anything, hiding the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Runs in the background against the activity's playlist and cache service, reconciling each
	 * track's cache entry with the files on disk and, when a player exists, with what it is
	 * playing. It returns true if any entry changed, and onPostExecute then redraws the list. The
	 * activity field is dereferenced at once, so it has to be set before execute.
	 */
	final class PlaylistSyncTask extends AsyncTask
	{
		Audio266255 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean itemsChanged = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				// Relinking is possible only while caching is enabled; with caching off, pinned
				// entries are unpinned and downloaded ones reset to NONE.
				boolean relinkCacheFiles = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				boolean isCurrentPlaylist;
				AudioItem currentTrack;
				int trackCount;

				if (activity.player == null)
				{
					// Just synchronize cache files.
					trackCount = activity.playlist.size();

					for (int j = 0; j < trackCount && !this.isCancelled(); ++j)
					{
						AudioItem item = activity.playlist.getItem(j);

						if (item != null)
						{
							String uri = item.uri;

							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								boolean relink;

								// A pinned entry whose file name is empty or whose file no longer
								// exists is unpinned. A downloaded, unpinned entry is pinned when
								// its file exists and reset to NONE otherwise, and that branch
								// always counts as a change.
								if (cacheItem.pinned)
								{
									relink = relinkCacheFiles &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										activity.cacheService != null &&
										new File(activity.cacheService.getFilePath(
											cacheItem.fileName)).exists();

									if (!relink)
									{
										activity.cacheService.setItemPinned(uri, false);
										itemsChanged = true;
									}
								}
								else if (cacheItem.state ==
											CacheItem.CacheState.DOWNLOADED)
								{
									relink = relinkCacheFiles &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										activity.cacheService != null &&
										new File(activity.cacheService.getFilePath(
											cacheItem.fileName)).exists();

									if (relink)
									{
										activity.cacheService.setItemPinned(uri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

									itemsChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Synchronize files and currently playing track.
					isCurrentPlaylist = activity.playlist.isSamePlaylist(
						activity.player.getPlaylist());
					// When the player holds another playlist, AudioItem.empty() is used as the
					// comparison target for each track.
					currentTrack = isCurrentPlaylist ? activity.player.getCurrentItem() :
						AudioItem.empty();
					trackCount = activity.playlist.size();

					for (int j = 0; j < trackCount && !this.isCancelled(); ++j)
					{
						AudioItem item = activity.playlist.getItem(j);

						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameItem(currentTrack);

							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								boolean relink;

								// Relink missing cached files
								if (cacheItem.pinned)
								{
									relink = relinkCacheFiles &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										activity.cacheService != null &&
										new File(activity.cacheService.getFilePath(
											cacheItem.fileName)).exists();

									if (!relink)
									{
										activity.cacheService.setItemPinned(uri, false);
										itemsChanged = true;
									}
								}
								else if (cacheItem.state ==
											CacheItem.CacheState.DOWNLOADED)
								{
									relink = relinkCacheFiles &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										activity.cacheService != null &&
										new File(activity.cacheService.getFilePath(
											cacheItem.fileName)).exists();

									if (relink)
									{
										activity.cacheService.setItemPinned(uri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

									itemsChanged = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// With auto-download on, a QUEUED cacheable non-live track starts
								// downloading. In every other case, an entry still marked PLAYING
								// or STREAMING that is not the player's current track is set to
								// STOPPED.
								if (!autoDownload || cacheState !=
															CacheItem.CacheState.QUEUED)
								{
									if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING)
									{

										if (!isCurrentPlaylist || !isCurrentItem)
										{
											activity.cacheService.setItemStatus(uri,
												CacheItem.CacheState.STOPPED);
											itemsChanged = true;
										}
									}
								}
								else if (item.isCacheable() && !item.type.isLiveStream())
								{
									activity.cacheService.downloadFile(item.uri);
								}
							}

							// Update state to current item.
							if (isCurrentPlaylist && isCurrentItem)
							{
								if (activity.player.isPlaying())
								{
									boolean isStreaming = activity.player.isStreaming();

									if (isStreaming)
									{
										activity.cacheService.setItemStatus(uri,
											CacheItem.CacheState.STREAMING);
										itemsChanged = true;
									}
									else
									{
										activity.cacheService.setItemStatus(uri,
											CacheItem.CacheState.PLAYING);
										itemsChanged = true;
									}
								}
								else if (activity.player.isPaused())
								{
									activity.cacheService.setItemStatus(uri,
										CacheItem.CacheState.PAUSED);
									itemsChanged = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			return Boolean.valueOf(itemsChanged);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean success = (Boolean)result;

			// The list is redrawn only when the task was not cancelled and reported a change.
			if (!this.isCancelled() && success)
			{
				// Refresh the list
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}
}
