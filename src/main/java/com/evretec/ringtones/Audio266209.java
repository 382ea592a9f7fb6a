/*
 * Shows one fixed list of audio tracks in a RecyclerView and lets the user play them, set one as
 * ringtone, notification or alarm sound, share it, or view its track details. The list is either
 * built at once from resource arrays or loaded and expanded by the Audio266209_PlaylistManager
 * service, whose local broadcasts hand the finished Playlist back through PlaylistManagerReceiver.
 * onStart binds to the playback service and registers the receivers, and onStop undoes both, so
 * the service and broadcast updates exist only between those calls. The playlist, service and
 * cacheService fields are shared by every handler. A set-as-sound request is carried through
 * permission dialogs and the system settings screen in pendingPermissionType and pendingPosition.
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

/**
 * Receives the transport button clicks through onClick, and row taps and row context menus through
 * the PlaylistAdapter listener interfaces, so every user action on the list arrives at this one
 * activity.
 */
public class Audio266209 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Runs in the background to bring each playlist item's cache entry in line with the files on
	 * disk and with what the playback service is doing. It returns true when any entry changed,
	 * and onPostExecute then redraws the list on the main thread. All state is read through the
	 * activity field, so that field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, CacheItem, Boolean>
	{
		Audio266209 activity;

		@Override
		protected final void onCancelled()
		{
			// no code
		}

		@Override
		protected final void onPostExecute(Boolean success)
		{
			// When the task is cancelled, or nothing changed, or the view is gone, the list is
			// left as it is, so a task stopped in onStop never touches the UI.
			if ((!isCancelled()) && (success) && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean changed = false;

			// Without both a playlist and a bound cache service there is nothing to reconcile, and
			// the task returns false so no redraw happens.
			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				// Both settings are read once per run, so a change made while the loop runs only
				// takes effect on the next run.
				boolean keepCached = CacheSettings.isCacheEnabled();
				boolean download = CacheSettings.isAutoDownloadEnabled();

				if (activity.service != null)
				{
					// Playback service may or may not be currently running this playlist.
					boolean checkService = activity.playlist.isSameAs(activity.service.getPlaylist());
					// checkMatch is only used together with checkService, so when the service
					// holds another list the empty item never causes a state change below.
					AudioItem playerItem = (checkService) ? activity.service.getCurrentItem() : AudioItem.empty();

					int playlistSize = activity.playlist.size();

					// The loop checks for cancellation before each item. Entries already changed
					// stay changed when the task stops early.
					for (int listIndex = 0; (listIndex < playlistSize) && (!isCancelled()); listIndex++)
					{
						AudioItem listItem = activity.playlist.getItem(listIndex);

						if (listItem != null)
						{
							String listUrl = listItem.url;

							boolean checkMatch = listItem.matches(playerItem);

							if (activity.cacheService.hasItem(listUrl))
							{
								CacheItem item = activity.cacheService.getCacheItem(listUrl);
								// A pinned entry stays pinned only while caching is on and its
								// file still exists. For example, with caching on but the file
								// removed, isCachedFileAvailable returns false, so the entry is
								// unpinned and changed becomes true.
								if (item.pinned)
								{
									// Pinned file was deleted externally
									if (!((keepCached) && (activity.isCachedFileAvailable(item.fileName))))
									{
										activity.cacheService.setItemPinned(listUrl, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									if ((keepCached) && (activity.isCachedFileAvailable(item.fileName)))
									{
										activity.cacheService.setItemPinned(listUrl, true);
									}
									else
									{
										activity.cacheService.setItemStatus(listUrl, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								// The state is read from the CacheItem fetched at the top of this
								// branch, after any pin or status update made above.
								CacheItem.CacheState currentState = item.state;
								// A queued entry is only downloaded when auto-download is on, and
								// only for cacheable items that are not live streams.
								if (download && (currentState == CacheItem.CacheState.QUEUED))
								{
									if ((listItem.isCacheable()) && (!listItem.source.isLive()))
									{
										activity.cacheService.downloadFile(listItem.url);
									}
								}
								else if ((currentState == CacheItem.CacheState.PLAYING) || (currentState == CacheItem.CacheState.STREAMING))
								{
									// An entry still marked as playing or streaming is set to
									// STOPPED unless it is the item the service holds for this
									// same list. This clears the mark left on a track the service
									// has moved away from.
									if ((!checkService) || (!checkMatch))
									{
										activity.cacheService.setItemStatus(listUrl, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The item the service holds gets STREAMING or PLAYING while it plays
							// and PAUSED while paused. When the service is neither playing nor
							// paused, this item's state is not touched here.
							if ((checkService) && (checkMatch))
							{
								if (activity.service.isPlaying())
								{
									if (activity.service.isStreaming())
									{
										activity.cacheService.setItemStatus(listUrl, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setItemStatus(listUrl, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								}
								else if (activity.service.isPaused())
								{
									activity.cacheService.setItemStatus(listUrl, CacheItem.CacheState.PAUSED);

									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// With no playback service bound, only the pin and downloaded checks run. Play
					// states are not touched and queued downloads are not started.
					int playlistSize = activity.playlist.size();

					for (int listIndex = 0; (listIndex < playlistSize) && (!isCancelled()); listIndex++)
					{
						AudioItem listItem = activity.playlist.getItem(listIndex);

						if (listItem != null)
						{
							String listUrl = listItem.url;

							if (activity.cacheService.hasItem(listUrl))
							{
								CacheItem item = activity.cacheService.getCacheItem(listUrl);
								if (item.pinned)
								{
									// Pinned file was deleted externally
									if (!((keepCached) && (activity.isCachedFileAvailable(item.fileName))))
									{
										activity.cacheService.setItemPinned(listUrl, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									if ((keepCached) && (activity.isCachedFileAvailable(item.fileName)))
									{
										activity.cacheService.setItemPinned(listUrl, true);
									}
									else
									{
										activity.cacheService.setItemStatus(listUrl, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			}

			return (changed);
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
	 * Handles the playlist manager's broadcasts. A loaded list is adopted and saved. A missing
	 * list triggers an expand from resources. An expanded list is adopted and the refresh spinner
	 * is hidden. An expand error also hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			boolean loaded = ACTION_PLAYLIST_LOADED.equals(action);
			if (loaded)
			{
				// sameService is worked out before the playlist field is replaced, so it compares
				// the service against the list the activity showed until now. A service with no
				// list counts as the same, so it receives the new one.
				boolean sameService = false;

				if ((service != null) && ((service.getPlaylist() == null) || (service.getPlaylist().isSameAs(playlist))))
				{
					sameService = true;
				}

				// The current repeat and shuffle modes are captured first and applied to the
				// loaded list, so the user's modes win over whatever the loaded list carried.
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedList = Audio266209_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null)
				{
					playlist = loadedList;

					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries the service's track position over into the new
					// list before refreshList redraws the rows.
					syncServicePlaylist(playlist);

					refreshList();

					// Only the loaded path saves here. An expand is started with
					// SAVE_AFTER_EXPANDING set, so the manager saves that list itself.
					savePlaylist();

					// Keep the service on this list if it was already using it
					if (sameService)
					{
						service.setPlaylist(playlist);
						service.playerType = 1;
					}
				}
			}
			else if (ACTION_PLAYLIST_NOT_LOADED.equals(action))
			{
				// No saved list could be loaded, so the list is rebuilt from the resource arrays.
				// Its result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if (ACTION_PLAYLIST_EXPANDED.equals(action))
			{
				boolean sameService = false;

				if ((service != null) && ((service.getPlaylist() == null) || (service.getPlaylist().isSameAs(playlist))))
				{
					sameService = true;
				}

				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedList = Audio266209_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null)
				{
					playlist = loadedList;

					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();

					// Keep the service on this list if it was already using it
					if (sameService)
					{
						service.setPlaylist(playlist);
						service.playerType = 1;
					}
				}

				hideRefreshAction();
			}
			else if ((!ACTION_PLAYLIST_SAVED.equals(action)) && (ACTION_PLAYLIST_ERROR.equals(action)))
			{
				// The STATUS extra holds the name of a PlaylistStatus constant. valueOf throws
				// IllegalArgumentException for any other name.
				String code = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");

				if (code != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(code);

					// Only ERROR_EXPANDING needs an action: it stops the refresh spinner that
					// expandPlaylist started. Other errors leave the screen as it is.
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}

						default:
						{
							break;
						}
					}
				}
			}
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
	 * BroadcastReceiver that handles UI updates from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// isPlaylistPlaying is true whenever the service holds this list, even when it is
			// paused or stopped. So broadcasts about some other list never change this screen.
			boolean playerActive = isPlaylistPlaying();
			if (!playerActive)
			{
				// Ignore all broadcasts when the service is not playing this playlist.
				return;
			}

			if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.evretec.ringtones.extra.STATE");
				intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);

				// recyclerView is set in onCreate, so it is present by the time onStart registers
				// this receiver.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates only reach the screen while a seek bar is attached. onStop
				// clears the seekBar field.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(formatTime(seekPosition));
				}
			}
			else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to update
			}
			else if ((!"com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) && ("com.evretec.ringtones.broadcast.ERROR".equals(action)))
			{
				String message = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Ids passed to showDialog and removeDialog, and handled in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 0x00000002;
	private static final int DIALOG_GETTING_TRACK_INFO = 0x00000003;

	/**
	 * The repeat and shuffle modes are kept in this named preferences file. The list scroll
	 * position goes to the activity's own getPreferences file under PREFS_KEY_LIST_INDEX instead.
	 */
	private static final String SOUNDBOARD_PREFERENCE_FILE = "com.evretec.ringtones.SoundBoardActivity";

	private static final String PREFS_KEY_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREFS_KEY_SHUFFLE_MODE = "SHUFFLE_MODE";
	private static final String PREFS_KEY_LIST_INDEX = "listIndex";

	private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";

	private static final String ACTIVITY_TYPE_FOR_ANALYTICS = "Soundboard";

	/**
	 * Name of the file the playlist manager loads the list from and saves it to. Every load, save
	 * and expand request passes it.
	 */
	private static final String PLAYLIST_FILENAME = "Audio266209_playlist.json";

	/**
	 * Request actions started on Audio266209_PlaylistManager. The ACTION_PLAYLIST_* values below
	 * are the broadcasts PlaylistManagerReceiver is registered for.
	 */
	private static final String ACTION_EXPAND_PLAYLIST = "com.evretec.ringtones.Audio266209.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.evretec.ringtones.Audio266209.PlaylistManager.action.SAVE";
	private static final String ACTION_LOAD_PLAYLIST = "com.evretec.ringtones.Audio266209.PlaylistManager.action.LOAD";

	private static final String ACTION_PLAYLIST_LOADED = "com.evretec.ringtones.Audio266209.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.evretec.ringtones.Audio266209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.evretec.ringtones.Audio266209.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.evretec.ringtones.Audio266209.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_ERROR = "com.evretec.ringtones.Audio266209.PlaylistManager.broadcast.ERROR";

	private static boolean defaultFlag = true;

	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	private String statusText;

	private AudioService service;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	private View trackInfoView;

	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	AudioItem pendingItem;
	TrackInfoTask currentTask;
	/**
	 * volatile, so a value written by the stream-info error callback on any thread is seen by the
	 * next read on the UI thread.
	 */
	volatile String lastErrorHtml;

	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the service and the list are ready.
	 * onServiceConnected and refreshList clear it after acting.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs only when the activity is being
	 * recreated for a configuration change. onDestroy and onUserLeaveHint check it so playback is
	 * not stopped in that case.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh spinner made before the options menu existed.
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean refreshProgressing;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only when the list can
	 * be expanded.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	private Playlist playlist;
	private PlaylistLoader pendingLoad;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarColor;

	int themeColor = -1;

	/**
	 * pendingPermissionType and pendingPosition hold a set-as-sound request while a permission
	 * dialog or the settings screen is open. A value of -1 means no request is waiting.
	 */
	private int pendingPermissionType = -1;
	private int pendingPosition = -1;

	private PlayerType streamType = PlayerType.STREAM;

	private Toast toast = null;

	private int dismissedFlags = -536870913;
	private int dismissedMask = -536870913;

	private boolean bound = false;
	/**
	 * Prevents onStart from binding a second time while a bind is still waiting for its
	 * connection. onStop clears it together with bound.
	 */
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	private boolean shareInActionBar = false;
	private boolean blinkVisible = false;

	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate. onPause compares it with the current rotation to tell
	 * a rotation apart from leaving the screen.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra. It is played once both the
	 * service and the list are ready, then reset to -1 so it plays only once.
	 */
	private int autoPlayTrack = -1;

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder gives the service through serviceRef.get(), which can return null. That
			// is why the block below checks service again.
			service = (AudioService)((ServiceBinder)binder).serviceRef.get();
			bound = true;

			if ((playlist != null) && (service != null))
			{
				Playlist serviceList = service.getPlaylist();
				// A service whose list is missing or empty is treated as having none, and it is
				// given this activity's list instead.
				if ((serviceList != null) && (serviceList.size() != 0))
				{
					// Take the service's copy if it is playing the same playlist.
					if (playlist.isSameAs(serviceList))
					{
						// When the service already holds the same list, the activity takes the
						// service's instance. Activity and service then share one Playlist object
						// with its current index and state.
						playlist = serviceList;
						service.playerType = 1;
						service.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					// Service has no playlist so give it ours.
					service.setPlaylist(playlist);
					service.playerType = 1;
					service.setAutoPlay(false);
				}

				// Auto-play runs here when the list was ready before the connection came. Both
				// flags are cleared afterwards, so a later reconnect does not play again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			bound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

			// Selects audio_cache.dat as the cache file first, then calls mergeAndDelete with this
			// activity's own cache file name.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio266209_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingLoad = null;
		}
	};

	/**
	 * Each run flips the current-time view between visible and invisible, so successive timer
	 * ticks make it blink. Nothing happens while the view has not been looked up.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second while it plays. It reposts itself through the seek
	 * bar and stops rescheduling when playback stops or the seek bar or service is gone.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (service != null)
			{
				if (seekBar != null)
				{
					int position = service.getPosition();

					// A position of -1 means no position. The bar still receives -1, which the
					// progress bar clamps to its minimum, and the time text shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// Post this runnable again if we are still playing
					if (service.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Lower-cases the type constant and appends a suffix. For example "Soundboard" becomes
	 * "soundboard_event".
	 */
	private static String getAnalyticsEventName()
	{
		return ACTIVITY_TYPE_FOR_ANALYTICS.toLowerCase() + "_event";
	}

	private static String formatTime(int position)
	{
		return (TimeFormatter.format(position));
	}

	/**
	 * The view is looked up lazily and cached. playTrack and onStop clear the title view the same
	 * way, so the next call looks it up again.
	 */
	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private boolean isCachedFileAvailable(String filename)
	{
		// Returns false when there is no cache service or the name is null or empty. Otherwise it
		// checks that a file exists at the path the cache service gives for that name.
		return ((cacheService != null) && (filename != null) && (filename.length() > 0) && (new File(cacheService.getFilePath(filename)).exists()));
	}

	/**
	 * Builds the sharing text from title, artist, album, year and URL, then wraps it in the
	 * listening_to string. For example, title Song, artist A, no album, year 2001 and URL u give
	 * "Song (A, 2001) u".
	 */
	private String describeItem(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			// Build string from title, artist, album, and year
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = false;
				if ((artist != null) && (artist.length() > 0))
				{
					hasArtist = true;
				}

				boolean hasAlbum = false;
				if ((album != null) && (album.length() > 0))
				{
					hasAlbum = true;
				}

				boolean hasYear = false;
				if ((year != null) && (year.length() > 0))
				{
					hasYear = true;
				}

				// The bracket is added only when at least one of artist, album and year is
				// present. Each present part after the first is joined with ", ".
				if ((hasArtist) || (hasAlbum) || (hasYear))
				{
					title += " (";

					if (hasArtist)
					{
						title += artist;

						if (hasAlbum)
						{
							title += ", " + album;
						}

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;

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

				if (item.hasUrl())
				{
					String trackText = title;

					if (trackText.length() > 0)
					{
						// Have a title as text, so add a space before the URL
						trackText = trackText + " ";
					}

					text = trackText + item.url;
				}
				else
				{
					text = title;
				}
			}
			else
			{
				// With no title only the URL is used. With neither, the empty text is still passed
				// into the listening_to string.
				String url = item.url;
				if ((url != null) && (url.length() > 0))
				{
					text = item.url;
				}
			}
		}

		return (getString(R.string.listening_to, text));
	}

	/**
	 * Types 1, 2 and 3 stand for ringtone, notification and alarm. The type is also used as the
	 * permission request code, so onRequestPermissionsResult can map the answer back to the same
	 * sound type.
	 */
	private void requestStorageThenSet(final int type, final int position)
	{
		pendingPermissionType = type;
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Check if user has previously denied permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener clicks = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// pendingPermissionType equals the type saved above, so the
								// request code matches the case in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Audio266209.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);

								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								// Declining or cancelling the explanation clears the waiting
								// request, so a later permission result or settings return cannot
								// apply it.
								pendingPermissionType = -1;
								pendingPosition = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPosition = -1;
					}
				};

				// Show user explanation dialog then request permission in callback
				showPermissionDialog(getString(R.string.file_save_permission_request), clicks, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(Audio266209.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Write permission available, so continue
			switch (type)
			{
				case 1:
				{
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			// Clears the request after applying it directly, because no permission callback will
			// arrive in this path.
			pendingPermissionType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Starts the manager's LOAD action with the playlist file name and the greatest accepted age
	 * in milliseconds. A maxAge of 0 asks for a fresh load. PlaylistManagerReceiver handles the
	 * outcome.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, Audio266209.this, Audio266209_PlaylistManager.class);

		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		Audio266209.this.startService(intent);
	}

	private void applyStreamInfo(AudioItem item, TrackInfo2 info)
	{
		String shoutcastStatus;

		// TrackInfo2.empty() is compared by reference, so only that same shared instance counts as
		// "no info".
		if ((info != null) && (info != TrackInfo2.empty()))
		{
			final String lineSep = System.getProperty("line.separator");

			if (info.getSongTitle().length() > 0)
			{
				// With a song title the text becomes the item title, a blank line, then the song.
				// For example "Station", blank line, "Song".
				trackTitle = item.title + lineSep + lineSep + info.getSongTitle();
			}
			else
			{
				trackTitle = item.title;
			}

			// Builds five lines of stream status: online or offline (status not 0 means online),
			// current and unique listeners, peak, maximum and bitrate.
			shoutcastStatus = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep
					+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackTitle = item.title;
			shoutcastStatus = "";
		}

		trackShoutcast = shoutcastStatus;
		// Streams carry no artist, album or year here, so those fields are cleared. The dialog
		// then hides their sections.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// currentTask and pendingItem are cleared at once, so the progress dialog's cancel
		// listener and onSaveInstanceState no longer see a request in flight.
		currentTask = null;
		pendingItem = null;

		if (handler != null)
		{
			// Posted to the main handler because this is called from a task callback, and the
			// dialog calls must run on the UI thread.
			handler.post(
					new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);

							applyStreamInfo(item, info);

							trackInfoScrollY = 0;
							showingTrackInfo = true;

							showDialog(DIALOG_TRACK_INFO);
							hasNewErrorHtml(item.url);
						}
					}
			);
		}
	}

	/**
	 * Applies the mode to the service and the list, saves it with commit() so the write finishes
	 * before returning, and shows the label when one is given. Menu choices pass null and show no
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String label)
	{
		if (service != null)
		{
			service.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefsData = getSharedPreferences(SOUNDBOARD_PREFERENCE_FILE, Context.MODE_PRIVATE);
		if (prefsData != null)
		{
			SharedPreferences.Editor prefsEditor = prefsData.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREFS_KEY_REPEAT_MODE, repeatMode.name());
				prefsEditor.commit();
			}
		}

		if ((label != null) && (label.length() > 0))
		{
			// Reuse a single toast so repeated taps replace the message
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(label);
				toast.show();
			}
		}
	}

	/**
	 * Works like setRepeatMode, for the shuffle mode under PREFS_KEY_SHUFFLE_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String label)
	{
		if (service != null)
		{
			service.setShuffleMode(shuffleMode);
		}

		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefsData = getSharedPreferences(SOUNDBOARD_PREFERENCE_FILE, Context.MODE_PRIVATE);
		if (prefsData != null)
		{
			SharedPreferences.Editor prefsEditor = prefsData.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREFS_KEY_SHUFFLE_MODE, shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if ((label != null) && (label.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(label);
				toast.show();
			}
		}
	}

	/**
	 * Returns true when the given URL is non-null and differs from lastErrorHtml. onPrepareDialog
	 * fetches stream details only in that case, and otherwise shows the dialog with empty info.
	 */
	private boolean hasNewErrorHtml(final String badSevenHtml)
	{
		boolean updated = false;

		if (badSevenHtml != null)
		{
			updated = !badSevenHtml.equals(lastErrorHtml);
		}

		return (updated);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		builder.show();
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package with request
	 * code 50. onActivityResult checks that code and resumes the request.
	 */
	private void requestWriteSettings(final int type, final int position)
	{
		pendingPermissionType = type;
		pendingPosition = position;
		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener clicks = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.evretec.ringtones"));
						Audio266209.this.startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingPermissionType = -1;
						pendingPosition = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPosition = -1;
			}
		};
		// Show user explanation dialog then request permission in callback
		showPermissionDialog(message, clicks, cancelListener);
	}

	/**
	 * Hands newList to the service while keeping the service's place in it. When the service holds
	 * a list other than the activity's playlist but the same list as newList, the service's
	 * current index is copied over.
	 */
	private void syncServicePlaylist(Playlist newList)
	{
		if ((service != null) && (newList != null))
		{
			Playlist serviceList = service.getPlaylist();
			if (serviceList != null)
			{
				Playlist.checkState();

				// When the service's list matches the activity's playlist, no index is carried
				// over. Only the playback state is copied below.
				if (!serviceList.matches((Object)playlist))
				{
					if (!serviceList.isSameAs(newList))
					{
						return;
					}

					// Carry over the current track position from the service
					int index = serviceList.getCurrentIndex();
					// The service's index is kept only if newList has the same item there.
					// Otherwise the current item is looked up in newList, first as an item and
					// then by its URL. For example, service at index 3 on item X, with X at index
					// 5 in newList, gives 5.
					if ((index == -1) || (!AudioItem.areSame(newList.getItem(index), service.getCurrentItem())))
					{
						AudioItem currentItem = service.getCurrentItem();
						if (currentItem != null)
						{
							index = newList.indexOf(currentItem);
							if (index == -1)
							{
								index = newList.indexOf(currentItem.url);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1 or one out of range leaves newList's own current index
					// unchanged.
					if (newList.isValidIndex(index))
					{
						newList.setCurrentIndex(index);
					}
				}

				newList.playbackState = service.getPlaybackState();
			}

			service.setPlaylist(newList);
			service.playerType = 1;
		}
	}

	private void setTrackTitle(String text)
	{
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Marks the track as current in the list, then sends the service a play intent with the index,
	 * but only when the adapter yields an item and a service is bound. recyclerView must already
	 * be set.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		if (adapter != null)
		{
			item = (AudioItem)adapter.getItem(index);
		}

		if ((item != null) && (service != null))
		{
			// Replace whatever the service was playing with this playlist.
			service.setPlaylist(playlist);
			service.playerType = 1;
			service.setAutoPlay(false);

			Intent intent = new Intent(service.getPlayAction(), null, Audio266209.this, service.getClass());

			intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
			startService(intent);

			// Cleared so the next setTrackTitle looks the title view up again.
			trackTitleView = null;

			// The play intent is reused for binding when no connection exists yet. bindRequested
			// stops onStart from binding again.
			if (!bound)
			{
				bindRequested = true;

				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Hands the item, the list's asset folder and the sound type to SetRingtoneService. It refuses
	 * first when external storage is not mounted, when the position is invalid, or when the item
	 * is a live stream.
	 */
	private void setAsSound(int position, int type)
	{
		boolean externalStorageAvailable = isExternalStorageMounted();
		if (externalStorageAvailable)
		{
			AudioItem item = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}

				if (item != null)
				{
					if (item.source.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, describeSoundType(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony())
					{
						if (type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, describeSoundType(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException,
	 * but callers in this class pass only the ringtone, notification and alarm types.
	 */
	private String describeSoundType(int ringtoneType)
	{
		int resId = 0;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return (getString(resId));
	}

	private static boolean isExternalStorageMounted()
	{
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	/**
	 * Expands the refresh item's action view as a busy indicator. When the menu has not been
	 * created yet, refreshProgressing queues the request for onCreateOptionsMenu.
	 */
	@SuppressWarnings("deprecation")
	private void showRefreshAction()
	{
		// Show it now if the menu item exists, otherwise queue it.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressing = false;
		}
		else
		{
			refreshProgressing = true;
		}
	}

	@SuppressWarnings("deprecation")
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressing = false;
	}

	/**
	 * Registers an empty list, built with this screen's key, modes and owner class, as the
	 * manager's current playlist. It then asks the manager to fill it from the four resource
	 * arrays and save it. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
	 * hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Audio266209_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio266209/playlist_9";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();

		Playlist container = expander.build();

		Audio266209_PlaylistManager.setCurrentPlaylist(container);

		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266209_track_files);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266209_track_titles);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266209_track_descriptions);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266209_track_types);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	private void savePlaylist()
	{
		Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Audio266209_PlaylistManager.class);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// The manager saves its current playlist, so this list is set as current before the SAVE
		// action starts.
		Audio266209_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Creates the adapter on the first call and only swaps its list afterwards, then restores the
	 * scroll position. Auto-play fires only while the service is stopped or is paused on another
	 * list. autoPlayTrack is cleared either way.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266209));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if ((playlist != null) && (service != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean isMatch = playlist.isSameAs(service.getPlaylist());
				// Auto-play starts only when it cannot cut into this list's own playback: the
				// service is stopped, or it is paused on a different list. A service already
				// playing anything is left alone.
				if ((service.isStopped()) || ((service.isPaused()) && (!isMatch)))
				{
					playTrack(autoPlayTrack);
				}

				// Clear any pending action
				autoPlayTrack = -1;
			}
			else if (pendingAutoPlay)
			{
				boolean isMatch = playlist.isSameAs(service.getPlaylist());
				if ((service.isStopped()) || ((service.isPaused()) && (!isMatch)))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}

			// Clear any pending action
			pendingAutoPlay = false;
		}
	}

	/**
	 * Reads the mode from preferences first. Because OFF is the default there, the result is null
	 * only when no preferences object is returned, and then the list, then the service, then OFF
	 * are used.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (service != null)
			{
				repeatMode = service.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return (repeatMode);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (service != null)
			{
				shuffleMode = service.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return (shuffleMode);
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode loaded = null;

		SharedPreferences prefsData = getSharedPreferences(SOUNDBOARD_PREFERENCE_FILE, Context.MODE_PRIVATE);
		if (prefsData != null)
		{
			String repeatModeString = prefsData.getString(PREFS_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException when the stored text is not a RepeatMode
			// constant name.
			loaded = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		return (loaded);
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode loaded = null;

		SharedPreferences prefsData = getSharedPreferences(SOUNDBOARD_PREFERENCE_FILE, Context.MODE_PRIVATE);
		if (prefsData != null)
		{
			String shuffleModeString = prefsData.getString(PREFS_KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			loaded = Playlist.ShuffleMode.valueOf(shuffleModeString);
		}
		return (loaded);
	}

	private void restoreListPosition()
	{
		SharedPreferences prefsData = getPreferences(Context.MODE_PRIVATE);
		if (prefsData != null)
		{
			int listIndex = prefsData.getInt(PREFS_KEY_LIST_INDEX, 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// Saves the first fully visible row, or 0 when no row is fully visible, so
			// restoreListPosition can scroll back to it.
			int visibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (visibleItemIndex == RecyclerView.NO_POSITION)
			{
				visibleItemIndex = 0;
			}

			SharedPreferences prefsData = getPreferences(Context.MODE_PRIVATE);
			if (prefsData != null)
			{
				SharedPreferences.Editor prefsEditor = prefsData.edit();
				if (prefsEditor != null)
				{
					// Save the scroll position for the list
					prefsEditor.putInt(PREFS_KEY_LIST_INDEX, visibleItemIndex);
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds this same list, whether it is playing, paused or stopped.
	 */
	private boolean isPlaylistPlaying()
	{
		boolean active = (service != null) && (playlist != null) && (playlist.isSameAs(service.getPlaylist()));
		return (active);
	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		boolean granted;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			granted = Settings.System.canWrite(this);
		}
		else
		{
			granted = true;
		}
		return (granted);
	}

	private boolean hasTelephony()
	{
		// Assumes a phone when no TelephonyManager is available. Otherwise a phone type of NONE
		// means no telephony.
		boolean hasPhone = true;
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null)
		{
			hasPhone = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return (hasPhone);
	}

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
	 * Each menu entry uses its action as the group id and the row position as the item id, which
	 * onContextItemSelected decodes. The ringtone entry is offered only when the device has
	 * telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && (playlist.isValidIndex(position)))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if ((ringtoneEnabled) && (hasTelephony()))
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Audio266209_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return (ACTIVITY_TYPE_FOR_ANALYTICS);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return (false);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isDetailActivity()
	{
		return (false);
	}

	@Override
	protected boolean isParentReachable()
	{
		return (parentHelper.isReachable(this, "material"));
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return (true);
	}

	/**
	 * Request code 50 comes from requestWriteSettings. When the grant was given, the waiting
	 * request continues into the storage permission step. Otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingPosition != -1)
				{
					// Retry the request that was waiting for the settings permission
					requestStorageThenSet(pendingPermissionType, pendingPosition);
				}
			}
			else
			{
				pendingPermissionType = -1;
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

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int rid = view.getId();

			// Play gives the service this list and starts at the list's current index, or 0 when
			// there is no list.
			if (rid == R.id.play)
			{
				if (service != null)
				{
					// Give the service a copy of the Playlist.
					service.setPlaylist(playlist);
					service.playerType = 1;

					Intent intent = new Intent(service.getPlayAction(), null, Audio266209.this, service.getClass());
					intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (rid == R.id.pause)
			{
				if (service != null)
				{
					Intent intent = new Intent(service.getPauseAction(), null, Audio266209.this, service.getClass());
					startService(intent);
				}
			}
			else if (rid == R.id.stop)
			{
				if (service != null)
				{
					Intent intent = new Intent(service.getStopAction(), null, Audio266209.this, service.getClass());
					startService(intent);
				}
			}
			else if (rid == R.id.prev)
			{
				// When the service holds this list, previous and next go to the service. Otherwise
				// only the list's current index moves and the rows are redrawn, so nothing starts
				// playing.
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(service.getRewindAction(), null, Audio266209.this, service.getClass());
					startService(intent);
				}
				else
				{
					// Just update the current item for rewind.
					if (playlist != null)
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
			}
			else if (rid == R.id.next)
			{
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(service.getSkipAction(), null, Audio266209.this, service.getClass());
					startService(intent);
				}
				else
				{
					// Just update the current item for advance.
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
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
			}
			else if (rid == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE starting from the saved mode, and shows a
				// toast with the new state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				String label;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;

					label = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

					label = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(shuffleMode, label);
			}
			else if (rid == R.id.indicator_repeat)
			{
				// Each tap steps the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
				// announcing each new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
					{
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						String label = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, label);
						break;
					}

					case ONE_TRACK:
					{
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						String label = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, label);
						break;
					}

					case ALL_TRACKS:
					{
						repeatMode = Playlist.RepeatMode.OFF;
						String label = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, label);
						break;
					}

					default:
					{
						break;
					}
				}
			}
		}
	}

	/**
	 * The group id picks the action and the item id is the row position. An item id of -1 or an
	 * unknown group goes to the superclass. Group 6 starts the track-info progress dialog, whose
	 * onPrepareDialog fetches the details.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();

		if (position == -1)
		{
			return (super.onContextItemSelected(item));
		}

		int groupId = item.getGroupId();

		if (groupId == 6)
		{
			if (this.playlist != null)
			{
				AudioItem selectedItem = this.playlist.getItem(position);
				if (selectedItem != null)
				{
					pendingItem = selectedItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return (true);
		}

		boolean isSameAsActivePlaylist;

		switch (groupId)
		{
			case 1:
			{
				if (ringtoneEnabled)
				{
					// Without the write-settings grant, the system screen is opened first and
					// onActivityResult continues the request. With it, the storage permission is
					// checked next.
					if (canWriteSettings())
					{
						requestStorageThenSet(1, position);
					}
					else
					{
						requestWriteSettings(1, position);
					}
				}
				break;
			}

			case 2:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestStorageThenSet(2, position);
					}
					else
					{
						requestWriteSettings(2, position);
					}
				}
				break;
			}

			case 3:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestStorageThenSet(3, position);
					}
					else
					{
						requestWriteSettings(3, position);
					}
				}
				break;
			}

			case 4:
			{
				if (shareEnabled)
				{
					Intent intent = null;

					if (this.playlist != null)
					{
						AudioItem audio = this.playlist.getItem(position);
						if (audio != null)
						{
							String description = describeItem(audio);

							if (description.length() == 0)
							{
								description = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							// must set type to "text/plain" in order to properly share a string
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}

			// Downloads a cacheable, non-live item, then plays it. The play intent carries the
			// index, list id, manager prefix, title, and a PendingIntent that reloads the saved
			// list.
			case 11:
			{
				if (this.playlist != null)
				{
					AudioItem item2 = this.playlist.getItem(position);
					if ((item2 != null) && (item2.isCacheable()) && (!item2.source.isLive()))
					{
						// Distinct request codes from RequestCodes.next() keep the two
						// PendingIntents apart, so neither is matched with an earlier
						// PendingIntent for the same intent.
						int requestCode = RequestCodes.next();
						Playlist currentList = this.playlist;

						String toastText = item2.title;

						// Intent that plays the item once the download has finished
						Intent doneIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
						doneIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
						doneIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
						if (currentList != null)
						{
							doneIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", currentList.id);
						}
						doneIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266209_PlaylistManager.getActionPrefix());

						if ((toastText != null) && (!toastText.isEmpty()))
						{
							doneIntent.putExtra("com.evretec.ringtones.extra.TITLE", toastText);
						}

						Intent reloadIntent = Audio266209_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0);
						doneIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", loadIntent);

						PendingIntent doneIntent2 = PendingIntent.getService(this, requestCode, doneIntent, 0);
						if (doneIntent2 != null)
						{
							// The bound cache service is called directly when there is one.
							// Otherwise the same download is sent as an intent to
							// AudioCacheService with the PendingIntent as its auto-play intent.
							if (cacheService != null)
							{
								cacheService.download(item2.url, false, true, doneIntent2);
							}
							else
							{
								Intent cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", item2.url);
								cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
								// Delivered after the service has downloaded the content
								cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", doneIntent2);

								startService(cacheIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			// Downloads a cacheable, non-live item without playing it afterwards, through the
			// bound cache service or through an intent.
			case 12:
			{
				if (this.playlist != null)
				{
					AudioItem item2 = this.playlist.getItem(position);
					if ((item2 != null) && (item2.isCacheable()) && (!item2.source.isLive()))
					{
						if (cacheService != null)
						{
							cacheService.downloadFile(item2.url);
						}
						else
						{
							Intent cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", item2.url);
							cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			}

			case 13:
			{
				if ((this.playlist != null) && (cacheService != null))
				{
					AudioItem audio = this.playlist.getItem(position);
					if (audio != null)
					{
						cacheService.cancelDownload(audio.url);
					}
				}
				break;
			}

			case 14:
			case 15:
			{
				playTrack(position);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Pause and stop act only when the service holds this list and the row's item can be
			// played. They then keep the service on this player type with auto-play off.
			case 16:
			{
				isSameAsActivePlaylist = (service != null) && (this.playlist != null) && (this.playlist.isSameAs(service.getPlaylist())) && (this.playlist.isPlayable(position));

				if (isSameAsActivePlaylist)
				{
					service.playerType = 1;
					service.setAutoPlay(false);

					Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
					startService(intent);
				}
				break;
			}

			case 17:
			{
				isSameAsActivePlaylist = (service != null) && (this.playlist != null) && (this.playlist.isSameAs(service.getPlaylist())) && (this.playlist.isPlayable(position));

				if (isSameAsActivePlaylist)
				{
					service.playerType = 1;
					service.setAutoPlay(false);

					Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
					startService(intent);
				}
				break;
			}

			// Resets playback when the service is on this list, and sets the item's cached size to
			// 0 when a cache service is bound. The rows are redrawn only when one of these
			// happened.
			case 18:
			{
				if ((service != null) && (this.playlist != null))
				{
					boolean changed = false;

					isSameAsActivePlaylist = (this.playlist.isSameAs(service.getPlaylist())) && (this.playlist.isPlayable(position));

					if (isSameAsActivePlaylist)
					{
						service.playerType = 1;
						service.setAutoPlay(false);

						service.resetPlayback();

						if (cacheService != null)
						{
							cacheService.setItemSize(this.playlist.getUrl(position), 0);
						}

						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemSize(this.playlist.getUrl(position), 0);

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
			}

			// Deletes the item's cached file through the bound cache service, or otherwise with a
			// DELETE intent.
			case 19:
			{
				if (this.playlist != null)
				{
					AudioItem item2 = this.playlist.getItem(position);
					if (item2 != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(item2.url);
						}
						else
						{
							Intent cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", item2.url);
							startService(cacheIntent);
						}
					}
				}
				break;
			}

			default:
			{
				return (super.onContextItemSelected(item));
			}
		}

		return (true);
	}

	/**
	 * Sets up the list view, restores saved dialog and refresh state, reads the auto-play extra,
	 * then gets the playlist. Either it asks the manager to load it, or it builds it from the
	 * resource arrays and shows it at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio266209_activity_title);

		recyclerView = findViewById(R.id.recycler);

		// Ensure changes in content don't change layout size
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = ThemeHelper.getThemeColor(this);
		}

		boolean shouldLoadAudio;

		if (savedInstanceState != null)
		{
			// shouldLoadAudio starts as the saved ShowingTrackInfo flag and also becomes true when
			// a track-info request was in flight. It then forces a fresh load below.
			shouldLoadAudio = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = shouldLoadAudio;
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
			if (pendingItem != null)
			{
				shouldLoadAudio = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshProgressing = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			shouldLoadAudio = false;
		}

		Intent intent = getIntent();

		// The AutoPlayTrack extra is only read on a fresh launch, so recreating after rotation
		// does not start playback again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		// Cancel any automatic actions
		pendingAutoPlay = false;

		// While the manager is already loading or expanding, no new load is started; its broadcast
		// delivers the list.
		if (!Audio266209_PlaylistManager.isLoadingOrExpanding(this))
		{
			// An expandable list is loaded through the manager, accepting a saved copy up to one
			// day old. A maxAge of 0 forces a reload when track info is being shown or fetched.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio266209_track_types, R.array.Audio266209_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Reload at most daily, or always when track info is being shown or fetched
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				if ((showingTrackInfo) || (shouldLoadAudio))
				{
					maxAgeMillis = 0L;
				}

				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// A list that cannot be expanded is built here straight from the four resource
				// arrays and shown without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio266209/playlist_9";

				expander = expander.addTracks(this, R.array.Audio266209_track_files, R.array.Audio266209_track_titles, R.array.Audio266209_track_descriptions, R.array.Audio266209_track_types);

				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();

				playlist = expander.build();

				refreshList();
			}
		}
		else
		{
			// The manager is busy, so its broadcast will deliver the list. Only the flags are set,
			// and only on a fresh launch, because a restored state already carries them.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio266209_track_types, R.array.Audio266209_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio266209_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// Records the starting rotation for the comparison in onPause.
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		if (display != null)
		{
			rotation = display.getRotation();
		}
	}

	/**
	 * Both ways of closing the track-info dialog clear showingTrackInfo, so saved state will not
	 * reopen it. Cancelling the progress dialog cancels a running info task and drops the pending
	 * item.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return (dialog);
	}

	/**
	 * The share item is kept only when shareInActionBar is set, and then it is pinned to the
	 * action bar. The refresh item is kept only when needRefreshAction is set, and a spinner
	 * queued before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		if (shareInActionBar)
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
			if (refreshProgressing)
			{
				this.showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * The task is cancelled and the service reference dropped, so late callbacks cannot reach a
	 * finished activity.
	 */
	@Override
	public void onDestroy()
	{
		// Stop playback unless the activity is only being recreated
		if ((service != null) && (!configChanging) && (service.isPlaying()))
		{
			Intent intent = new Intent(service.getStopAction(), null, Audio266209.this, service.getClass());
			startService(intent);
		}

		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingItem = null;

		service = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		Playlist.RepeatMode newRepeatMode;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(Audio266209.this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
			}

			// Saves the scroll position before rebuilding, so restoreListPosition can return to it
			// once the expanded list arrives.
			case R.id.refresh:
			{
				saveListPosition();

				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newRepeatMode, null);

					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					newRepeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newRepeatMode, null);

					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newRepeatMode, null);

					handled = true;
				}
				break;
			}

			case R.id.share:
			{
				String sharingText = "";

				// With a service track, the text is the now-playing description, unless it is the
				// no_track text, followed by the item URL. Otherwise it is built from the list's
				// current item. An empty result falls back to the app name.
				if ((service != null) && (service.hasTrack()))
				{
					String description = service.getNowPlayingText();
					if ((description != null) && (description.length() > 0) && (!description.equals(getString(R.string.no_track))))
					{
						sharingText = getString(R.string.listening_to, description);
					}

					AudioItem currentItem = service.getCurrentItem();
					if ((currentItem != null) && (currentItem.hasUrl()))
					{
						if (sharingText.length() > 0)
						{
							sharingText += " ";
						}

						sharingText += currentItem.url;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					sharingText = describeItem(playlist.getCurrentItem());
				}

				if (sharingText.length() == 0)
				{
					sharingText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				// must set type to "text/plain" in order to properly share a string
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, sharingText);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

				if (playlist != null)
				{
					setShuffleMode(newShuffleMode, null);

					handled = true;
				}
				break;
			}

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;

				if (playlist != null)
				{
					setShuffleMode(newShuffleMode, null);

					handled = true;
				}
				break;
			}

			case R.id.stop:
			{
				if (service != null)
				{
					Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
					startService(intent);
				}

				handled = true;
				break;
			}

			default:
			{
				handled = false;
				break;
			}
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Stops playback when the rotation is unchanged, meaning the user is leaving rather than
	 * rotating. For example, created at rotation 0 and paused after turning to 1, playback
	 * continues.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		if ((service != null) && (service.isPlaying()))
		{
			Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

			if (display != null)
			{
				// Only stop playback when the pause is not caused by a rotation
				int currentRotation = display.getRotation();
				if (rotation == currentRotation)
				{
					Intent intent = new Intent(service.getStopAction(), null, Audio266209.this, service.getClass());
					startService(intent);
				}
			}
		}

		// The scroll position is saved on every pause, so it is restored when the list is shown
		// again.
		saveListPosition();

		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Fills the track-info dialog from the track* fields. Artist, album, year, stream status
		// and description each show with their heading and underline only when the text is not
		// empty, and are hidden otherwise.
		if (id == DIALOG_TRACK_INFO)
		{
			if ((showingTrackInfo) && (trackInfoView != null))
			{
				TextView titleView = trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					if ((trackTitle != null) && (trackTitle.length() > 0))
					{
						titleView.setText(trackTitle);
					}
					else
					{
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				View artistUnderline = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = trackInfoView.findViewById(R.id.artist_text);
				if ((trackArtist != null) && (trackArtist.length() > 0))
				{
					if (artistHeader != null)
					{
						artistHeader.setVisibility(View.VISIBLE);
					}
					if (artistUnderline != null)
					{
						artistUnderline.setVisibility(View.VISIBLE);
					}
					if (artistView != null)
					{
						artistView.setText(trackArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeader != null)
					{
						artistHeader.setVisibility(View.GONE);
					}
					if (artistUnderline != null)
					{
						artistUnderline.setVisibility(View.GONE);
					}
					if (artistView != null)
					{
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				View albumUnderline = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = trackInfoView.findViewById(R.id.album_text);
				if ((trackAlbum != null) && (trackAlbum.length() > 0))
				{
					if (albumHeader != null)
					{
						albumHeader.setVisibility(View.VISIBLE);
					}
					if (albumUnderline != null)
					{
						albumUnderline.setVisibility(View.VISIBLE);
					}
					if (albumView != null)
					{
						albumView.setText(trackAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeader != null)
					{
						albumHeader.setVisibility(View.GONE);
					}
					if (albumUnderline != null)
					{
						albumUnderline.setVisibility(View.GONE);
					}
					if (albumView != null)
					{
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearUnderline = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = trackInfoView.findViewById(R.id.year_text);
				if ((trackYear != null) && (trackYear.length() > 0))
				{
					if (yearHeader != null)
					{
						yearHeader.setVisibility(View.VISIBLE);
					}
					if (yearUnderline != null)
					{
						yearUnderline.setVisibility(View.VISIBLE);
					}
					if (yearView != null)
					{
						yearView.setText(trackYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeader != null)
					{
						yearHeader.setVisibility(View.GONE);
					}
					if (yearUnderline != null)
					{
						yearUnderline.setVisibility(View.GONE);
					}
					if (yearView != null)
					{
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
				{
					if (shoutcastHeader != null)
					{
						shoutcastHeader.setVisibility(View.VISIBLE);
					}
					if (shoutcastUnderline != null)
					{
						shoutcastUnderline.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeader != null)
					{
						shoutcastHeader.setVisibility(View.GONE);
					}
					if (shoutcastUnderline != null)
					{
						shoutcastUnderline.setVisibility(View.GONE);
					}
					if (shoutcastView != null)
					{
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
				View descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
				if ((trackDescription != null) && (trackDescription.length() > 0))
				{
					if (descriptionHeader != null)
					{
						descriptionHeader.setVisibility(View.VISIBLE);
					}
					if (descriptionUnderline != null)
					{
						descriptionUnderline.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null)
					{
						descriptionView.setText(trackDescription);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							final Runnable scrollRunnable = new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							};

							// The scroll is posted so it runs after the dialog lays out its text.
							// Scrolling earlier would have no content height to scroll into.
							scrollView.post(scrollRunnable);
						}
					}
				}
				else
				{
					if (descriptionHeader != null)
					{
						descriptionHeader.setVisibility(View.GONE);
					}
					if (descriptionUnderline != null)
					{
						descriptionUnderline.setVisibility(View.GONE);
					}
					if (descriptionView != null)
					{
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Chooses how to fetch details. Live streams use StreamInfoTask, bundled assets use
			// AssetInfoTask, and any other item uses RemoteInfoTask. Each reports back to fill the
			// fields and open DIALOG_TRACK_INFO.
			final AudioItem item = pendingItem;

			if (item != null)
			{
				if (item.source.isLive())
				{
					boolean need7Html = hasNewErrorHtml(item.url);
					if (need7Html)
					{
						pendingItem = item;

						StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback()
						{
							@Override
							public void onMetadata(TrackInfo2 info)
							{
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String html, int responseCode)
							{
								// Only response codes -3 and -1 record the returned html in
								// lastErrorHtml. Other errors leave it unchanged.
								if ((responseCode == -3) || (responseCode == -1))
								{
									lastErrorHtml = html;
								}
							}
						};

						StreamInfoTask task = new StreamInfoTask(callback);
						currentTask = task;

						task.execute(item.url);
					}
					else
					{
						showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else
				{
					pendingItem = item;

					TrackInfoCallback callback = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							pendingItem = null;

							trackTitle = item.title;
							if (info != null)
							{
								trackArtist = info.artist;
								trackAlbum = info.album;
								trackYear = info.year;
							}
							else
							{
								trackArtist = "";
								trackAlbum = "";
								trackYear = "";
							}
							trackShoutcast = "";
							trackDescription = item.description;

							trackInfoScrollY = 0;
							showingTrackInfo = true;
							currentTask = null;

							showDialog(DIALOG_TRACK_INFO);
						}
					};

					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						currentTask = task;

						try
						{
							// The asset path is prefixed with the list's folder when there is one.
							// For example, folder sounds and URL a.mp3 open sounds/a.mp3.
							String filename = item.url;
							String folder = (playlist != null) ? playlist.folder : null;
							if ((folder != null) && (!"".equals(folder)))
							{
								filename = folder + "/" + filename;
							}

							AssetFileDescriptor descriptor = getAssets().openFd(filename);
							task.execute(descriptor);
						}
						catch (IOException ioex)
						{
							// When the asset cannot be opened, the dialog still opens after
							// posting to the main thread, showing only the title and description.
							ioex.printStackTrace();

							// The asset is not available, so show the info without metadata
							currentTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(
										new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(DIALOG_GETTING_TRACK_INFO);
												pendingItem = null;
												currentTask = null;

												trackTitle = item.title;
												trackArtist = "";
												trackAlbum = "";
												trackYear = "";
												trackShoutcast = "";
												trackDescription = item.description;

												trackInfoScrollY = 0;
												showingTrackInfo = true;

												showDialog(DIALOG_TRACK_INFO);
											}
										}
								);
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(callback);
						currentTask = task;
						task.execute(item.url);
					}
				}
			}
			else
			{
				// With no item to describe, the progress dialog is removed and a toast reports the
				// failure.
				if (handler != null)
				{
					handler.post(
							new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									Toast.makeText(Audio266209.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
								}
							}
					);
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the repeat submenu entry that matches the current mode. OFF and any other mode
		// select repeat_mode_off.
		MenuItem repeatSubItem = menu.findItem(R.id.repeat_mode);
		if (repeatSubItem != null)
		{
			SubMenu repeatSubMenu = repeatSubItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatSubItemId = R.id.repeat_mode_off;

				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						repeatSubItemId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS:
					{
						repeatSubItemId = R.id.repeat_mode_all;
						break;
					}

					default:
					{
						break;
					}
				}

				MenuItem selected = repeatSubMenu.findItem(repeatSubItemId);
				if (selected != null)
				{
					selected.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types from requestStorageThenSet. After any result,
	 * granted or not, the waiting request is cleared so it cannot run twice.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionType = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For an expandable list, an EXPANDED status starts a new expand, and a SAVED status
		// reloads the saved file if it is at most a day old.
		if (playlistExpandable)
		{
			AdManager.resume();

			PlaylistStatus state = Audio266209_PlaylistManager.getStatus(Audio266209.this);

			if (state == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (state == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Runs only when the activity is recreated for a configuration change, so it marks that case
	 * before onDestroy runs.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;

		return (super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The keys written here are read back in onCreate. The scroll offset is taken from the
		// live dialog view so the reopened dialog returns to it.
		if (pendingItem != null)
		{
			savedInstanceState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastErrorHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressing);

		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the playback service at most once per start, then registers the three local
	 * receivers. The null checks keep a receiver from being registered twice.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if ((!bound) && (!bindRequested))
		{
			bindRequested = true;

			Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);

			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
			filter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
			filter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
			filter.addAction("com.evretec.ringtones.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
			filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
			filter.addAction(ACTION_PLAYLIST_SAVED);
			filter.addAction(ACTION_PLAYLIST_EXPANDED);
			filter.addAction(ACTION_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, then cancels the
	 * cache task, unbinds, unregisters the receivers and drops view references. This mirrors
	 * onStart.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if ((playlistExpandable) && (!Audio266209_PlaylistManager.isSavingOrExpanding(this)))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (bound)
		{
			unbindService(playbackConnection);
			bound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor)
	{
		// A swatch colour of -1 is ignored, and the previous toolbarColor is kept.
		if (swatchRgb != -1)
		{
			toolbarColor = swatchRgb;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Stop playback when leaving, unless the activity is only being recreated
		if ((service != null) && (!configChanging) && (service.isPlaying()))
		{
			Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
			startService(intent);
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
}
