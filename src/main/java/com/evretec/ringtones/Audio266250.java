/*
 * Shows a fixed list of audio tracks described by resource arrays and lets the user play them
 * through a bound audio service, set one as a ringtone, notification or alarm sound, share it,
 * manage its cached download and view its track info. The playlist is either built in place from
 * those arrays or comes from Audio266250_PlaylistManager, a started service that loads a saved
 * copy or expands the arrays and replies by local broadcast. Most methods share the playlist field
 * and audioService, which exists only between onServiceConnected and the unbind in onStop, hence
 * the null checks before each playback action.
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

import com.evretec.ringtones.CacheItem.CacheState;
import com.evretec.ringtones.Playlist.RepeatMode;
import com.evretec.ringtones.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Passes itself as the first three PlaylistAdapter constructor arguments in refreshList, so row
 * clicks arrive in onItemClick and row context menus are built in onCreateItemContextMenu, whose
 * item ids later come back to onContextItemSelected as track indexes.
 */
public class Audio266250 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * The broadcast action and extra names must equal the strings the audio and playlist services
	 * use, because onStart builds its IntentFilters from these constants and the receivers
	 * dispatch by comparing the action with equals.
	 */
	private static final String BROADCAST_ACTION_STATE_CHANGED = "com.evretec.ringtones" + ".broadcast.STATE_CHANGED";
	private static final String BROADCAST_ACTION_POSITION_CHANGED = "com.evretec.ringtones" + ".broadcast.POSITION_CHANGED";
	private static final String BROADCAST_ACTION_NOW_PLAYING_TEXT_CHANGED = "com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_ACTION_TRACK_CHANGED = "com.evretec.ringtones.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ACTION_ERROR = "com.evretec.ringtones.broadcast.ERROR";

	private static final String EXTRA_STATE = "com.evretec.ringtones.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.evretec.ringtones.extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = "com.evretec.ringtones.extra.ERROR_MESSAGE";
	private static final String EXTRA_TRACK_INDEX = "com.evretec.ringtones.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.evretec.ringtones.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.evretec.ringtones.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "com.evretec.ringtones.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_FROM_URI = "com.evretec.ringtones.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.evretec.ringtones.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.evretec.ringtones.extra.AUTOPLAY_INTENT";

	/**
	 * Actions for started-service requests; the cache actions are used only when cacheService is
	 * not bound, and the download or delete request then travels as an intent with EXTRA_FROM_URI
	 * instead of a direct call.
	 */
	private static final String AUDIO_ACTION_PLAY = "com.evretec.ringtones.audio.action.PLAY";
	private static final String SOUNDBOARD_ACTION_START = "com.evretec.ringtones.soundboard.action.START";
	private static final String CACHE_ACTION_DOWNLOAD = "com.evretec.ringtones.AudioCache.action.DOWNLOAD";
	private static final String CACHE_ACTION_DELETE = "com.evretec.ringtones.AudioCache.action.DELETE";

	private static final String PLAYLIST_MANAGER_ACTION_LOAD = "com.evretec.ringtones.Audio266250.PlaylistManager.action.LOAD";
	private static final String PLAYLIST_MANAGER_ACTION_EXPAND = "com.evretec.ringtones.Audio266250.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_MANAGER_ACTION_SAVE = "com.evretec.ringtones.Audio266250.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_MANAGER_BROADCAST_ACTION_PLAYLIST_LOADED = "com.evretec.ringtones.Audio266250.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_MANAGER_BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.evretec.ringtones.Audio266250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_MANAGER_BROADCAST_ACTION_PLAYLIST_SAVED = "com.evretec.ringtones.Audio266250.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_MANAGER_BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.evretec.ringtones.Audio266250.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_MANAGER_BROADCAST_ACTION_ERROR = "com.evretec.ringtones.Audio266250.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_PLAYLIST_FILENAME = "com.evretec.ringtones.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_MAX_AGE = "com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_FILES_RES = "com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_TITLES_RES = "com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES = "com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_TYPES_RES = "com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING = "com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_STATUS = "com.evretec.ringtones.PlaylistManager.extra.STATUS";

	private static final String SET_RINGTONE_ACTION_RINGTONE_SET = "com.evretec.ringtones.SetRingtoneService.RINGTONE_SET";
	private static final String SET_RINGTONE_ACTION_ERROR = "com.evretec.ringtones.SetRingtoneService.ERROR";
	private static final String SET_RINGTONE_EXTRA_AUDIO_ITEM = "com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM";
	private static final String SET_RINGTONE_EXTRA_AUDIO_FOLDER = "com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER";
	private static final String SET_RINGTONE_EXTRA_RINGTONE_TYPE = "com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE";

	/**
	 * One file name goes with every load, expand and save request, so all three requests work on
	 * the same saved playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio266250_playlist.json";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Each value is both the permission type carried around with a track index and the request
	 * code given to requestPermissions; onRequestPermissionsResult switches on them to pick the
	 * RingtoneManager type.
	 */
	private static final int RINGTONE_SAVE_PERMISSION_ID = 1;
	private static final int NOTIFICATION_SAVE_PERMISSION_ID = 2;
	private static final int ALARM_SAVE_PERMISSION_ID = 3;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Repeat and shuffle modes are stored by enum name in this named preferences file, while the
	 * scroll position under SAVED_LIST_INDEX goes to the activity's own getPreferences file; the
	 * two are separate stores.
	 */
	private static final String APP_PREFS_NAME = "com.evretec.ringtones.SoundBoardActivity";
	private static final String SAVED_LIST_INDEX = "listIndex";
	private static final String SAVED_REPEAT_MODE = "REPEAT_MODE";
	private static final String SAVED_SHUFFLE_MODE = "SHUFFLE_MODE";

	private static final String ANALYTICS_ACTIVITY_TYPE = "Soundboard";

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean enabled = true;

	/**
	 * Minus one means not yet resolved; onCreate replaces it with ThemeHelper's value, which the
	 * share paths use to look up the app name.
	 */
	int themeIndex = -1;
	private MenuItem refreshMenuItem;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set when a refresh animation was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu replays startRefreshAnimation while it is true.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it only for an
	 * expandable playlist, and the bundle carries it across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Last text given to setTrackTitle, kept so onCreate can show it again after recreation.
	 */
	private String statusText;
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD_7HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * True while the result dialog should show data; onPrepareDialog fills the view only when it
	 * is set, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a fetch is pending. It is saved as a
	 * parcelable, and finding it in the bundle makes onCreate load the playlist with a maximum age
	 * of zero.
	 */
	AudioItem trackInfoItem;
	int trackInfoScrollY;
	/**
	 * Records the sourceHtml reported by the live-stream error callback for statuses -3 and -1;
	 * isNewBadHtml compares an item's url with it so the same failing stream is not fetched again.
	 */
	volatile String lastBadHtml;
	TrackInfoTask trackInfoTask;
	private static final int ASSET_TRACK_INFO_DIALOG_ID = 2;

	private static final int GET_TRACK_INFO_DIALOG_ID = 3;
	/**
	 * True when the track arrays are expanded by Audio266250_PlaylistManager; false means onCreate
	 * builds the playlist directly and onRestart skips all manager work.
	 */
	private boolean playlistExpandable;
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Together these give the expander path: PLAYLIST_FOLDER + "/" + "playlist_" + 50 yields
	 * Audio266250/playlist_50, built the same way in onCreate and expandPlaylist.
	 */
	private static final String PLAYLIST_FOLDER = "Audio266250";
	private static final int PLAYLIST_ID = 50;
	private static final String APP_GRID_ID = "material";

	private Playlist playlist;
	private PlaylistLoader cacheLoader;
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final String MERGED_CACHE_FILENAME = "Audio266250_cache.dat";

	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * serviceBound follows the connection callbacks, while bindRequested is set as soon as
	 * bindService is called so a second onStart before the connection arrives does not bind again;
	 * onStop clears both.
	 */
	private boolean serviceBound;
	/**
	 * Asks for playback from track 0 once both playlist and service are ready; onCreate clears it,
	 * and onServiceConnected or refreshList consumes it.
	 */
	private boolean startPlaybackPending;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * During a configuration change onPause runs first and clears this, then
	 * onRetainCustomNonConfigurationInstance sets it before onDestroy, so onDestroy sees true and
	 * leaves playback running.
	 */
	private boolean configChanging;

	/**
	 * Permission type and track index waiting for a permission answer; -1 in either means nothing
	 * is pending. Both are plain fields and are not put in the bundle.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_ID = 50;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast statusToast = null;

	private static final int PLAYLIST_TYPE_RES_ID = R.array.Audio266250_track_types;
	private static final int PLAYLIST_FILES_RES_ID = R.array.Audio266250_track_files;
	private static final int PLAYLIST_TITLES_RES_ID = R.array.Audio266250_track_titles;
	private static final int PLAYLIST_DESCRIPTIONS_RES_ID = R.array.Audio266250_track_descriptions;

	private int flagMaskPrimary = -536870913;
	private int flagMaskSecondary = -536870913;

	/**
	 * These gate both the entries offered in onCreateItemContextMenu and the handling in
	 * onContextItemSelected, so turning one off both hides and blocks the action.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	private boolean shareInToolbar = false;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private boolean titleVisible = false;

	private int toolbarColor;

	/**
	 * Created with the activity, so runnables posted to it from the track-info callbacks run on
	 * the main thread's looper.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation at creation; onPause stops playback only when the rotation still equals this value,
	 * which lets a rotation pass without stopping the track.
	 */
	private int initialRotation = -1;

	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 when none; whichever of
	 * onServiceConnected or refreshList can act first consumes it.
	 */
	private int autoPlayTrack = -1;

	private boolean bindRequested;

	private boolean cacheBound;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask syncTask;

	/**
	 * Binding callbacks for the playback service: on connect the service either receives this
	 * activity's playlist or its own copy of the same playlist is adopted here, then any pending
	 * start runs.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries the service through serviceRef; the result is tested for null
			// below before use.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			if (playlist != null && audioService != null)
			{
				// Three outcomes: a service with no or an empty playlist gets this one; a service
				// holding the same playlist keeps its copy, which becomes the activity's and the
				// adapter's so index and state are shared; a service holding some other playlist
				// is left alone.
				Playlist sp = audioService.getPlaylist();
				if (sp == null || sp.size() == 0)
				{
					// Set playlist if service doesn't already have one
					//
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(sp))
				{
					// Adopt the service's copy of the same playlist
					//
					playlist = sp;
					audioService.playerType = 1;
					audioService.setAutoStart(false);
					// Update the list adapter's playlist reference to the current
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(sp);
					}
				}

				// A launch autoplay takes priority over startPlaybackPending and both are cleared,
				// so playback starts only once per connection.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
					return;
				}
				else if (startPlaybackPending)
				{
					playTrack(0);
					startPlaybackPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

			// Each connection selects CACHE_FILE and then calls mergeAndDelete with
			// MERGED_CACHE_FILENAME; nothing else in this activity selects a cache file.
			cacheService.selectFile(CACHE_FILE);
			cacheService.mergeAndDelete(MERGED_CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// cacheLoader is dropped together with the binding.
			cacheLoader = null;
		}
	};

	// Toggles the visibility of the current time view
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Applies the flag and then flips it, so successive ticks alternate: a tick that
				// finds it true shows the view, and the next one hides it.
				if (titleVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Reads the playback position from the service and repeats every 1000 ms through the seek
	 * bar's message queue while the service reports playing; once playback stops it is not
	 * re-posted, so a caller has to post it again when playback resumes.
	 */
	private Runnable progressUpdater = new Runnable() 
	{
		@Override
		public void run() 
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();

					// A position of -1 gets the fixed 0:00 label instead of a formatted time.
					if (position != -1)
					{
						seekBar.setProgress(position);
						// The time view is looked up lazily and cached in the field on first
						// success.
						if (currentTimeView == null)
							currentTimeView = findViewById(R.id.time_current);
						if (currentTimeView != null)
							currentTimeView.setText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						if (currentTimeView == null)
							currentTimeView = findViewById(R.id.time_current);
						if (currentTimeView != null)
							currentTimeView.setText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private static final String CONTENT_TYPE_TEXT_PLAIN = "text/plain";
	private static final String EXTRA_TEXT = Intent.EXTRA_TEXT;
	private static final String ACTION_SEND = Intent.ACTION_SEND;

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, APP_GRID_ID);
	}

	private static String getAnalyticsEventName()
	{
		return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
	}

	/**
	 * Builds the share text: the title, then whichever of artist, album and year exist, in
	 * parentheses and separated by commas, then the url if the item has one; an untitled item uses
	 * only its url. For title T, album A, year Y and no artist the text is T (A, Y). The result is
	 * always wrapped by the listening_to string, even when the inner text is empty.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;

			if (title != null && title.length() > 0)
			{
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";

					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", ";
							title += album;
						}
						if (hasYear)
						{
							title += ", ";
							title += year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							title += album;
							if (hasYear)
							{
								title += ", ";
								title += year;
							}
						}
						else
						{
							if (hasYear)
								title += year;
						}
					}

					title += ")";
				}

				text = title;

				// hasUrl decides here, while the untitled branch below tests url directly for null
				// and length.
				if (item.hasUrl())
				{
					if (title.length() > 0)
					{
						text += " ";
					}
					text += item.url;
				}
			}
			else
			{
				String url = item.url;
				if (url != null && url.length() > 0)
				{
					text = item.url;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * The request code is the permission type set in handleSaveRequest; on a grant the stored
	 * index goes to setRingtone with the matching RingtoneManager type, and on a denial nothing is
	 * set. The pending pair is cleared in every case, including codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(
		  int requestCode
		, String permissions[]
		, int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_SAVE_PERMISSION_ID:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_SAVE_PERMISSION_ID:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_SAVE_PERMISSION_ID:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionIndex = -1;

	}

	/**
	 * Records the pair, then asks for external storage write access if it is not held: when a
	 * rationale is due it shows a dialog whose OK requests the permission, otherwise it requests
	 * directly, and the answer arrives in onRequestPermissionsResult. If access is already granted
	 * it calls setRingtone at once and clears the pair.
	 */
	private void handleSaveRequest(int permissionType, int index)
	{
		this.pendingPermissionType = permissionType;
		this.pendingPermissionIndex = index;

		if (ContextCompat.checkSelfPermission(this
			, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this
	            , Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
	            showPermissionDialog(
			              getString(R.string.file_save_permission_request)
		                , new DialogInterface.OnClickListener() 
		                {
					        @Override
					        public void onClick(DialogInterface dialog, int which)
					        {
						        switch (which)
						        {
						            case DialogInterface.BUTTON_POSITIVE:
				                        // pendingPermissionType is the request code, so
				                        // onRequestPermissionsResult can map it back to a ringtone
				                        // type.
				                        ActivityCompat.requestPermissions(Audio266250.this,
				                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                                pendingPermissionType);

						                break;
						            case DialogInterface.BUTTON_NEGATIVE:
							            pendingPermissionType = -1;
			                            pendingPermissionIndex = -1;
						                break;
						            default:
							            pendingPermissionType = -1;
			                            pendingPermissionIndex = -1;
				                        break;
						        }
					        }
				         }
				       , new DialogInterface.OnCancelListener()
						   {
						       @Override
						       public void onCancel(DialogInterface dialog)
						       {
							       pendingPermissionType = -1;
			                       pendingPermissionIndex = -1;
						       }
						  }
		                );
            } 
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        }
        else
		{
            // Permission has already been granted
			switch (permissionType)
			{
		        // An unknown type matches no case and only clears the pending pair.
		        case RINGTONE_SAVE_PERMISSION_ID:
			        setRingtone(index, RingtoneManager.TYPE_RINGTONE);
		            break;
		        case NOTIFICATION_SAVE_PERMISSION_ID:
			        setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
		            break;
		        case ALARM_SAVE_PERMISSION_ID:
			        setRingtone(index, RingtoneManager.TYPE_ALARM);
		            break;
	        }

			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument;
	 * dismissing the dialog goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message
		, DialogInterface.OnClickListener clickListener
		, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Asks the playlist manager to load the saved file, passing maxAgeMillis as the maximum age;
	 * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
	 * receiver expand the playlist instead.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD
			, null
			, this
			, Audio266250_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_PLAYLIST_MAX_AGE, maxAgeMillis);
		startService(intent);
	}

	// Brings the new playlist in line with the playlist the audio service is playing
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			// When the service has a playlist that differs in content from the current field but
			// is the same playlist as newPlaylist, the service's current track is carried over; a
			// different playlist returns early with no handoff. The playback state is copied
			// whenever the service has a playlist.
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					// Example: the service is at index 3 and newPlaylist's item 3 matches the
					// service's current item, so 3 is kept; if that item moved to 5, indexOf finds
					// 5; if neither item nor url is found the index stays -1 and setCurrentIndex
					// is skipped when isValidIndex rejects it.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOf(current.url);
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Reacts only while the service holds this activity's playlist: a state change redraws every
	 * row, a position change moves the seek bar and time label, and an error message replaces the
	 * track title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			if (!isPlaylistPlaying())
				return;

			if (BROADCAST_ACTION_STATE_CHANGED.equals(action))
			{
				String stateName = intent.getStringExtra(EXTRA_STATE);
				int type = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if (BROADCAST_ACTION_POSITION_CHANGED.equals(action))
			{
				if (seekBar != null)
				{
					int value = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(value);
					if (currentTimeView == null)
						currentTimeView = findViewById(R.id.time_current);
					if (currentTimeView != null)
						currentTimeView.setText(TimeFormatter.format(value));
				}
			}
			else if (BROADCAST_ACTION_ERROR.equals(action))
			{
				String errorText = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (errorText != null)
				{
					setTrackTitle(errorText);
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!SET_RINGTONE_ACTION_RINGTONE_SET.equals(action))
			{
				SET_RINGTONE_ACTION_ERROR.equals(action);
			}
		}
	}

	/**
	 * Handles the manager's replies. Loaded and expanded both take the manager's current playlist,
	 * reapply the stored repeat and shuffle modes, sync it with the service and redraw; only the
	 * loaded branch saves again, since expandPlaylist already sets the save-after-expanding flag.
	 * Not-loaded falls back to expanding, and an expanding error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (PLAYLIST_MANAGER_BROADCAST_ACTION_PLAYLIST_LOADED.equals(action))
			{
				// Only update the audio service's playlist reference if it
				// doesn't currently have a playlist loaded or the new
				// playlist is the same as the current playlist
				//
				boolean handoffPlaylists = false;
				// Decided before playlist is replaced, so it compares the service's playlist with
				// the old one.
				if (audioService != null)
				{
					Playlist sp = audioService.getPlaylist();
					if (sp == null || sp.isSameAs(playlist))
						handoffPlaylists = true;
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist current = Audio266250_PlaylistManager.getCurrentPlaylist();
				if (current != null)
				{
					playlist = current;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					refreshList();

					savePlaylist();

					if (handoffPlaylists)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			}
			else if (PLAYLIST_MANAGER_BROADCAST_ACTION_PLAYLIST_NOT_LOADED.equals(action))
			{
				// The saved playlist could not be loaded, so expand it instead
				//
				expandPlaylist();
			}
			else if (PLAYLIST_MANAGER_BROADCAST_ACTION_PLAYLIST_EXPANDED.equals(action))
			{
				// Only update the audio service's playlist reference if it
				// doesn't currently have a playlist loaded or the new
				// playlist is the same as the current playlist
				//
				boolean handoffPlaylists = false;
				if (audioService != null)
				{
					Playlist sp = audioService.getPlaylist();
					if (sp == null || sp.isSameAs(playlist))
						handoffPlaylists = true;
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist current = Audio266250_PlaylistManager.getCurrentPlaylist();
				if (current != null)
				{
					playlist = current;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					refreshList();

					if (handoffPlaylists)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				
				stopRefreshAnimation();
			}
			else if (PLAYLIST_MANAGER_BROADCAST_ACTION_ERROR.equals(action))
			{
				String status = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
				if (status != null)
				{
					// valueOf throws IllegalArgumentException if the extra is not a PlaylistStatus
					// name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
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

	/**
	 * Negative positions are ignored; anything else goes to playTrack.
	 */
	@Override
	public void onItemClick(int position) 
	{
		if (position < 0)
			return;

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the track index as its item id and a group per action, 1 ringtone, 2
	 * notification, 3 alarm and 4 share, which onContextItemSelected reads back; the ringtone
	 * entry also requires telephony hardware.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
			return;

		AudioItem item = playlist.getItem(index);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (ringtoneEnabled && hasTelephony())
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(4, index, 0, R.string.audio_context_menu_share);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() 
	{
		return getString(R.string.Audio266250_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() 
	{
		return ANALYTICS_ACTIVITY_TYPE;
	}

	@Override
	protected boolean getHandleCustomWindowColor() 
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() 
	{
		return true;
	}

	/**
	 * Returning from the write-settings screen: if access was granted and a pair is pending,
	 * handleSaveRequest runs next to check storage access; otherwise the pair is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == WRITE_SETTINGS_PERMISSION_ID)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1
						&& pendingPermissionIndex != -1)
				{
					handleSaveRequest(pendingPermissionType, pendingPermissionIndex);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts it at the current index, or 0 without a
	 * playlist; prev and next go through the service only while it holds this playlist, otherwise
	 * they just move the local cursor and redraw.
	 */
	@Override
	public void onClick(View v) 
	{
		if (v == null)
			return;

		int viewId = v.getId();

		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				Intent intent = new Intent(audioService.getPlayAction()
					, null
					, this
					, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
				intent.putExtra(EXTRA_PLAYER_TYPE, 1);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction()
					, null
					, this
					, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction()
					, null
					, this
					, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev)
		{
			if (isPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getRewindAction()
					, null
					, this
					, audioService.getClass());
				startService(intent);
			}
			else
			{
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
		else if (viewId == R.id.next)
		{
			if (isPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getSkipAction()
					, null
					, this
					, audioService.getClass());
				startService(intent);
			}
			else
			{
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
		else if (viewId == R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL counts as on, so the toggle from it always goes to
			// SEQUENTIAL.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
			{
				ShuffleMode mode = ShuffleMode.SHUFFLE;
				String message = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(mode, message);
			}
			else
			{
				ShuffleMode mode = ShuffleMode.SEQUENTIAL;
				String message = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(mode, message);
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each
			// step.
			RepeatMode currentMode = getRepeatMode();

			switch (currentMode)
			{
				case OFF:
					RepeatMode mode = RepeatMode.ONE_TRACK;
					String message = getString(R.string.repeating_current_song);
					setRepeatMode(mode, message);
					break;
				case ONE_TRACK:
					mode = RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(mode, message);
					break;
				case ALL_TRACKS:
					mode = RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					setRepeatMode(mode, message);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The item id carries the track index and the group id the action; -1 and unknown groups go to
	 * the superclass, and every handled group returns true even when its guard skipped the work.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) 
	{
		final int index = menuItem.getItemId();
		if (index == -1)
			return super.onContextItemSelected(menuItem);

		switch (menuItem.getGroupId())
		{
			case 6:
			{
				// Track info
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						trackInfoItem = item;
						showDialog(GET_TRACK_INFO_DIALOG_ID);
					}
				}
				break;
			}
			// Setting a sound needs two grants in turn: system write-settings access first,
			// requested through requestWriteSettingsPermission if absent, then storage access in
			// handleSaveRequest.
			case 1:
			{
				if (!ringtoneEnabled)
					break;
				if (canWriteSettings())
					handleSaveRequest(RINGTONE_SAVE_PERMISSION_ID, index);
				else
					requestWriteSettingsPermission(RINGTONE_SAVE_PERMISSION_ID, index);
				break;
			}
			case 2:
			{
				if (!notificationEnabled)
					break;
				if (canWriteSettings())
					handleSaveRequest(NOTIFICATION_SAVE_PERMISSION_ID, index);
				else
					requestWriteSettingsPermission(NOTIFICATION_SAVE_PERMISSION_ID, index);
				break;
			}
			case 3:
			{
				if (!alarmEnabled)
					break;
				if (canWriteSettings())
					handleSaveRequest(ALARM_SAVE_PERMISSION_ID, index);
				else
					requestWriteSettingsPermission(ALARM_SAVE_PERMISSION_ID, index);
				break;
			}
			case 4:
			{
				// Share
				if (!shareEnabled)
					break;
				
				// Builds the share text for the chosen row; with no playlist or no item only an
				// error toast is shown and no send intent is started.
				String text = "";

				Intent intent = null;
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						text = buildNowPlayingText(item);
						if (text.length() == 0)
						{
							text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeIndex));
						}

						intent = new Intent(ACTION_SEND);

						intent.setType(CONTENT_TYPE_TEXT_PLAIN);
						intent.putExtra(EXTRA_TEXT, text);
					}
					else
					{
						Toast.makeText(this
							, R.string.error_could_not_get_selected_item
							, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this
						, R.string.error_no_playlist
						, Toast.LENGTH_LONG).show();
				}

				if (intent != null)
				{
					startActivity(intent);
				}

				break;
			}
			// Builds a play request for this track and wraps it in a PendingIntent that goes with
			// the download request, along with a second PendingIntent carrying a playlist load
			// request; each takes a fresh request code so it is not merged with an earlier
			// PendingIntent for an equal intent.
			case 11:
			{
				// Download and play
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(index);
					if (track != null && track.isCacheable() && !track.type.isLive())
					{
						final int requestCode = RequestCodes.next();

						final Playlist listToPlay = playlist;
						final String titleToPlay = track.title;
						final int trackToPlay = index;
						Intent intent = new Intent(AUDIO_ACTION_PLAY
							, null
							, this
							, AudioService.class);
						intent.putExtra(EXTRA_TRACK_INDEX, trackToPlay);
						intent.putExtra(EXTRA_PLAYER_TYPE, 1);
						if (listToPlay != null)
						{
							intent.putExtra(EXTRA_PLAYLIST_ID, listToPlay.id);
						}
						intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX
							, Audio266250_PlaylistManager.getActionPrefix());

						if (titleToPlay != null && !titleToPlay.isEmpty())
							intent.putExtra(EXTRA_TITLE, titleToPlay);
						
						Intent loadIntent = Audio266250_PlaylistManager.newLoadIntent(this
							, PLAYLIST_FILENAME);
						PendingIntent playlistLoadedIntent = PendingIntent.getService(this
							, RequestCodes.next()
							, loadIntent
							, 0);
						intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, playlistLoadedIntent);
					
						final PendingIntent autoplayIntent = PendingIntent.getService(this
							, requestCode
							, intent
							, 0);
						
						if (autoplayIntent != null)
						{
							// A bound cache service is called directly; otherwise the same request
							// is sent as a CACHE_ACTION_DOWNLOAD intent with the url and autoplay
							// extras.
							if (cacheService != null)
							{
								cacheService.download(track.url
									, false
									, true
									, autoplayIntent);

							}
							else
							{
								intent = new Intent(CACHE_ACTION_DOWNLOAD, null
									, getApplicationContext()
									, AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, track.url);
								intent.putExtra(EXTRA_AUTOPLAY, true);
								intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this
								, R.string.error_unable_to_start_audio_service
								, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12:
			{
				// Download
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					// Only cacheable items that are not live streams are downloaded.
					if (item != null && item.isCacheable() && !item.type.isLive())
					{
						if (cacheService != null)
						{
							cacheService.downloadFile(item.url);
						}
						else
						{
							Intent intent = new Intent(CACHE_ACTION_DOWNLOAD, null
									, getApplicationContext()
									, AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, item.url);
							intent.putExtra(EXTRA_AUTOPLAY, false);

							startService(intent);
						}
					}
				}
				break;
			}
			case 13:
			{
				// Cancel download
				if (playlist != null && cacheService != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						cacheService.cancelDownload(item.url);
					}
				}
				break;
			}
			case 14:
			case 15:
			{
				// Play
				playTrack(index);
		
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when the service holds this playlist and the row is its
			// current track.
			case 16:
			{
				// Pause
				boolean playlistMode = audioService != null
					&& playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index);
					
				if (playlistMode)
				{
					audioService.playerType = 1;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction()
							, null
							, this
							, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17:
			{
				// Stop
				boolean playlistMode = audioService != null
					&& playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index);
					
				if (playlistMode)
				{
					audioService.playerType = 1;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction()
							, null
							, this
							, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 18:
			{
				// Reset the item's cache entry, stopping playback first if it is the playing item
				//
				if (audioService != null && playlist != null)
				{
					boolean needsRefresh = false;
					// If the row is the playing track, playback is reset before its cache size is
					// set to 0; otherwise only the size is reset, and only while the cache service
					// is bound.
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index))
					{
						audioService.playerType = 1;
						audioService.setAutoStart(false);

						audioService.resetPlayback();

						if (cacheService != null)
							cacheService.setItemSize(playlist.getUrl(index), 0);

						needsRefresh = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemSize(playlist.getUrl(index), 0);

						needsRefresh = true;
					}

					if (needsRefresh)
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
			case 19:
			{
				// Delete cached file
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(item.url);
						}
						else
						{
							Intent intent = new Intent(CACHE_ACTION_DELETE, null
									, getApplicationContext()
									, AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, item.url);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(menuItem);
			}
		}
		
		return true;
	}
	
	/**
	 * Restores saved fields, then sets up the playlist: unless the manager is already loading or
	 * expanding, an expandable playlist is requested from the manager while a fixed one is built
	 * here from the resource arrays and shown at once. If the manager is busy, its broadcast will
	 * supply the playlist, and only expandability and the animation are set here.
	 */
	@Override
	public void onCreate(Bundle args)
	{
		super.onCreate(args);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio266250_activity_title);
		
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1)
		{
	        themeIndex = ThemeHelper.getThemeColor(this);
		}

		// Marks a restored pending track-info fetch.
		boolean keepLooking = false;
		if (args != null)
		{
			showingTrackInfo = args.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = args.getString(LAST_BAD_7HTML);
			trackInfoItem = args.getParcelable(GETTING_TRACK_INFO);
			if (trackInfoItem != null)
			{
				keepLooking = true;
			}
			trackInfoTitle = args.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = args.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = args.getString(TRACK_INFO_ARTIST);
			trackInfoYear = args.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = args.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = args.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = args.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = args.getString(STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = args.getBoolean(START_PROGRESS_WHEN_READY);
			needRefreshAction = args.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = args.getBoolean(PLAYLIST_EXPANDABLE);
		}

		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so recreation after a rotation does
		// not start the track again.
		if (intent != null && args == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		startPlaybackPending = false;

		boolean loadingOrExpanding = Audio266250_PlaylistManager.isLoadingOrExpanding(Audio266250.this);

		if (!loadingOrExpanding)
		{
			playlistExpandable = Playlist.isExpandable(this
					, PLAYLIST_TYPE_RES_ID
					, PLAYLIST_FILES_RES_ID
					);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Max age is 0 when track info was open or pending, one day otherwise:
				// TimeUnit.DAYS.toMillis(1) is 86,400,000 ms.
				loadPlaylist(showingTrackInfo || keepLooking
						? 0 : TimeUnit.DAYS.toMillis(1));
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = PLAYLIST_FOLDER  + "/" + "playlist_" + PLAYLIST_ID;
				expander = expander.addTracks(this
							, PLAYLIST_FILES_RES_ID
							, PLAYLIST_TITLES_RES_ID
							, PLAYLIST_DESCRIPTIONS_RES_ID
							, PLAYLIST_TYPE_RES_ID);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				// expandPlaylist sets the same id, path, source and modes, so both builds describe
				// the same playlist.
				expander.id = getClass().getName();
				playlist = expander.build();

				refreshList();
			}
		}
		else
		{
			if (args == null)
			{
				// On a fresh start while the manager is busy, expandability is recomputed; on
				// recreation the bundle value stands.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this
						, PLAYLIST_TYPE_RES_ID
						, PLAYLIST_FILES_RES_ID
						);
			}

			if (Audio266250_PlaylistManager.isExpanding(Audio266250.this))
			{
				startRefreshAnimation();
			}

		}
				
		// Set the device's hardware volume controls to control the music stream
		//
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Rotation captured for the stop check in onPause.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			initialRotation = display.getRotation();
	}

	/**
	 * ASSET_TRACK_INFO_DIALOG_ID builds the result dialog around an inflated view kept in
	 * trackInfoView for onPrepareDialog and onSaveInstanceState; GET_TRACK_INFO_DIALOG_ID builds
	 * the spinner shown while a fetch runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case ASSET_TRACK_INFO_DIALOG_ID:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case GET_TRACK_INFO_DIALOG_ID:
				// This is a progress dialog, so intercept it as a special case
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the spinner cancels the fetch and removes the dialog, so a
						// later showDialog creates a fresh one.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG_ID);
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
	 * Share stays in the menu only when shareInToolbar is set; refresh stays only when
	 * needRefreshAction is set, and its item is kept in refreshMenuItem so the animation can run,
	 * replaying one requested earlier.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem item = null;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		if (shareInToolbar)
		{
			item = menu.findItem(R.id.share);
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
				startRefreshAnimation();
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
	 * Stops playback when the activity is finishing for good; during a configuration change
	 * configChanging is true and playback continues. Any track-info fetch is cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if (audioService != null && !configChanging)
		{
			if (audioService.isPlaying())
			{
				Intent intent = new Intent(audioService.getStopAction()
					, null
					, this
					, audioService.getClass());
				startService(intent);
			}
		}

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}
	
	/**
	 * Share prefers the service's now-playing text plus the current url while the service is
	 * active, ignoring the no_track text; otherwise it uses the playlist's current item, and if
	 * both give nothing the app name is used.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean taskResult = false;
		Intent intent = null;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				taskResult = true;
				break;
			}
			case R.id.refresh:
			{
				saveListPosition();
				expandPlaylist();
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				taskResult = true;
				break;
			}
			case R.id.share:
			{
				String nowPlaying = "";

				if (audioService != null && audioService.isActive())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, title);
					}

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasUrl())
					{
						if (nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += item2.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeIndex));
				}

				intent = new Intent(ACTION_SEND);

				intent.setType(CONTENT_TYPE_TEXT_PLAIN);
				intent.putExtra(EXTRA_TEXT, nowPlaying);

				startActivity(intent);

				taskResult = true;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					taskResult = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					taskResult = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					taskResult = true;
				}
				break;
			}
			case R.id.shuffle_mode_off:
			{
				ShuffleMode mode = ShuffleMode.SEQUENTIAL;
				if (playlist != null)
				{
					setShuffleMode(mode, null);
					taskResult = true;
				}
				break;
			}
			case R.id.shuffle_mode_on:
			{
				ShuffleMode mode = ShuffleMode.SHUFFLE;
				if (playlist != null)
				{
					setShuffleMode(mode, null);
					taskResult = true;
				}
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction()
							, null
							, this
							, audioService.getClass());
					startService(intent);
				}
				taskResult = true;
				break;
			}
			default:
			{
				break;
			}
		}

		return taskResult || super.onOptionsItemSelected(item);
	}

	/**
	 * Applies the mode to the service and playlist and stores it, which makes it win in later
	 * getRepeatMode calls; one toast is reused so quick taps replace its text rather than queue
	 * new toasts.
	 */
	private void setRepeatMode(RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);

		}

		if (playlist != null)
				playlist.repeatMode = mode;

		// Save to shared preferences

		SharedPreferences settings = getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(SAVED_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() > 0)
			{
				if (statusToast == null)
				{
					statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (statusToast != null)
				{
					statusToast.setText(message);
					statusToast.show();
				}
			}
		}
	}

	/**
	 * Same steps as setRepeatMode, for the shuffle mode.
	 */
	private void setShuffleMode(ShuffleMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setShuffleMode(mode);
		}

		if (playlist != null)
			playlist.shuffleMode = mode;

		SharedPreferences settings = getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(SAVED_SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			if (statusToast == null)
			{
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null)
			{
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Stops playback when the activity leaves the screen without a rotation change. Example:
	 * created at ROTATION_0, paused at ROTATION_90 keeps playing, while a pause at ROTATION_0
	 * stops it. The scroll position is saved and configChanging cleared.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		if (audioService != null && audioService.isPlaying())
		{
			Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null)
			{
				int orientation = display.getRotation();
				if (initialRotation == orientation)
				{
					Intent stopIntent = new Intent(audioService.getStopAction()
							, null
							, this
							, audioService.getClass());
					startService(stopIntent);
				}
			}
		}

		saveListPosition();

		configChanging = false;
	}

	/**
	 * For the result dialog the title falls back to track_has_no_title, and artist, album, year,
	 * the trackInfoShoutcast text and the description are each shown with heading and line only
	 * when non-empty. For the spinner it starts the fetch for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == ASSET_TRACK_INFO_DIALOG_ID)
		{
			if ((showingTrackInfo) && (trackInfoView != null))
			{
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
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
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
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
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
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
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null)
						{
							// Posted so the scroll runs after the dialog has laid out the restored
							// text.
							scroller.post(new Runnable() 
							{
								@Override
								public void run() 
								{
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == GET_TRACK_INFO_DIALOG_ID)
		{
			// Picks the fetch by item kind: live streams use StreamInfoTask unless the url equals
			// the last failing one, in which case empty info is shown at once; assets use
			// AssetInfoTask on the opened asset file; other items use RemoteInfoTask with the url.
			// A null item posts the error toast.
			final AudioItem pending = trackInfoItem;
			if (pending != null)
			{
				if (pending.type.isLive())
				{
					if (isNewBadHtml(pending.url))
					{
						trackInfoItem = pending;

						final StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback()
						{
							@Override
							public void onMetadata(TrackInfo2 info) 
							{
								showTrackInfo(pending, info);
							}

							@Override
							public void onError(String sourceHtml, int errorStatus) 
							{
								// Only statuses -3 and -1 record the source as failing; other
								// statuses are not recorded.
								if (errorStatus == -3
										|| errorStatus == -1)
									lastBadHtml = sourceHtml;
							}

						};

						StreamInfoTask htmlTask = new StreamInfoTask(callback);
						trackInfoTask = htmlTask;
						htmlTask.execute(pending.url);
					}
					else
					{
						showTrackInfo(pending, TrackInfo2.empty());
					}
				}
				else
				{
					trackInfoItem = pending;

					final TrackInfoCallback callback = new TrackInfoCallback()
					{
						// Non-live results replace the spinner with the result dialog; a null info
						// gives empty artist, album and year.
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							removeDialog(GET_TRACK_INFO_DIALOG_ID);
							trackInfoItem = null;
							trackInfoTitle = pending.title;
							if (info != null)
							{
								trackInfoArtist = info.artist;
								trackInfoAlbum = info.album;
								trackInfoYear = info.year;
							}
							else
							{
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = pending.description;
							trackInfoScrollY = 0;
                            showingTrackInfo = true;
							trackInfoTask = null;

							showDialog(ASSET_TRACK_INFO_DIALOG_ID);
						}
					};

					if (pending.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						// This is an asset
						try
						{
							String url = pending.url;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder F and url a.mp3 open F/a.mp3; an empty or null
							// folder opens a.mp3.
							if (folder != null && !"".equals(folder))
								url = folder + "/" + url;

							AssetFileDescriptor afd = getAssets().openFd(url);
							assetTask.execute(afd);
						}
						catch (IOException e)
						{
							// If the asset cannot be opened the dialog still shows, with only the
							// title and description, posted through handler.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(GET_TRACK_INFO_DIALOG_ID);
										trackInfoItem = null;
										trackInfoTask = null;
										trackInfoTitle = pending.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = pending.description;
										trackInfoScrollY = 0;
                            			showingTrackInfo = true;
                                    	showDialog(ASSET_TRACK_INFO_DIALOG_ID);
                                	}
                            	});
                        	}
						}
					}
					else
					{
                    	RemoteInfoTask streamTask = new RemoteInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(pending.url);
					}
				}
			}
            else
            {
                if (handler != null)
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        Toast.makeText(Audio266250.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
		}
	}

	private boolean isNewBadHtml(String sourceHtml)
	{
		return sourceHtml != null && !sourceHtml.equals(lastBadHtml);
	}
	
	/**
	 * Clears the fetch at once and posts the UI work to handler, so the dialog changes run on the
	 * main thread whichever thread delivers the callback.
	 */
	private void showTrackInfo(final AudioItem pending, final TrackInfo2 info)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(GET_TRACK_INFO_DIALOG_ID);
					if (info != null && info != TrackInfo2.empty())
					{
						String sep = System.getProperty("line.separator");

						// Two separators leave a blank line: item title A and song title B give A,
						// a blank line, then B.
						trackInfoTitle = info.getSongTitle().length() > 0
								? pending.title + sep + sep + info.getSongTitle()
								: pending.title;

						// Builds the stream status block: online or offline, then current and
						// unique listeners, peak, maximum and bitrate, one per line.
						trackInfoShoutcast = getString(info.status != 0
									? R.string.metadata_status_online
									: R.string.metadata_status_offline) 
								+ sep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ sep + getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ sep + getString(R.string.metadata_max_listeners, info.maxListeners)
								+ sep + getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = pending.title;
						trackInfoShoutcast = "";
					}
					
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = pending.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(ASSET_TRACK_INFO_DIALOG_ID);
					isNewBadHtml(pending.url);
				}
			});
		}
	}

	/**
	 * Checks the submenu entry for the current repeat mode; OFF is the default entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				MenuItem modeItem = null;
				RepeatMode mode = getRepeatMode();
				int modeId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				modeItem = submenu.findItem(modeId);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Runs only for expandable playlists: a saved status of EXPANDED expands again, SAVED reloads
	 * with a one-day age, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();		

		if (!playlistExpandable)
			return;

		AdManager.reset();
		
		// Determine whether to expand or reload based on saved playlist status
		//
		PlaylistStatus status = Audio266250_PlaylistManager.readStatus(this);
		if (status == PlaylistStatus.EXPANDED)
		{
			expandPlaylist();
		}
		else if (status == PlaylistStatus.SAVED)
		{
			loadPlaylist(TimeUnit.DAYS.toMillis(1));
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Signals that a configuration change is pending, so playback is not stopped
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read from the live view at save time so onPrepareDialog can
	 * scroll back after recreation; the other track-info fields are saved as they are.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) 
	{
		super.onSaveInstanceState(state);
		
		if (trackInfoItem != null)
		{
			state.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		}
		
		state.putString(LAST_BAD_7HTML, lastBadHtml);

		state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		state.putString(TRACK_INFO_TITLE, trackInfoTitle);
		state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		state.putString(TRACK_INFO_YEAR, trackInfoYear);
		state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		state.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		state.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		state.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		
		state.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Binds to SoundboardService with BIND_AUTO_CREATE unless already bound or asked, then
	 * registers the three local receivers; each is created only when null so a repeated onStart
	 * does not register twice, and onStop undoes both steps.
	 */
	@Override
	public void onStart() 
	{
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) 
		{
			bindRequested = true;
			Intent intent = new Intent(SOUNDBOARD_ACTION_START
				, null
				, this
				, SoundboardService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 1);
			// The connection callback casts the binder's service to AudioService.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter playbackStatusFilter = new IntentFilter(BROADCAST_ACTION_STATE_CHANGED);
			playbackStatusFilter.addAction(BROADCAST_ACTION_NOW_PLAYING_TEXT_CHANGED);
			playbackStatusFilter.addAction(BROADCAST_ACTION_POSITION_CHANGED);
			playbackStatusFilter.addAction(BROADCAST_ACTION_TRACK_CHANGED);
			playbackStatusFilter.addAction(BROADCAST_ACTION_ERROR);
			playbackStatusFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver
					, playbackStatusFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter ringtoneManagerFilter = new IntentFilter(SET_RINGTONE_ACTION_RINGTONE_SET);
			ringtoneManagerFilter.addAction(SET_RINGTONE_ACTION_ERROR);
			ringtoneManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver
					, ringtoneManagerFilter);
			}
		}

        if (playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerFilter = new IntentFilter(PLAYLIST_MANAGER_BROADCAST_ACTION_PLAYLIST_LOADED);
			playlistManagerFilter.addAction(PLAYLIST_MANAGER_BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
			playlistManagerFilter.addAction(PLAYLIST_MANAGER_BROADCAST_ACTION_PLAYLIST_SAVED);
			playlistManagerFilter.addAction(PLAYLIST_MANAGER_BROADCAST_ACTION_PLAYLIST_EXPANDED);
			playlistManagerFilter.addAction(PLAYLIST_MANAGER_BROADCAST_ACTION_ERROR);
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver
					, playlistManagerFilter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
	 * sync, unbinds, unregisters every receiver, and drops cached views.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Save a copy of the current playlist if it is expandable and isn't
		// already being saved or expanded

		if (playlistExpandable
				&& !Audio266250_PlaylistManager.isSavingOrExpanding(Audio266250.this))
		{
			savePlaylist();
		}

		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound) 
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// trackTitleView is looked up again by the next setTrackTitle.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();

	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb)
	{
		if (swatchRgb != -1)
			toolbarColor = swatchRgb;
	}

	/**
	 * Leaving by the user's choice stops playback unless a configuration change is under way.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		if (audioService != null && !configChanging)
		{
			if (audioService.isPlaying())
			{
				Intent intent = new Intent(audioService.getStopAction()
					, null
					, this
					, audioService.getClass());
				startService(intent);
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so this returns true there.
	 */
	private boolean canWriteSettings()
	{
		boolean permitted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			permitted = Settings.System.canWrite(this);
		}
		return permitted;
	}

	/**
	 * A null TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Stores the pending pair and, on OK, opens the system write-settings screen for this package;
	 * the outcome returns to onActivityResult with WRITE_SETTINGS_PERMISSION_ID. Cancel or dismiss
	 * clears the pair.
	 */
	private void requestWriteSettingsPermission(final int permissionType, final int index)
	{
		this.pendingPermissionType = permissionType;
		this.pendingPermissionIndex = index;

		showPermissionDialog(
			  getString(R.string.write_settings_permission_request)
			, new DialogInterface.OnClickListener()
			  {
				  @Override
				  public void onClick(DialogInterface dialog, int which)
				  {
					  switch (which)
					  {
						  case DialogInterface.BUTTON_POSITIVE:
						  {
							  Intent intent = new Intent(
								  Settings.ACTION_MANAGE_WRITE_SETTINGS);
							  intent.setData(Uri.parse("package:com.evretec.ringtones"));
							  startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_ID);
							  break;
						  }
						  case DialogInterface.BUTTON_NEGATIVE:
							  pendingPermissionType = -1;
			                  pendingPermissionIndex = -1;
							  break;
						  default:
							  pendingPermissionType = -1;
			                  pendingPermissionIndex = -1;
							  break;
					  }
				  }
			  }
			, new DialogInterface.OnCancelListener()
			  {
				  @Override
				  public void onCancel(DialogInterface dialog)
				  {
					  pendingPermissionType = -1;
			          pendingPermissionIndex = -1;
					}
				}
		);
	}

	/**
	 * Keeps the text in statusText for the bundle and shows it, finding the view lazily.
	 */
	private void setTrackTitle(String title)
	{
		this.statusText = title;

		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Moves the playlist cursor first, then takes the track from the adapter, so nothing plays
	 * until the adapter exists; with a track and a service it hands over the playlist, starts the
	 * play action for the index, and binds again with the same intent if not bound.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		AudioItem track = adapter != null
			? (AudioItem)adapter.getItem(trackIndex)
			: null;

		if (track != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction()
				, null
				, this
				, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
			startService(intent);

			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;

			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Refuses, with a toast each, when external storage is not mounted, the index is invalid, the
	 * item is a live stream, or a ringtone is asked for without telephony; otherwise
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setRingtone(int index, int type)
	{
		if (!isExternalStorageMounted())
		{
			// Show a toast informing the user we can't continue
			//
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage
				, getTypeLabel(type)), Toast.LENGTH_LONG).show();
			return; 
		}

		AudioItem item = null; 
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
				item = playlist.getItem(index);

			if (item != null)
			{
				if (item.type.isLive())
				{
					// Live streams can't be set

					Toast.makeText(this, getString(R.string.unable_to_set_live_stream
						, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					return; 

				}

				// Ringtones can only be set on devices with phone hardware
				//
				if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this
						, R.string.unable_to_set_ringtone_on_wifi
						, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);

				intent.putExtra(SET_RINGTONE_EXTRA_AUDIO_ITEM, item);
				intent.putExtra(SET_RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
				intent.putExtra(SET_RINGTONE_EXTRA_RINGTONE_TYPE, type);

				startService(intent);
			}
			else
				Toast.makeText(this
					, R.string.error_could_not_get_selected_item
					, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, R.string.error_no_playlist
				, Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types used by setRingtone are valid; any other value throws,
	 * so a new sound type needs a case here.
	 */
	private String getTypeLabel(int type)
	{
		int resId = -1;

		switch (type)
		{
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
	 * Gives the manager an expander built with path, id and modes but no tracks, and sends the
	 * resource array ids with the intent for the service to use; the result arrives as
	 * PLAYLIST_EXPANDED, and the save flag is set for PLAYLIST_FILENAME.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_EXPAND
			, null
			, getApplicationContext()
			, Audio266250_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_FOLDER  + "/" + "playlist_" + PLAYLIST_ID;
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();

		Audio266250_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(EXTRA_PLAYLIST_FILES_RES
				, PLAYLIST_FILES_RES_ID);
		intent.putExtra(EXTRA_PLAYLIST_TITLES_RES
				, PLAYLIST_TITLES_RES_ID);
		intent.putExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES
				, PLAYLIST_DESCRIPTIONS_RES_ID);
		intent.putExtra(EXTRA_PLAYLIST_TYPES_RES
				, PLAYLIST_TYPE_RES_ID);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, true);
		startService(intent);
		
		startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll position and, with both playlist and service present, runs the startup playback
	 * requests.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) 
		{
			// specify an adapter
			recyclerView.setAdapter(new PlaylistAdapter(this
				, this
				, this
				, playlist
				, R.layout.audio_list_row_audio266250));
		}
		else
		{
			// Update adapter playlist reference
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			// A pending autoplay starts only if the service is stopped, or paused on a different
			// playlist. In both cases the request is consumed.
			if (autoPlayTrack >= 0)
			{
				boolean playlistMode = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistMode))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (!startPlaybackPending)
			{
				// Without a pending start nothing more is done; with one, track 0 plays under the
				// same conditions as the autoplay above.
				return;
			}
			else
			{
				boolean playlistMode = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistMode))
				{
					playTrack(0);
				}
			}
			startPlaybackPending = false;
		}
	}

	/**
	 * loadRepeatMode returns the stored name or OFF whenever preferences are available, so the
	 * playlist and service fallbacks apply only if getSharedPreferences returns null.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode mode = loadRepeatMode();

		if (mode == null)
			mode = playlist != null ? playlist.repeatMode
					: audioService != null ? audioService.getRepeatMode()
					: RepeatMode.OFF;

		return mode;
	}

	private ShuffleMode getShuffleMode()
	{

		ShuffleMode mode = loadShuffleMode();

		if (mode == null)
			mode = playlist != null ? playlist.shuffleMode
					: audioService != null ? audioService.getShuffleMode()
					: ShuffleMode.SEQUENTIAL;

		return mode;
	}

	private RepeatMode loadRepeatMode()
	{
		RepeatMode mode = null;

		SharedPreferences settings = getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
			// name.
			mode = RepeatMode.valueOf(settings.getString(SAVED_REPEAT_MODE, RepeatMode.OFF.name()));
		}

		return mode;
	}

	private ShuffleMode loadShuffleMode()
	{
		ShuffleMode mode = null;

		SharedPreferences settings = getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			mode = ShuffleMode.valueOf(settings.getString(SAVED_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name()));
		}

		return mode;
	}

	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt(SAVED_LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when no row is fully visible, for
	 * restoreListPosition to scroll back to.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor e = prefs.edit();
				if (e != null)
				{
					e.putInt(SAVED_LIST_INDEX, listIndex);
					e.commit();
				}
			}
		}
	}
	
	/**
	 * True when the service holds the same playlist, whether or not it is playing.
	 */
	private boolean isPlaylistPlaying()
	{
		boolean playlistPlaying = audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
		
		return playlistPlaying;
	}

	/**
	 * Checks the file at the path the cache service gives for the name; a null or empty name or an
	 * unbound service gives false.
	 */
	private boolean cachedFileExists(String filename)
	{
		return cacheService != null
			&& filename != null
			&& filename.length() > 0
			&& new File(cacheService.getFilePath(filename)).exists();
	}

	/**
	 * Reconciles cache entries with files on disk and with playback for every playlist row in the
	 * background; owner must be set before execute because every access goes through it. The
	 * returned flag tells onPostExecute whether to redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> 
	{
		Audio266250 owner;

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean listChanged = false;

			if (owner.playlist != null && owner.cacheService != null)
			{
				// With the cache disabled cacheKeepFiles is false, so every file counts as absent
				// and pinned or downloaded entries are unpinned or reset.
				boolean cacheKeepFiles = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null)
				{
					boolean playlistMode = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem currentItem = playlistMode ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int listSize = owner.playlist.size();

					for (int i = 0; i < listSize && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item == null)
							continue;

						String url = item.url;
						boolean itemIsCurrent = item.isSameAs(currentItem);

						// Pinned entries without a file are unpinned; downloaded entries become
						// pinned when the file exists or are reset to NONE when it does not.
						if (owner.cacheService.hasItem(url))
						{
							CacheItem cacheItem = owner.cacheService.getCacheItem(url);
							if (cacheItem.pinned)
							{
								boolean fileExists = cacheKeepFiles && owner.cachedFileExists(cacheItem.fileName);
								if (!fileExists)
								{
									owner.cacheService.setItemPinned(url, false);
									listChanged = true;
								}
							}
							else if (cacheItem.state == CacheState.DOWNLOADED)
							{
								boolean fileExists = cacheKeepFiles && owner.cachedFileExists(cacheItem.fileName);
								if (fileExists)
								{
									owner.cacheService.setItemPinned(url, true);
								}
								else
								{
									owner.cacheService.setItemStatus(url, CacheState.NONE);
								}
								listChanged = true;
							}

							// state comes from the CacheItem read before the updates above.
							CacheState state = cacheItem.state;
							// With auto download on, queued cacheable non-live items start
							// downloading; a PLAYING or STREAMING entry that is not the service's
							// current item is marked STOPPED.
							if (autoDownloadEnabled && state == CacheState.QUEUED)
							{
								if (item.isCacheable() && !item.type.isLive())
								{
									owner.cacheService.downloadFile(item.url);
								}
							}
							else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
									&& (!playlistMode || !itemIsCurrent))
							{
								owner.cacheService.setItemStatus(url, CacheState.STOPPED);
								listChanged = true;
							}
                    	}

						// Set current item state if current

						if (!playlistMode || !itemIsCurrent)
							continue;

						// For the service's current item the entry mirrors the player: STREAMING
						// or PLAYING while playing, PAUSED while paused; any other player state
						// leaves it unchanged and does not count as a change.
						if (owner.audioService.isPlaying()) 
						{
							if (owner.audioService.isStreaming())
							{
								owner.cacheService.setItemStatus(url, CacheState.STREAMING);
							}
							else
							{
								owner.cacheService.setItemStatus(url, CacheState.PLAYING);
							}
						}
						else if (owner.audioService.isPaused())
						{
							owner.cacheService.setItemStatus(url, CacheState.PAUSED);
						}
						else
						{
							continue;
						}
						listChanged = true;
					}
				}
				else // audioService == null
				{
					// Without a service only the file checks run: pinned entries with a file are
					// skipped, pinned ones without are unpinned, downloaded ones are pinned or
					// reset, and other states are untouched.
					int listSize = owner.playlist.size();
					for (int i = 0; i < listSize && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item == null)
							continue;

						String url = item.url;
						if (owner.cacheService.hasItem(url))
						{
							CacheItem cacheItem = owner.cacheService.getCacheItem(url);
							if (cacheItem.pinned)
							{
								boolean fileExists = cacheKeepFiles && owner.cachedFileExists(cacheItem.fileName);
								if (fileExists)
								{
									continue;
								}
								owner.cacheService.setItemPinned(url, false);
							}
							else if (cacheItem.state == CacheState.DOWNLOADED)
							{
								boolean fileExists = cacheKeepFiles && owner.cachedFileExists(cacheItem.fileName);
								if (fileExists)
									owner.cacheService.setItemPinned(url, true);
								else
									owner.cacheService.setItemStatus(url, CacheState.NONE);
							}
							else
							{
								continue;
							}
							listChanged = true;
						}
					}
				}
						
			}

			return listChanged;
		}

		@Override
		protected void onPostExecute(Boolean listChanged) 
		{
			// Redraws only when something changed and the task was not cancelled, as it is in
			// onStop.
			if (!isCancelled())
			{
				if (listChanged && owner.recyclerView != null)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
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
	
	private static boolean isExternalStorageMounted() 
	{
		// True only for MEDIA_MOUNTED; read-only media counts as not mounted.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the refresh item does not exist yet the flag stays set, and onCreateOptionsMenu calls
	 * this again once the item is found.
	 */
	private void startRefreshAnimation()
	{
		this.startProgressWhenReady = true;
		if (this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			this.startProgressWhenReady = false;
		}
	}

	private void stopRefreshAnimation()
	{
		if (this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}
	
	/**
	 * The playlist to save reaches the manager through its static current playlist, which is set
	 * before the request is sent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_SAVE
			, null
			, this
			, Audio266250_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		Audio266250_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

}
