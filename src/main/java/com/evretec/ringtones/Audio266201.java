/*
 * Runs a soundboard screen that lists audio tracks in a RecyclerView, plays them through a bound
 * AudioService, and lets the user set a track as ringtone, notification or alarm sound. The
 * playlist is either built straight from resource arrays or, when those arrays are expandable,
 * obtained from a playlist manager service that loads, expands and saves it and reports back
 * through local broadcasts. onStart binds the player service and registers three broadcast
 * receivers, and onStop undoes both. The shared playlist field is handed to the service whenever
 * it connects or a new list arrives. Setting a sound runs a chain of write-settings and storage
 * permission checks, with pendingType and pendingItemIndex carrying the choice across dialogs and
 * system callbacks. Track details are fetched by background tasks behind a progress dialog, then
 * shown in a second managed dialog whose text lives in fields that survive recreation through the
 * saved state bundle.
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
 * Activity that also serves as the click listener for the player buttons and as the adapter's
 * item-click and context-menu callback, so list rows route back into playTrack and
 * onContextItemSelected.
 */
public class Audio266201 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		        PlaylistAdapter.ContextMenuListener {
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set from the binder in playerConnection and cleared in onDestroy; binding is asynchronous,
	 * so most calls below check it for null first.
	 */
	private AudioService audioService;
	/**
	 * Created along with the activity, so posted runnables run on the main thread; info task
	 * callbacks use it to touch dialogs and views.
	 */
	private final Handler handler=new Handler();
	/**
	 * Last text written to the title view, saved under STATUS_TEXT so that an error shown there
	 * comes back after recreation.
	 */
	private String statusText;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Non-null only after cacheConnection connects; context menu actions fall back to starting
	 * AudioCacheService with an intent when it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private MenuItem refreshMenuItem;
	private int toolbarSwatch;
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeHelper.
	 */
	int themeColor=-1;

	/**
	 * The list shown by the adapter and passed to the service; replaced when the playlist manager
	 * broadcasts a loaded or expanded list.
	 */
	private Playlist playlist;
	private PlaylistLoader pendingLoader;
	/**
	 * Request code 1, 2 or 3 of a set-as choice waiting on a permission or settings result, or -1
	 * when none is pending; it is reset together with pendingItemIndex once the choice completes
	 * or is dropped.
	 */
	private int pendingType=-1;
	private static final int NO_SELECTION=-1;
	private int pendingItemIndex=NO_SELECTION;

	/**
	 * True when the resource arrays describe a playlist that the manager service must expand; it
	 * decides between the manager path and building the list locally, and whether onStop saves the
	 * list.
	 */
	private boolean playlistExpandable;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; it is played once the service
	 * connects or the list refreshes, then reset to NO_SELECTION so it plays only once.
	 */
	private int autoPlayTrack=NO_SELECTION;
	/**
	 * Asks for track 0 to be played at the same points as autoPlayTrack when no specific index is
	 * set.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; onDestroy and
	 * onUserLeaveHint skip stopping playback while it is set.
	 */
	private boolean configChanging;

	/**
	 * Ids of the managed dialogs: the info display and the progress dialog shown while info is
	 * fetched.
	 */
	private static final int TRACK_INFO_DIALOG=2;
	private static final int TRACK_INFO_CHECK=3;

	/**
	 * These request codes also select the sound type in requestSetAs and
	 * onRequestPermissionsResult, and they equal the context menu group ids 1, 2 and 3, which lets
	 * requestWriteSettingsThenSet store a group id as pendingType.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST=1;
	private static final int NOTIFICATION_PERMISSION_REQUEST=2;
	private static final int ALARM_PERMISSION_REQUEST=3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_CHANGE_SETTINGS=50;
	private SeekBar seekBar;
	private TextView currentTimeView;

	// preferences that change behavior
	private boolean ringtoneMenuEnabled=true;
	/**
	 * Each flag gates both the context menu entry and the handling of its selection.
	 */
	private boolean notificationMenuEnabled=true;
	private boolean alarmMenuEnabled=true;
	private boolean shareMenuEnabled=false;
	private boolean shareActionEnabled=false;
	/**
	 * Display rotation captured in onCreate; onPause compares against it to tell a rotation apart
	 * from leaving the screen.
	 */
	private int startRotation=-1;

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static AndromoActivity.ParentChecker parentNavigator=new AndromoActivity.ParentChecker();
	private static boolean enabled=true;

	private PlayerType playerType=PlayerType.STREAM;
	/**
	 * serviceStarting stops onStart from issuing a second bind while one is in flight; onStop
	 * clears both flags after unbinding.
	 */
	private boolean serviceBound=false;
	private boolean serviceStarting=false;
	private LocalBroadcastManager localBroadcaster;

	private TextView trackTitleView;
	private boolean timeBlinkOn=false;
	/**
	 * Each run flips currentTimeView between visible and invisible, so repeated runs by BlinkTimer
	 * make the elapsed time blink; timeBlinkOn holds the state for the next run.
	 */
	private BlinkTimer blinker=new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView !=null) {
				if (timeBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				timeBlinkOn=!timeBlinkOn;
			}
		}
	});
	/**
	 * Copies the service position into the seek bar and time label, then reposts itself on the
	 * seek bar after 1000 ms only while the service reports playing, so the loop ends on its own
	 * at pause or stop.
	 */
	private Runnable progressUpdater=new Runnable() {
		@Override
		public void run() {
			int pos;

			if (audioService !=null) {
				if (seekBar !=null) {
					pos=audioService.getPosition();
					if (pos !=-1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater,1000L);
					}
				}
			}
		}
	};
	private Toast toast=null;
	private int pendingFlags=-536870913;
	private int pendingMask=-536870913;

	/**
	 * Bundle keys for state written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String GETTING_TRACK_INFO="GettingTrackInfo";
	private static final String LAST_BAD7_HTML="LastBad7Html";
	private static final String TRACK_INFO_TITLE="TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM="TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST="TrackInfoArtist";
	private static final String TRACK_INFO_YEAR="TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST="TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION="TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y="TrackInfoScrollY";
	private static final String STATUS_TEXT="StatusText";
	private static final String REFRESH_ACTIVE="StartProgressWhenActionReady";
	private static final String REFRESH_ACTION="NeedRefreshAction";
	private static final String EXPANDABLE="PlaylistIsExpandable";
	private static final String SHOWING_TRACK_INFO="ShowingTrackInfo";
	private static final String REPEAT_MODE="REPEAT_MODE";
	private static final String SHUFFLE_MODE="SHUFFLE_MODE";
	/**
	 * Preferences file holding the repeat and shuffle modes, separate from the activity's own
	 * preferences that keep the list position.
	 */
	private static final String PREF_FILENAME="com.evretec.ringtones.SoundBoardActivity";
	/**
	 * Playlist file name handed to the playlist manager for load, expand and save.
	 */
	private static final String FILENAME="Audio266201_playlist.json";
	/**
	 * Merged into the cache service's selected file when cacheConnection connects.
	 */
	private static final String INFO_CACHE_FILENAME="Audio266201_cache.dat";
	/**
	 * Scroll offset of the info dialog, captured on save and applied when the dialog is prepared
	 * again.
	 */
	int trackInfoScrollY;
	private boolean needRefreshAction;
	private boolean refreshActive;
	/**
	 * Text and flag of the track info dialog: filled by the info callbacks, read in
	 * onPrepareDialog, and saved across recreation so the dialog can be rebuilt.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null while the TRACK_INFO_CHECK dialog's task is
	 * pending, and saved so the fetch can start again after recreation.
	 */
	AudioItem trackInfoItem;
	private View trackInfoView;
	/**
	 * Running info task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Written by the stream info callback for error codes -3 and -1; isNewError compares a stream
	 * url against it, and when they match the stream is not queried again.
	 */
	volatile String lastErrorMessage;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentNavigator.isReachable(this,"material");
	}

	/**
	 * Looks up the time view lazily because the field is null until first use; does nothing when
	 * the layout has no such view.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView==null) {
			currentTimeView=findViewById(R.id.time_current);
		}

		if (currentTimeView!=null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Returns "soundboard_event".
	 */
	private static String getEventName() {
		return ("Soundboard".toLowerCase()+"_event");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio266201_activity_title);
	}

	/**
	 * Records the choice, then sets the sound at once if storage write permission is held;
	 * otherwise it asks for that permission with ringtoneType as the request code so that
	 * onRequestPermissionsResult can finish the job. When the system says a rationale is due, a
	 * confirm dialog comes first and its OK button issues the request.
	 */
	private void requestSetAs(int ringtoneType, int index) {
		boolean showRationale;

		pendingType=ringtoneType;
		pendingItemIndex=index;

		if (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)!=
				PackageManager.PERMISSION_GRANTED) {
			showRationale=ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (showRationale) {
				DialogInterface.OnClickListener positive;
				DialogInterface.OnCancelListener cancel;

				positive=new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType holds the same value as ringtoneType here, so it
								// serves as the request code.
								ActivityCompat.requestPermissions(Audio266201.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},pendingType);
								break;

							// This listener is also the negative button's listener in
							// showConfirmDialog, so Cancel drops the pending choice here.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType=-1;
								pendingItemIndex=NO_SELECTION;
								break;
						}
					}
				};

				cancel=new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType=-1;
						pendingItemIndex=NO_SELECTION;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request),positive,cancel);
			}
			else {
				ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		}
		else {
			// Request codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm. Any
			// other code sets nothing but still clears the pending choice.
			switch (ringtoneType) {
				case RINGTONE_PERMISSION_REQUEST:
					setAsSound(index,RingtoneManager.TYPE_RINGTONE);
					break;

				case NOTIFICATION_PERMISSION_REQUEST:
					setAsSound(index,RingtoneManager.TYPE_NOTIFICATION);
					break;

				case ALARM_PERMISSION_REQUEST:
					setAsSound(index,RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingType=-1;
			pendingItemIndex=NO_SELECTION;
		}
	}

	/**
	 * Asks the playlist manager to load FILENAME, accepting a saved copy up to maxAge milliseconds
	 * old; the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		Intent intent;

		intent=new Intent(LOAD_PLAYLIST,null,this,Audio266201_PlaylistManager.class);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",FILENAME);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAge);
		startService(intent);
	}

	/**
	 * Fills the dialog fields for a live stream. A song title, when present, goes below the item
	 * title after two line separators, so "Radio" and "Song" give "Radio", a blank line, then
	 * "Song". The listener and bitrate block is built only for real info, and the shared empty
	 * instance is recognized by reference. Artist, album and year do not apply to streams and are
	 * cleared.
	 */
	private void fillStreamTrackInfo(AudioItem item, TrackInfo2 info) {
		String CR;
		String shoutcastText;

		if (info !=null && info !=TrackInfo2.empty()) {
			CR=System.getProperty("line.separator");

			if (info.getSongTitle().length()>0) {
				trackInfoTitle=item.title+CR+CR+info.getSongTitle();
			}
			else {
				trackInfoTitle=item.title;
			}

			// A status of 0 reads as offline; any other value reads as online.
			shoutcastText=
					getString(info.status != 0?R.string.metadata_status_online:
							R.string.metadata_status_offline)+
							CR+getString(R.string.metadata_current_listeners,
							info.currentListeners,info.uniqueListeners)+
							CR+getString(R.string.metadata_peak_listeners,info.peakListeners)+
							CR+getString(R.string.metadata_max_listeners,info.maxListeners)+
							CR+getString(R.string.metadata_bitrate,info.bitrate);
		}
		else {
			trackInfoTitle=item.title;
			shoutcastText="";
		}

		trackInfoShoutcast=shoutcastText;
		trackInfoArtist="";
		trackInfoAlbum="";
		trackInfoYear="";
		trackInfoDescription=item.description;
	}

	/**
	 * True only for a non-null message that differs from lastErrorMessage; null never counts as
	 * new.
	 */
	private boolean isNewError(String errorMessage) {
		return errorMessage!=null && !errorMessage.equals(lastErrorMessage);
	}

	/**
	 * Needs the bound cache service to resolve the path, and is false when that service is unbound
	 * or the name is null or empty.
	 */
	private boolean hasCachedFile(String fileName) {
		return audioCacheService !=null && fileName !=null && fileName.length()>0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only or missing storage blocks setting a sound.
	 */
	private static boolean hasExternalStorage() {
		String state=Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Assumes a phone when the telephony service is unavailable; only a reported PHONE_TYPE_NONE
	 * gives false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager;
		boolean result=true;

		telephonyManager=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		if (telephonyManager!=null) {
			if (telephonyManager.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE) {
				result=false;
			}
		}

		return result;
	}

	/**
	 * From Android M (API 23) writing system settings needs the user's grant, checked with
	 * Settings.System.canWrite; earlier versions get it from the manifest.
	 */
	private boolean canWriteSettings() {
		boolean result;

		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
			result=Settings.System.canWrite(this);
		}
		else {
			result=true;
		}

		return result;
	}

	/**
	 * Stores the choice, then shows a confirm dialog whose OK button opens the system
	 * write-settings screen for this package; onActivityResult resumes with requestSetAs if access
	 * was given. ringtoneType here is the menu group id, which equals the matching request code.
	 */
	private void requestWriteSettingsThenSet(final int ringtoneType, int index) {
		DialogInterface.OnClickListener positive;
		DialogInterface.OnCancelListener cancel;

		pendingType=ringtoneType;
		pendingItemIndex=index;

		positive=new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent;

				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						intent=new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.evretec.ringtones"));
						startActivityForResult(intent,REQUEST_CHANGE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType=-1;
						pendingItemIndex=NO_SELECTION;
						break;
				}
			}
		};

		cancel=new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType=-1;
				pendingItemIndex=NO_SELECTION;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),positive,cancel);
	}

	/**
	 * Both buttons share the positive listener, which tells them apart by its which argument; Back
	 * or an outside tap goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener positive,
			DialogInterface.OnCancelListener cancel) {
		android.support.v7.app.AlertDialog dialog;

		dialog=new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok,positive).setNegativeButton(android.R.string.cancel,positive).setOnCancelListener(cancel).create();
		dialog.show();
	}

	/**
	 * Finishes the set-as choice for request codes 1 to 3 when the first result is a grant; a
	 * denial or an empty result array sets nothing. The pending choice is cleared afterwards for
	 * any code, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {

		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex,RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case NOTIFICATION_PERMISSION_REQUEST: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex,RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case ALARM_PERMISSION_REQUEST: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex,RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode,permissions,grantResults);
				break;
		}

		pendingType=-1;
		pendingItemIndex=NO_SELECTION;
	}

	/**
	 * Back from the write-settings screen: if access is now granted and a choice is pending,
	 * continue into requestSetAs for the storage check; otherwise drop the choice.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode==REQUEST_CHANGE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingType !=-1 && pendingItemIndex !=NO_SELECTION) {
					requestSetAs(pendingType,pendingItemIndex);
				}
			}
			else {
				pendingType=-1;
				pendingItemIndex=NO_SELECTION;
			}
		}

		super.onActivityResult(requestCode,resultCode,data);
	}

	/**
	 * Checks, in order, mounted storage, a loaded playlist, a valid index, a non-stream item and,
	 * for ringtones only, a phone radio, and shows a toast for the first check that fails. When
	 * all pass, SetRingtoneService does the work with the item, the playlist folder and the
	 * RingtoneManager type, and reports its outcome as a broadcast to SetRingtoneReceiver.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		AudioItem item;
		Intent intent;

		if (hasExternalStorage()) {
			if (playlist !=null) {
				if (playlist.isValidIndex(trackIndex)) {
					item=playlist.getItem(trackIndex);
				}
				else {
					item=null;
				}

				if (item !=null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else if (hasPhoneService()==false && ringtoneType==RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
					}
					else {
						intent=new Intent(this,SetRingtoneService.class);
						intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM",item);
						intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
						intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE",ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws IllegalArgumentException for anything but the three RingtoneManager types, so callers
	 * pass only those.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int res;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				res=R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				res=R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				res=R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: "+ringtoneType);
		}

		return getString(res);
	}

	/**
	 * Intent actions for the player, audio and playlist manager services.
	 */
	private static final String SOUNDBOARD_SERVICE="com.evretec.ringtones.soundboard.action.START";
	private static final String PLAY_AUDIO_SERVICE="com.evretec.ringtones.audio.action.PLAY";
	protected static final String LOAD_PLAYLIST="com.evretec.ringtones.Audio266201.PlaylistManager.action.LOAD";
	protected static final String EXPAND_PLAYLIST="com.evretec.ringtones.Audio266201.PlaylistManager.action.EXPAND";
	private static final String SAVE_PLAYLIST="com.evretec.ringtones.Audio266201.PlaylistManager.action.SAVE";
	/**
	 * On connect, takes the service from the binder and reconciles playlists. If the service
	 * already holds a non-empty list that isSame as ours, the activity adopts the service's
	 * instance so both share the current index and state. If the service has no list or an empty
	 * one, it receives ours. A different non-empty list is left alone. Any pending auto-play then
	 * starts.
	 */
	private ServiceConnection playerConnection=new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder sb;
			Playlist playing;
			PlaylistAdapter adapter;

			sb=(ServiceBinder)service;
			audioService=(AudioService)sb.serviceRef.get();
			serviceBound=true;

			if (playlist!=null && audioService !=null) {
				playing=audioService.getPlaylist();

				if (playing !=null && playing.size() !=0) {
					if (playlist.isSame(playing)) {
						// the service has the same playlist
						playlist=playing;
						audioService.playerType=1;
						audioService.setAutoPlay(false);

						// update the display with it
						adapter=(PlaylistAdapter)recyclerView.getAdapter();

						if (adapter !=null) {
							adapter.setPlaylist(playing);
						}
					}
				}
				else {
					// set the existing playlist
					audioService.setPlaylist(playlist);
					audioService.playerType=1;
					audioService.setAutoPlay(false);
				}

				// autoPlayTrack takes precedence over autoPlayPending; both are cleared so the
				// start happens only once.
				if (autoPlayTrack >=0) {
					playTrack(autoPlayTrack);
					autoPlayTrack=NO_SELECTION;
					autoPlayPending=false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending=false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound=false;
		}
	};
	/**
	 * Once the cache service connects, selects its cache file and merges this screen's
	 * INFO_CACHE_FILENAME into it.
	 */
	private ServiceConnection cacheConnection=new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder sb;

			sb=(ServiceBinder)service;
			audioCacheService=(AudioCacheService)sb.serviceRef.get();
			cacheBound=true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete(INFO_CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound=false;
			// Clearing pendingLoader drops any load that was waiting on the cache service.
			pendingLoader=null;
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Sets up the list and restores track-info and refresh state from the bundle. It then gets the
	 * playlist by one of three routes: wait for a load or expand already running in the manager;
	 * ask the manager to load the saved file when the arrays are expandable; or build the list
	 * directly from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Display display;
		boolean showingTrackRestored;
		long staleAge;
		Intent intent;
		Playlist.PlaylistExpander builder, resourceBuilder;

		super.onCreate(savedInstanceState);

		localBroadcaster=LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio266201_activity_title);
		recyclerView=findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager=new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor==-1) {
			themeColor=ThemeHelper.getThemeColor(this);
		}

		if (savedInstanceState !=null) {
			showingTrackInfo=savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			// A fetch in progress also counts as showing, which makes the load below ask for an
			// age of 0 instead of a day.
			showingTrackRestored=showingTrackInfo;

			lastErrorMessage=savedInstanceState.getString(LAST_BAD7_HTML);

			trackInfoItem=savedInstanceState.getParcelable(GETTING_TRACK_INFO);

			if (trackInfoItem!=null) {
				showingTrackRestored=true;
			}

			trackInfoTitle=savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum=savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist=savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear=savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast=savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription=savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY=savedInstanceState.getInt(TRACK_INFO_SCROLL_Y,0);
			statusText=savedInstanceState.getString(STATUS_TEXT);

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshActive=savedInstanceState.getBoolean(REFRESH_ACTIVE);
			needRefreshAction=savedInstanceState.getBoolean(REFRESH_ACTION);
			playlistExpandable=savedInstanceState.getBoolean(EXPANDABLE);
		}
		else {
			showingTrackRestored=false;
		}

		intent=getIntent();

		// Only a fresh launch reads the auto-play extra, so recreation does not replay the track.
		if (intent !=null && savedInstanceState==null) {
			autoPlayTrack=intent.getIntExtra("AutoPlayTrack",NO_SELECTION);
			intent.getBooleanExtra("fromNotification",false);
		}

		autoPlayPending=false;

		// A load or expand already in flight will broadcast its result. On a fresh start the
		// refresh action is offered only for expandable playlists, and progress is shown when an
		// expand is the job running.
		if (Audio266201_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState==null) {
				playlistExpandable=Playlist.isExpandable(this,R.array.Audio266201_track_types,
						R.array.Audio266201_track_files);
				needRefreshAction=playlistExpandable;
			}

			if (Audio266201_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		else {
			playlistExpandable=Playlist.isExpandable(this,R.array.Audio266201_track_types,
					R.array.Audio266201_track_files);

			if (playlistExpandable) {
				needRefreshAction=true;
				// A normal start accepts a saved playlist up to DateUtils.DAY_IN_MILLIS
				// (86,400,000 ms) old; after recreation with the info dialog open or loading, the
				// age is 0.
				staleAge=(showingTrackInfo==false && showingTrackRestored==false) ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylistWithMaxAge(staleAge);
			}
			else {
				// Non-expandable playlists are built in place from the four resource arrays with
				// the stored shuffle and repeat modes, and are shown right away.
				builder=new Playlist.PlaylistExpander(this);
				builder.id="Audio266201/playlist_1";
				resourceBuilder=builder.addTracks(this,R.array.Audio266201_track_files,
						R.array.Audio266201_track_titles,R.array.Audio266201_track_descriptions,
						R.array.Audio266201_track_types);
				resourceBuilder.source=Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode=getShuffleMode();
				resourceBuilder.repeatMode=getRepeatMode();
				resourceBuilder.ownerClassName=getClass().getName();
				playlist=resourceBuilder.build();
				refreshList();
			}
		}

		// controls the hardware volume buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));

		// The starting rotation lets onPause tell a rotation apart from leaving the screen.
		display=((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display!=null) {
			startRotation=display.getRotation();
		}
	}

	/**
	 * Removes the share item unless shareActionEnabled is set, and keeps the refresh item only
	 * when needRefreshAction is set. A refresh requested before the menu existed is started here,
	 * now that refreshMenuItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater;
		MenuItem shareMenuItem;

		inflater=getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu,menu);

		if (shareActionEnabled==false) {
			menu.removeItem(R.id.share);
		}
		else {
			shareMenuItem=menu.findItem(R.id.share);

			if (shareMenuItem!=null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem!=null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		if (needRefreshAction) {
			refreshMenuItem=menu.findItem(R.id.refresh);

			if (refreshActive) {
				startRefreshProgress();
			}
		}
		else {
			refreshMenuItem=null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater,menu,false);
	}

	/**
	 * Builds the two managed dialogs once; onPrepareDialog refills them on each showDialog call.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progressDialog;

		switch (id) {
			case TRACK_INFO_DIALOG:
				// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
				// can find its child views.
				trackInfoView=LayoutInflater.from(this).inflate(R.layout.audio_track_info,null);
				dialog=new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the flag keeps onSaveInstanceState from reopening the
								// dialog after recreation.
								showingTrackInfo=false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo=false;
							}
						})
						.create();
				break;

			case TRACK_INFO_CHECK:
				progressDialog=new ProgressDialog(this);
				dialog=progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running task and forgets the item, and removeDialog
				// discards the dialog so that a later request builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialogInterface) {
						if (infoTask !=null) {
							infoTask.cancel(true);
							infoTask=null;
							trackInfoItem=null;
							removeDialog(TRACK_INFO_CHECK);
						}
					}
				});
				break;

			default:
				dialog=super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * For TRACK_INFO_DIALOG, copies the info fields into the layout and hides each section's
	 * heading, rule and text when its value is null or empty, then restores the saved scroll
	 * offset. For TRACK_INFO_CHECK, starts the fetch for trackInfoItem: stream metadata for live
	 * streams, embedded tags through AssetInfoTask for assets, and RemoteInfoTask for other urls.
	 * Each fetch result removes the progress dialog and shows TRACK_INFO_DIALOG.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		View heading, line;
		TextView contentTextView;
		String text;

		super.onPrepareDialog(id,dialog);

		switch (id) {
			case TRACK_INFO_DIALOG:
				if (showingTrackInfo && trackInfoView !=null) {
					contentTextView=trackInfoView.findViewById(R.id.title_text);

					if (contentTextView !=null) {
						text=trackInfoTitle;

						// An empty or missing title falls back to a placeholder string.
						if (text==null || text.length()==0) {
							text=getString(R.string.track_has_no_title);
						}

						contentTextView.setText(text);
					}

					heading=trackInfoView.findViewById(R.id.artist_heading);
					line=trackInfoView.findViewById(R.id.artist_line);
					contentTextView=trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist==null || trackInfoArtist.length()==0) {
						if (heading !=null) {
							heading.setVisibility(View.GONE);
						}

						if (line !=null) {
							line.setVisibility(View.GONE);
						}

						if (contentTextView !=null) {
							contentTextView.setVisibility(View.GONE);
						}
					}
					else {
						if (heading !=null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line !=null) {
							line.setVisibility(View.VISIBLE);
						}

						if (contentTextView !=null) {
							contentTextView.setText(trackInfoArtist);
							contentTextView.setVisibility(View.VISIBLE);
						}
					}

					heading=trackInfoView.findViewById(R.id.album_heading);
					line=trackInfoView.findViewById(R.id.album_line);
					contentTextView=trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum==null || trackInfoAlbum.length()==0) {
						if (heading !=null) {
							heading.setVisibility(View.GONE);
						}

						if (line !=null) {
							line.setVisibility(View.GONE);
						}

						if (contentTextView !=null) {
							contentTextView.setVisibility(View.GONE);
						}
					}
					else {
						if (heading !=null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line !=null) {
							line.setVisibility(View.VISIBLE);
						}

						if (contentTextView !=null) {
							contentTextView.setText(trackInfoAlbum);
							contentTextView.setVisibility(View.VISIBLE);
						}
					}

					heading=trackInfoView.findViewById(R.id.year_heading);
					line=trackInfoView.findViewById(R.id.year_line);
					contentTextView=trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear==null || trackInfoYear.length()==0) {
						if (heading !=null) {
							heading.setVisibility(View.GONE);
						}

						if (line !=null) {
							line.setVisibility(View.GONE);
						}

						if (contentTextView !=null) {
							contentTextView.setVisibility(View.GONE);
						}
					}
					else {
						if (heading !=null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line !=null) {
							line.setVisibility(View.VISIBLE);
						}

						if (contentTextView !=null) {
							contentTextView.setText(trackInfoYear);
							contentTextView.setVisibility(View.VISIBLE);
						}
					}

					heading=trackInfoView.findViewById(R.id.shoutcast_heading);
					line=trackInfoView.findViewById(R.id.shoutcast_line);
					contentTextView=trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast==null || trackInfoShoutcast.length()==0) {
						if (heading !=null) {
							heading.setVisibility(View.GONE);
						}

						if (line !=null) {
							line.setVisibility(View.GONE);
						}

						if (contentTextView !=null) {
							contentTextView.setVisibility(View.GONE);
						}
					}
					else {
						if (heading !=null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line !=null) {
							line.setVisibility(View.VISIBLE);
						}

						if (contentTextView !=null) {
							contentTextView.setText(trackInfoShoutcast);
							contentTextView.setVisibility(View.VISIBLE);
						}
					}

					heading=trackInfoView.findViewById(R.id.description_heading);
					line=trackInfoView.findViewById(R.id.description_line);
					contentTextView=trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription==null || trackInfoDescription.length()==0) {
						if (heading !=null) {
							heading.setVisibility(View.GONE);
						}

						if (line !=null) {
							line.setVisibility(View.GONE);
						}

						if (contentTextView !=null) {
							contentTextView.setVisibility(View.GONE);
						}
					}
					else {
						if (heading !=null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line !=null) {
							line.setVisibility(View.VISIBLE);
						}

						if (contentTextView !=null) {
							contentTextView.setText(trackInfoDescription);
							contentTextView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after layout, when the restored
							// offset can apply to measured content.
							final ScrollView finalScrollView=trackInfoView.findViewById(R.id.scrollview);

							if (finalScrollView !=null) {
								finalScrollView.post(new Runnable() {
									@Override
									public void run() {
										finalScrollView.scrollTo(0,trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;

			case TRACK_INFO_CHECK:
				final AudioItem item=trackInfoItem;

				if (item !=null) {
					if (item.type.isLiveStream()) {
						// A url equal to the last recorded error message is not queried again;
						// empty info is shown instead.
						if (isNewError(item.url)) {
							trackInfoItem=item;

							StreamInfoTask.MetadataCallback callback=new StreamInfoTask.MetadataCallback() {
								@Override
								public void onMetadata(TrackInfo2 info) {
									showTrackInfo(item,info);
								}

								@Override
								public void onError(String errorText, int errorCode) {
									// remember the failing text for these error codes
									if (errorCode==-3 || errorCode==-1) {
										lastErrorMessage=errorText;
									}
								}
							};

							StreamInfoTask streamTask=new StreamInfoTask(callback);
							infoTask=streamTask;
							streamTask.execute(new String[] {item.url});
						}
						else {
							showTrackInfo(item,TrackInfo2.empty());
						}
					}
					else {
						trackInfoItem=item;

						TrackInfoCallback callback=new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								removeDialog(TRACK_INFO_CHECK);

								trackInfoItem=null;
								trackInfoTitle=item.title;

								// A null info means no tags were read; the dialog still opens with
								// title and description.
								if (info !=null) {
									trackInfoArtist=info.artist;
									trackInfoAlbum=info.album;
									trackInfoYear=info.year;
								}
								else {
									trackInfoArtist="";
									trackInfoAlbum="";
									trackInfoYear="";
								}

								trackInfoShoutcast="";
								trackInfoDescription=item.description;
								trackInfoScrollY=0;
								showingTrackInfo=true;
								infoTask=null;
								showDialog(TRACK_INFO_DIALOG);
							}
						};

						// Bundled asset files are read through an AssetFileDescriptor; everything
						// else is fetched by url.
						if (item.isAsset()) {
							AssetInfoTask assetTask=new AssetInfoTask(callback);
							infoTask=assetTask;

							try {
								String path, folder;
								String url;

								url=item.url;
								// The asset path joins the playlist folder and the item url, so
								// folder "sounds" and url "bell.mp3" give "sounds/bell.mp3"; with
								// no folder the url is used alone.
								folder=playlist !=null ? playlist.folder : null;

								if (folder==null || "".equals(folder)) {
									path=url;
								}
								else {
									path=folder+"/"+url;
								}

								assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
							}
							catch (IOException e) {
								// If the asset cannot be opened, the dialog still shows title and
								// description; posting the work defers the dialog swap until
								// onPrepareDialog has returned.
								e.printStackTrace();
								infoTask=null;
								trackInfoItem=null;

								if (handler !=null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(TRACK_INFO_CHECK);

											trackInfoItem=null;
											infoTask=null;

											trackInfoTitle=item.title;
											trackInfoArtist="";
											trackInfoAlbum="";
											trackInfoYear="";
											trackInfoShoutcast="";
											trackInfoDescription=item.description;
											trackInfoScrollY=0;
											showingTrackInfo=true;
											showDialog(TRACK_INFO_DIALOG);
										}
									});
								}
							}
						}
						else {
							RemoteInfoTask remoteTask=new RemoteInfoTask(callback);
							infoTask=remoteTask;
							remoteTask.execute(new String[] {item.url});
						}
					}
				}
				else {
					// With no item to query, the progress dialog is closed and a toast explains
					// the failure.
					if (handler !=null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(TRACK_INFO_CHECK);
								Toast.makeText(Audio266201.this,R.string.unable_to_get_track_info,
										Toast.LENGTH_LONG).show();
							}
						});
					}
				}

				break;
		}
	}

	/**
	 * Called from the stream callback; it clears the task state at once and posts the dialog swap
	 * to the main thread handler.
	 */
	private void showTrackInfo(final AudioItem item,final TrackInfo2 info) {
		// show the dialog
		infoTask=null;
		trackInfoItem=null;

		if (handler !=null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_CHECK);
					fillStreamTrackInfo(item,info);
					trackInfoScrollY=0;
					showingTrackInfo=true;
					showDialog(TRACK_INFO_DIALOG);
					isNewError(item.url);
				}
			});
		}
	}

	/**
	 * Negative indices are ignored.
	 */
	@Override
	public void onItemClick(int index) {
		if (index<0) {
			return;
		}

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Handles the transport and mode buttons. Play hands the whole playlist to the service and
	 * starts its current index, or 0 without a playlist. Previous and next drive the service when
	 * it holds this playlist; otherwise they only move the local current index and redraw the
	 * list. The shuffle button toggles, and the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS,
	 * then back to OFF.
	 */
	@Override
	public void onClick(View v) {
		int id;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		String enabledString;
		Intent intent;
		RecyclerView.Adapter adapter;

		if (v !=null) {
			id=v.getId();

			if (id==R.id.play) {
				if (audioService !=null) {
					audioService.setPlaylist(playlist);
					audioService.playerType=1;
					intent=new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
					intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX",
							playlist !=null?playlist.getCurrentIndex():0);
					intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE",1);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id==R.id.pause) {
				if (audioService !=null) {
					intent=new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
					startService(intent);
				}
			}
			else if (id==R.id.stop) {
				if (audioService !=null) {
					intent=new Intent(audioService.getStopAction(),null,this,audioService.getClass());
					startService(intent);
				}
			}
			else if (id==R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					intent=new Intent(audioService.getPreviousAction(),null,this,audioService.getClass());
					startService(intent);
				}
				else if (playlist !=null) {
					playlist.previous();
					adapter=recyclerView.getAdapter();

					if (adapter !=null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
				}
			}
			else if (id==R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					intent=new Intent(audioService.getNextAction(),null,this,audioService.getClass());
					startService(intent);
				}
				else if (playlist!=null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					adapter=recyclerView.getAdapter();

					if (adapter !=null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
				}
			}
			else if (id==R.id.indicator_shuffle) {
				if (getShuffleMode()==Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode=Playlist.ShuffleMode.SHUFFLE;
					enabledString=getString(R.string.audio_shuffle_is_on);
				}
				else {
					shuffleMode=Playlist.ShuffleMode.SEQUENTIAL;
					enabledString=getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(shuffleMode,enabledString);
			}
			else if (id==R.id.indicator_repeat) {
				repeatMode=getRepeatMode();

				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Creates the context menu
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem item;

		if (playlist !=null) {
			if (playlist.isValidIndex(position)) {
				item=playlist.getItem(position);

				if (item!=null) {
					menu.setHeaderTitle(item.title);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneMenuEnabled && hasPhoneService()) {
					// Menu.NONE is 0, so these groups are 1 and 2, the values of the
					// RingtoneManager type constants.
					menu.add(Menu.NONE+RingtoneManager.TYPE_RINGTONE,position,Menu.NONE,
							R.string.audio_context_menu_ringtone);
				}

				if (notificationMenuEnabled) {
					menu.add(Menu.NONE+RingtoneManager.TYPE_NOTIFICATION,position,Menu.NONE,
							R.string.audio_context_menu_notification_sound);
				}

				if (alarmMenuEnabled) {
					menu.add(3,position,Menu.NONE,
							R.string.audio_context_menu_alarm_sound);
				}

				if (shareMenuEnabled) {
					menu.add(4,position,Menu.NONE,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * The item id carries the row position and the group id the action. Set-as groups go through
	 * write-settings first when that access is missing, and straight to requestSetAs otherwise.
	 * Other groups handle share, track info, cached playback, download, cancel, play, pause, stop,
	 * cache size reset and delete. Unknown groups, and items with id -1, go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean result;
		boolean refresh;
		int index, groupId;
		int requestCode;
		Intent intent, loadIntent, downloadIntent;
		Intent shareIntent;
		String shareMessage, title;
		AudioItem item;
		Playlist currentPlaylist;
		PendingIntent autoplayIntent;

		index=menuItem.getItemId();

		if (index !=-1) {
			groupId=menuItem.getGroupId();

			switch (groupId) {
				case RingtoneManager.TYPE_RINGTONE:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestSetAs(RINGTONE_PERMISSION_REQUEST,index);
						}
						else {
							// groupId equals this group's request code, so pendingType is still
							// valid for requestSetAs after the settings screen.
							requestWriteSettingsThenSet(groupId,index);
						}
					}
					break;

				case RingtoneManager.TYPE_NOTIFICATION:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestSetAs(NOTIFICATION_PERMISSION_REQUEST,index);
						}
						else {
							requestWriteSettingsThenSet(groupId,index);
						}
					}
					break;

				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestSetAs(ALARM_PERMISSION_REQUEST,index);
						}
						else {
							// Group 3 is the alarm group and equals ALARM_PERMISSION_REQUEST; it
							// is not RingtoneManager.TYPE_ALARM, which is 4.
							requestWriteSettingsThenSet(groupId,index);
						}
					}
					break;

				case 4:
					if (shareMenuEnabled) {
						shareIntent=null;

						if (playlist!=null) {
							item=playlist.getItem(index);

							if (item !=null) {
								// With no title or url the share text falls back to the generic
								// message built with the app name.
								shareMessage=buildTitleText(item);

								if (shareMessage.length()==0) {
									shareMessage=getString(R.string.listening_to,
											ThemeHelper.getAppName(this,this.themeColor));
								}

								shareIntent=new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT,shareMessage);
							}
							else {
								Toast.makeText(this,R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
						}

						if (shareIntent!=null) {
							startActivity(shareIntent);
						}
					}
					break;

				case 6:
					if (playlist != null) {
						item = playlist.getItem(index);

						if (item !=null) {
							// trackInfoItem must be set before showDialog, because onPrepareDialog
							// reads it to start the fetch.
							trackInfoItem=item;
							showDialog(TRACK_INFO_CHECK);
						}
					}
					break;

				case 11:
					if (playlist != null) {
						item = playlist.getItem(index);

						if (item!=null && item.isCacheable() && !item.type.isLiveStream()) {
							// queue cache, start playing when done
							requestCode=RequestCodes.next();
							currentPlaylist=playlist;
							title=item.title;

							intent = new Intent(PLAY_AUDIO_SERVICE,null,this,AudioService.class);
							intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
							intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);

							if (currentPlaylist != null) {
								intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", currentPlaylist.id);
							}

							intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
									Audio266201_PlaylistManager.getActionPrefix());

							if (title !=null && !title.isEmpty()) {
								intent.putExtra("com.evretec.ringtones.extra.TITLE",title);
							}

							loadIntent=Audio266201_PlaylistManager.createLoadIntent(this,FILENAME);
							intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this,RequestCodes.next(),loadIntent,0));

							autoplayIntent=PendingIntent.getService(this,requestCode,intent,0);

							if (autoplayIntent!=null) {
								if (audioCacheService!= null) {
									audioCacheService.download(item.url,false,true,autoplayIntent);
								}
								else {
									downloadIntent=new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",null,
											getApplicationContext(),AudioCacheService.class);
									downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", item.url);
									downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(downloadIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this,R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case 12:
					// pre-download the file
					if (playlist != null) {
						item = playlist.getItem(index);

						if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
							if (audioCacheService !=null) {
								audioCacheService.downloadFile(item.url);
							}
							else {
								intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",null,
										getApplicationContext(),AudioCacheService.class);
								intent.putExtra("com.evretec.ringtones.extra.FROM_URI", item.url);
								intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case 13:
					// Cancelling needs the bound cache service; without it nothing happens.
					if (playlist != null && audioCacheService !=null) {
						item = playlist.getItem(index);

						if (item != null) {
							audioCacheService.cancelDownload(item.url);
						}
					}
					break;

				case 14:
				case 15:
					// Groups 14 and 15 both play the row.
					playTrack(index);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 16:
					// pause the track if it is the current one
					if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(index)) {
						audioService.playerType=1;
						audioService.setAutoPlay(false);
						intent=new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
						startService(intent);
					}
					break;

				case 17:
					// stop the track if it is the current one
					if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(index)) {
						audioService.playerType=1;
						audioService.setAutoPlay(false);
						intent=new Intent(audioService.getStopAction(),null,this,audioService.getClass());
						startService(intent);
					}
					break;

				// Resets the service when the row is the current track of the shared playlist, and
				// zeroes the cached size for the row's uri; the list is redrawn when either
				// happened.
				case 18:
					if (audioService != null && playlist != null) {
						refresh=false;

						if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType=1;
							audioService.setAutoPlay(false);
							audioService.reset();

							if (audioCacheService!=null) {
								audioCacheService.setItemSize(playlist.getUri(index),0);
							}

							refresh=true;
						}
						else if (audioCacheService!=null) {
							audioCacheService.setItemSize(playlist.getUri(index),0);
							refresh=true;
						}

						if (refresh) {
							RecyclerView.Adapter rscAdapter=recyclerView.getAdapter();
							if (rscAdapter!=null) {
								rscAdapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Deletes the row's cached file, through the bound cache service or through a
				// DELETE intent when it is unbound.
				case 19:
					if (playlist != null) {
						item = playlist.getItem(index);

						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item.url);
							}
							else {
								intent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE",null,
										getApplicationContext(),AudioCacheService.class);
								intent.putExtra("com.evretec.ringtones.extra.FROM_URI", item.url);
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(menuItem);
			}

			result=true;
		}
		else {
			result=super.onContextItemSelected(menuItem);
		}

		return result;
	}

	/**
	 * Registers an empty playlist carrying id, source, modes and owner with the manager, then asks
	 * the manager to expand the four resource arrays into it and save the result to FILENAME. The
	 * result arrives as PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING, and both stop the
	 * progress started here.
	 */
	private void expandPlaylist() {
		Intent expandIntent;
		Playlist.PlaylistExpander builder;

		expandIntent=new Intent(EXPAND_PLAYLIST,null,getApplicationContext(),
				Audio266201_PlaylistManager.class);
		builder=new Playlist.PlaylistExpander(this);
		builder.id="Audio266201/playlist_1";
		builder.source=Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode=getShuffleMode();
		builder.repeatMode=getRepeatMode();
		builder.ownerClassName=getClass().getName();
		Audio266201_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio266201_track_files);
		expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio266201_track_titles);
		expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio266201_track_descriptions);
		expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio266201_track_types);
		expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",FILENAME);
		expandIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
		startService(expandIntent);
		startRefreshProgress();
	}

	/**
	 * Background pass that checks the cache entry of each playlist item against the file system
	 * and the player state, returning whether any entry changed so onPostExecute can redraw the
	 * list. It reaches the playlist and services through its activity field.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio266201 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			int i, count;
			AudioItem item, currentItem;
			String url;
			boolean playing, current, touched, cacheEnabled, autoDownload;
			CacheItem cacheItem;
			CacheItem.CacheState newState, cacheState;
			Playlist activityPlaylist;
			AudioCacheService cacheService;

			touched=false;
			activityPlaylist=activity.playlist;

			if (activityPlaylist!=null && activity.audioCacheService !=null) {
				cacheEnabled=CacheSettings.isCacheEnabled();
				autoDownload=CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					playing=activity.playlist.isSame(activity.audioService.getPlaylist());

					if (playing) {
						currentItem=activity.audioService.getCurrentItem();
					}
					else {
						currentItem=AudioItem.empty();
					}

					count=activity.playlist.size();

					for (i=0;i<count && !isCancelled();i++) {
						item=activity.playlist.getItem(i);

						if (item !=null) {
							url=item.url;
							current=item.isSameItem(currentItem);

							if (activity.audioCacheService.hasItem(url)) {
								cacheItem=activity.audioCacheService.getCacheItem(url);

								// A cached entry keeps its flag only when cacheEnabled is set and its
								// file exists; in every other case the flag is cleared.
								if (cacheItem.pinned) {
									// if the file is missing
									if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
									}
									else {
										// forget about it
										activity.audioCacheService.setItemPinned(url,false);
										touched=true;
									}
								}
								else if (cacheItem.state==CacheItem.CacheState.DOWNLOADED) {
									// A downloaded entry whose file exists becomes pinned; if the
									// file is gone or caching is off, it goes back to NONE.
									if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setItemPinned(url,true);
									}
									else {
										activity.audioCacheService.setItemStatus(url,CacheItem.CacheState.NONE);
									}

									touched=true;
								}

								cacheState=cacheItem.state;

								// Queued entries are started when auto-download is on; otherwise
								// an entry still marked PLAYING or STREAMING but no longer the
								// current track is set to STOPPED.
								if (autoDownload && cacheState==CacheItem.CacheState.QUEUED) {
									if (item.isCacheable()) {
										if (!item.type.isLiveStream()) {
											activity.audioCacheService.downloadFile(item.url);
										}
									}
								}
								else if ((cacheState==CacheItem.CacheState.PLAYING || cacheState==CacheItem.CacheState.STREAMING)
										&& (!playing || !current)) {
									// no longer playing this track, force update
									activity.audioCacheService.setItemStatus(url,CacheItem.CacheState.STOPPED);
									touched=true;
								}
							}

							// The current track of the shared playlist becomes STREAMING, PLAYING
							// or PAUSED; a player in any other state leaves it untouched through
							// continue.
							if (playing && current) {
								// fix up the currently playing track
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState=CacheItem.CacheState.STREAMING;
									}
									else {
										newState=CacheItem.CacheState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused()) {
									newState=CacheItem.CacheState.PAUSED;
								}
								else {
									continue;
								}

								activity.audioCacheService.setItemStatus(url,newState);
								touched=true;
							}
						}
					}
				}
				else {
					// Without a bound player only the pinned and downloaded fixes apply.
					count=activity.playlist.size();

					for (i=0;i<count && !isCancelled();i++) {
						item=activity.playlist.getItem(i);

						if (item !=null) {
							url=item.url;

							if (activity.audioCacheService.hasItem(url)) {
								cacheItem=activity.audioCacheService.getCacheItem(url);

								if (cacheItem.pinned) {
									// if the file is missing
									if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
									}
									else {
										// forget about it
										activity.audioCacheService.setItemPinned(url,false);
										touched=true;
									}
								}
								else if (cacheItem.state==CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setItemPinned(url,true);
									}
									else {
										activity.audioCacheService.setItemStatus(url,CacheItem.CacheState.NONE);
									}

									touched=true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist !=null) {
				cacheService=activity.audioCacheService;
			}

			return touched;
		}

		/**
		 * Skips the redraw after cancellation or when nothing changed.
		 */
		@Override
		protected final void onPostExecute(Object touched) {
			Boolean touchedBool;
			RecyclerView.Adapter adapter;

			touchedBool=(Boolean)touched;

			if (!isCancelled()) {
				if (touchedBool && activity.recyclerView !=null) {
					adapter=activity.recyclerView.getAdapter();
					if (adapter!=null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Stops playback when the activity goes away for good rather than being recreated for a
	 * configuration change, and cancels any info fetch still running.
	 */
	@Override
	public void onDestroy() {
		if (audioService !=null) {
			if (!configChanging) {
				// if not changing config, stop playing, they left the activity
				if (audioService.isPlaying()) {
					startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
				}
			}
		}

		if (infoTask!=null) {
			infoTask.cancel(true);
			infoTask=null;
		}

		trackInfoItem=null;
		audioService=null;
		super.onDestroy();
	}

	/**
	 * Returning from the background reloads an expandable playlist: a manager status of EXPANDED
	 * triggers a new expand and SAVED triggers a load accepting files up to a day old; other
	 * statuses leave the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();

			PlaylistStatus status=Audio266201_PlaylistManager.getStatus(this);

			if (status==PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status==PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Creates the adapter on the first call and later swaps its playlist, restores the saved
	 * scroll position, then honours a pending auto-play. Auto-play starts only if the service is
	 * stopped, or paused on a different playlist, so a running session is not interrupted; the
	 * request is cleared either way once the service and playlist exist.
	 */
	private void refreshList() {
		PlaylistAdapter adapter;
		boolean samePlaylist;

		if (recyclerView==null) {
			return;
		}

		if (recyclerView.getAdapter()==null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,this,this,
					playlist,R.layout.audio_list_row_audio266201));
		}
		else {
			adapter=(PlaylistAdapter)recyclerView.getAdapter();
			if (adapter!=null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist !=null && audioService !=null) {
			if (autoPlayTrack >=0) {
				samePlaylist=playlist.isSame(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack=NO_SELECTION;
			}
			else if (autoPlayPending) {
				samePlaylist=playlist.isSame(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			else {
				return;
			}

			autoPlayPending=false;
		}
	}

	/**
	 * loadRepeatMode returns OFF by default when preferences exist, so the playlist and service
	 * fallbacks apply only when preferences are null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode;

		repeatMode=loadRepeatMode();

		if (repeatMode==null) {
			if (playlist !=null) {
				repeatMode=playlist.repeatMode;
			}
			else if (audioService !=null) {
				repeatMode=audioService.getRepeatMode();
			}
			else {
				repeatMode=Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * The persisted value is used when present. loadShuffleMode falls back to the SEQUENTIAL name, so
	 * the other fallbacks are reached only when preferences are unavailable.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode;

		shuffleMode=loadShuffleMode();

		if (shuffleMode==null) {
			if (playlist !=null) {
				shuffleMode=playlist.shuffleMode;
			}
			else if (audioService !=null) {
				shuffleMode=audioService.getShuffleMode();
			}
			else {
				shuffleMode=Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
	 * name.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences preferences;
		Playlist.RepeatMode result;
		String string;

		result=null;
		preferences=getSharedPreferences(PREF_FILENAME,MODE_PRIVATE);

		if (preferences!=null) {
			string=preferences.getString(REPEAT_MODE,Playlist.RepeatMode.OFF.name());
			result=Playlist.RepeatMode.valueOf(string);
		}

		return result;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode constant
	 * name.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences preferences;
		Playlist.ShuffleMode result;
		String string;

		result=null;
		preferences=getSharedPreferences(PREF_FILENAME,MODE_PRIVATE);

		if (preferences!=null) {
			string=preferences.getString(SHUFFLE_MODE,Playlist.ShuffleMode.SEQUENTIAL.name());
			result=Playlist.ShuffleMode.valueOf(string);
		}

		return result;
	}

	/**
	 * Applies the mode to the service and the local playlist, persists it with commit so the write
	 * is finished before returning, and toasts the description when it is non-empty. One Toast
	 * instance is reused, so rapid taps replace its text instead of stacking toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,String description) {
		SharedPreferences preferences;
		SharedPreferences.Editor editor;

		if (audioService !=null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist !=null) {
			playlist.repeatMode=repeatMode;
		}

		preferences=getSharedPreferences(PREF_FILENAME,MODE_PRIVATE);

		if (preferences!=null) {
			editor=preferences.edit();

			if (editor !=null) {
				editor.putString(REPEAT_MODE,repeatMode.name());
				editor.commit();
			}
		}

		if (description !=null && description.length()>0) {
			if (toast==null) {
				toast=Toast.makeText(this,"",Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(description);
				toast.show();
			}
		}
	}

	/**
	 * Same steps as setRepeatMode for the shuffle mode, under the SHUFFLE_MODE key.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,String description) {
		SharedPreferences preferences;
		SharedPreferences.Editor editor;

		if (audioService !=null) {
			audioService.setShuffleMode(shuffleMode);
		}

		if (playlist !=null) {
			playlist.shuffleMode=shuffleMode;
		}

		preferences=getSharedPreferences(PREF_FILENAME,MODE_PRIVATE);

		if (preferences!=null) {
			editor=preferences.edit();

			if (editor !=null) {
				editor.putString(SHUFFLE_MODE,shuffleMode.name());
				editor.commit();
			}
		}

		if (description !=null && description.length()>0) {
			if (toast==null) {
				toast=Toast.makeText(this,"",Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(description);
				toast.show();
			}
		}
	}

	/**
	 * Reads from the activity's own preferences, not PREF_FILENAME; the position is 0 when nothing
	 * was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences;
		int position;

		preferences=getPreferences(MODE_PRIVATE);

		if (preferences !=null) {
			position=preferences.getInt("listIndex",0);

			if (layoutManager !=null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	private void saveListPosition() {
		SharedPreferences preferences;
		SharedPreferences.Editor editor;
		int position;

		if (layoutManager !=null) {
			// -1 means no row is fully visible, and it is stored as 0.
			position=layoutManager.findFirstCompletelyVisibleItemPosition();

			if (position==-1) {
				position=0;
			}

			preferences=getPreferences(MODE_PRIVATE);

			if (preferences !=null) {
				editor=preferences.edit();

				if (editor !=null) {
					editor.putInt("listIndex",position);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Collapsing the refresh action view ends the spinner, and clearing refreshActive keeps a
	 * recreated menu from restarting it.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem !=null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshActive=false;
	}

	// marks a configuration change so playback is not stopped
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// onPause runs before this during a configuration change and clears the flag, so the flag
		// is still true when onDestroy runs for that change.
		this.configChanging=true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info text and any in-flight item so onCreate and the managed dialogs can
	 * rebuild after recreation. The scroll offset is read from the dialog only while it is
	 * showing; otherwise no offset is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		View scrollView;

		super.onSaveInstanceState(savedInstanceState);

		if (this.trackInfoItem !=null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO,this.trackInfoItem);
		}

		savedInstanceState.putString(LAST_BAD7_HTML,this.lastErrorMessage);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO,this.showingTrackInfo);

		if (this.showingTrackInfo) {
			if (trackInfoView !=null) {
				scrollView=this.trackInfoView.findViewById(R.id.scrollview);

				if (scrollView !=null) {
					this.trackInfoScrollY=scrollView.getScrollY();
					savedInstanceState.putInt(TRACK_INFO_SCROLL_Y,trackInfoScrollY);
				}
			}
		}

		savedInstanceState.putString(TRACK_INFO_TITLE,this.trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM,this.trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST,this.trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR,this.trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST,this.trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION,this.trackInfoDescription);
		savedInstanceState.putBoolean(REFRESH_ACTIVE,this.refreshActive);
		savedInstanceState.putBoolean(REFRESH_ACTION,this.needRefreshAction);
		savedInstanceState.putBoolean(EXPANDABLE,this.playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT,statusText);
	}

	/**
	 * Refresh saves the list position, then expands again. Mode items apply only with a loaded
	 * playlist and otherwise fall through to the superclass. Share prefers the service's
	 * now-playing text and web-link url, then the playlist's current item, then a generic message
	 * with the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		String title, shareMessage;
		Intent shareIntent;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		AudioItem item;

		handled=false;

		switch (menuItem.getItemId()) {
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled=true;
				break;

			case R.id.shuffle_mode_on:
				shuffleMode=Playlist.ShuffleMode.SHUFFLE;
				if (playlist !=null) {
					setShuffleMode(shuffleMode,null);
					handled=true;
				}
				break;

			case R.id.shuffle_mode_off:
				shuffleMode=Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist !=null) {
					setShuffleMode(shuffleMode,null);
					handled=true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist !=null) {
					repeatMode=Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode,null);
					handled=true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist !=null) {
					repeatMode=Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode,null);
					handled=true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist !=null) {
					repeatMode=Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode,null);
					handled=true;
				}
				break;

			case R.id.goto_current_track:
				handled=true;
				Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
				break;

			case R.id.share:
				shareMessage="";

				if (audioService!=null && audioService.isActive()) {
					// grab any metadata off the service
					title=audioService.getNowPlayingText();

					// The no_track placeholder text is not used in the share message.
					if (title!=null && title.length()>0 && !title.equals(getString(R.string.no_track))) {
						shareMessage=getString(R.string.listening_to,title);
					}

					// get the current item if there is one
					item=audioService.getCurrentItem();

					if (item !=null && item.isWebLink()) {
						if (shareMessage.length()>0) {
							shareMessage+=" ";
						}

						shareMessage+=item.url;
					}
				}
				else if (playlist!=null && playlist.getCurrentIndex()!=-1) {
					item=playlist.getCurrentItem();
					shareMessage=buildTitleText(item);
				}

				if (shareMessage.length()==0) {
					shareMessage=getString(R.string.listening_to,ThemeHelper.getAppName(this,this.themeColor));
				}

				shareIntent=new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT,shareMessage);
				startActivity(shareIntent);
				handled=true;
				break;

			case R.id.stop:
				if (audioService !=null) {
					startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
				}
				handled=true;
				break;

			default:
				break;
		}

		return (handled?true:super.onOptionsItemSelected(menuItem));
	}

	/**
	 * Checks the repeat submenu item matching the current mode, with off as the default.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu submenu;
		MenuItem repeatModeItem, nextItem;
		Playlist.RepeatMode repeatMode;
		int id;

		repeatModeItem=menu.findItem(R.id.repeat_mode);

		if (repeatModeItem !=null) {
			submenu=repeatModeItem.getSubMenu();

			if (submenu !=null) {
				repeatMode=getRepeatMode();
				id=R.id.repeat_mode_off;

				switch (repeatMode) {
					case ONE_TRACK:
						id=R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id=R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				nextItem=submenu.findItem(id);

				if (nextItem !=null) {
					nextItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Stops playback when the display rotation matches the one captured at creation, so leaving
	 * the screen stops the sound while a rotation lets it play on; the list position is saved in
	 * both cases.
	 */
	@Override
	public void onPause() {
		Display display;
		int rotation;

		super.onPause();

		if (audioService!=null) {
			if (audioService.isPlaying()) {
				display=((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

				if (display!=null) {
					rotation=display.getRotation();

					if (startRotation==rotation) {
						startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
					}
				}
			}
		}

		saveListPosition();
		this.configChanging=false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds to SoundboardService unless already bound or binding, then registers local receivers
	 * for player, ringtone and playlist manager broadcasts. The null checks keep each registration
	 * single until onStop unregisters it.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType=PodcastPreferences.getPlayerType(this);
		Intent intent;

		if (serviceBound==false && serviceStarting==false) {
			serviceStarting=true;
			intent=new Intent(SOUNDBOARD_SERVICE,null,this,SoundboardService.class);
			intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE",1);
			bindService(intent,playerConnection,Context.BIND_AUTO_CREATE);
		}

		// listen to broadcasts from the service
		if (audioReceiver==null) {
			IntentFilter filter;
			filter=new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
			filter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
			filter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
			filter.addAction("com.evretec.ringtones.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver=new AudioServiceReceiver();

			if (audioReceiver!=null) {
				localBroadcaster.registerReceiver(audioReceiver,filter);
			}
		}

		// listen to broadcasts from the ringtone service
		if (setRingtoneReceiver==null) {
			IntentFilter filter;
			filter=new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver=new SetRingtoneReceiver();

			if (setRingtoneReceiver!=null) {
				localBroadcaster.registerReceiver(setRingtoneReceiver,filter);
			}
		}

		// listen to broadcasts from the playlist manager service
		if (playlistReceiver==null) {
			IntentFilter filter;
			filter=new IntentFilter("com.evretec.ringtones.Audio266201.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evretec.ringtones.Audio266201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evretec.ringtones.Audio266201.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evretec.ringtones.Audio266201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evretec.ringtones.Audio266201.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver=new PlaylistManagerReceiver();

			if (playlistReceiver!=null) {
				localBroadcaster.registerReceiver(playlistReceiver,filter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the cache task, unbinds the player, unregisters all three receivers and drops the cached
	 * views so they are looked up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio266201_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask !=null) {
			cacheTask.cancel(true);
			cacheTask=null;
		}

		if (serviceBound) {
			unbindService(this.playerConnection);
			serviceBound=false;
			serviceStarting=false;
		}

		if (this.audioReceiver !=null) {
			localBroadcaster.unregisterReceiver(audioReceiver);
			audioReceiver=null;
		}

		if (this.setRingtoneReceiver!=null) {
			localBroadcaster.unregisterReceiver(this.setRingtoneReceiver);
			setRingtoneReceiver=null;
		}

		if (playlistReceiver!=null) {
			localBroadcaster.unregisterReceiver(this.playlistReceiver);
			playlistReceiver=null;
		}

		trackTitleView=null;
		seekBar=null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		if (primaryColor!=-1) {
			toolbarSwatch=primaryColor;
		}
	}

	/**
	 * Called when the user leaves by Home or a similar action; it stops playback unless a
	 * configuration change is under way.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (audioService !=null) {
			if (!configChanging) {
				// if not changing config, stop playing, they left the activity
				if (audioService.isPlaying()) {
					startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
				}
			}
		}
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise it leaves refreshActive
	 * set so that onCreateOptionsMenu starts it once the menu is built.
	 */
	private void startRefreshProgress() {
		refreshActive=true;

		if (refreshMenuItem!=null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshActive=false;
		}
	}

	private boolean isCurrentPlaylistPlaying() {
		boolean isCurrent;
		// True when the service holds a playlist that isSame as the local one, which also means
		// both are non-null.
		isCurrent=audioService !=null &&
				playlist !=null && playlist.isSame(audioService.getPlaylist());
		return isCurrent;
	}

	/**
	 * Hands the current playlist to the manager through its static slot, then asks the manager to
	 * write it to FILENAME.
	 */
	private void savePlaylist() {
		Intent intent;

		intent=new Intent(SAVE_PLAYLIST,null,this,Audio266201_PlaylistManager.class);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",FILENAME);
		Audio266201_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Keeps the text in statusText for saving and looks up the title view lazily.
	 */
	private void setTrackTitle(String title) {
		this.statusText=title;

		if (this.trackTitleView==null) {
			this.trackTitleView=findViewById(R.id.track_title);
		}

		if (this.trackTitleView !=null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Builds the share text as the title, then artist, album and year in parentheses joined by
	 * commas, then the url for web links, all wrapped by the listening_to string. For example,
	 * title "Bell", artist "Ann" and year "1999" give "Bell (Ann, 1999)". Without a title the url
	 * alone is used, and a null item gives an empty description.
	 */
	private String buildTitleText(AudioItem item) {
		String description, trackDescription;
		String title, album, year, artist;
		boolean hasArtist, hasAlbum, hasYear, ok;

		description="";

		if (item!=null) {
			title=item.title;
			ok=title!=null && title.length()>0;

			if (ok) {
				trackDescription=title;
				artist=item.artist;
				album=item.album;
				year=item.year;
				hasArtist=artist!=null && artist.length()>0;
				hasAlbum=album!=null && album.length()>0;
				hasYear=year!=null && year.length()>0;

				if (hasArtist || hasAlbum || hasYear) {
					trackDescription+=" (";

					if (hasArtist) {
						trackDescription+=artist;

						if (hasAlbum) {
							trackDescription+=", "+album;
						}

						if (hasYear) {
							trackDescription+=", "+year;
						}
					}
					else if (hasAlbum) {
						trackDescription+=album;

						if (hasYear) {
							trackDescription+=", "+year;
						}
					}
					else if (hasYear) {
						trackDescription+=year;
					}

					trackDescription+=")";
				}

				if (item.isWebLink()) {
					if (trackDescription.length()>0) {
						trackDescription+=" ";
					}

					trackDescription+=item.url;
				}
			}
			else {
				trackDescription="";
				title=item.url;
				ok=title!=null && title.length()>0;

				if (ok) {
					trackDescription=item.url;
				}
			}

			description=trackDescription;
		}

		return getString(R.string.listening_to,description);
	}

	/**
	 * Marks the index current, then fetches the item from the adapter. When both the item and the
	 * service exist, it hands the playlist to the service and sends the play action with the
	 * index, binding again if the service had been unbound.
	 */
	private void playTrack(int index) {
		AudioItem item;
		Intent intent;
		PlaylistAdapter adapter;

		if (playlist!=null) {
			playlist.setCurrentIndex(index);
		}

		adapter=(PlaylistAdapter)recyclerView.getAdapter();
		item=adapter !=null ? (AudioItem)adapter.getItem(index) : null;

		if (item !=null && audioService !=null) {
			audioService.setPlaylist(playlist);
			audioService.playerType=1;
			audioService.setAutoPlay(false);
			intent=new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
			intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX",index);
			startService(intent);
			// Cleared so that setTrackTitle looks the view up again.
			trackTitleView=null;

			if (serviceBound==false) {
				serviceStarting=true;
				bindService(intent,playerConnection,Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Moves the service onto a freshly loaded copy of the playlist without losing its place. If
	 * the service's list differs from ours but has the same tracks as newList, the current index
	 * carries over; when that index no longer points at the playing item, it is found by item,
	 * then by url. For example, with the playing item at index 2 in the service and at index 4 in
	 * newList, newList's current index becomes 4. The method returns early, leaving the service
	 * alone, when the service's list is neither equal to ours nor the same as newList.
	 */
	private void syncPlaylist(Playlist newList) {
		Playlist activePlaylist;
		AudioItem newItem;
		int activeIndex;

		if (audioService !=null && newList !=null) {
			activePlaylist=audioService.getPlaylist();

			if (activePlaylist!=null) {
				Playlist.checkState();

				if (!activePlaylist.isEqualTo(playlist)) {
					if (!activePlaylist.isSame(newList)) {
						// not the same tracks, leave the service alone
						return;
					}

					activeIndex=activePlaylist.getCurrentIndex();

					if (activeIndex==-1 ||
							!AudioItem.areSame(newList.getItem(activeIndex),audioService.getCurrentItem())) {
						// the track has changed, or there is no current active track, search list for new item
						newItem=audioService.getCurrentItem();

						if (newItem != null) {
							activeIndex=newList.indexOf(newItem);

							if (activeIndex==-1) {
								activeIndex=newList.indexOfUrl(newItem.url);
							}
						}
						else {
							activeIndex=-1;
						}
					}

					if (newList.isValidIndex(activeIndex)) {
						newList.setCurrentIndex(activeIndex);
					}
				}

				newList.playbackState=audioService.getPlaybackState();
			}

			// set it either way
			audioService.setPlaylist(newList);
			audioService.playerType=1;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores player broadcasts unless the service holds this playlist. State changes redraw the
	 * list, position changes move the seek bar and time label, and errors replace the title text;
	 * the now-playing and track-change actions are accepted but change nothing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent) {
			String action;
			RecyclerView.Adapter adapter;
			String error;
			int position;

			action=intent.getAction();

			if (isCurrentPlaylistPlaying()) {
				if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.evretec.ringtones.extra.STATE");
					intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE",0);

					adapter=recyclerView.getAdapter();

					if (adapter !=null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar !=null) {
						position=intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION",0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				}
				else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
					error=intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");

					if (error!=null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent) {
			String action;

			action=intent.getAction();

			if ("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.evretec.ringtones.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies playlist manager results. Loaded and expanded lists replace the local playlist, keep
	 * the stored repeat and shuffle modes, are synced into the service and shown, and a loaded
	 * list is saved again. A failed load falls back to expanding, and an expand error stops the
	 * refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent) {
			String action;
			Playlist newList;
			boolean playing;
			Playlist.RepeatMode repeatMode;
			PlaylistStatus status;
			String statusCode;
			Playlist.ShuffleMode shuffleMode;

			action=intent.getAction();

			if ("com.evretec.ringtones.Audio266201.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playing is computed from the old list before the swap; when true, the service is
				// given the new list directly.
				playing=audioService !=null &&
						(audioService.getPlaylist()==null ||
								audioService.getPlaylist().isSame(playlist));
				repeatMode=getRepeatMode();
				shuffleMode=getShuffleMode();
				newList=Audio266201_PlaylistManager.getCurrentPlaylist();

				if (newList!=null) {
					playlist=newList;
					playlist.repeatMode=repeatMode;
					playlist.shuffleMode=shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					savePlaylist();

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType=1;
					}
				}
			}
			else if ("com.evretec.ringtones.Audio266201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.evretec.ringtones.Audio266201.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				playing=audioService !=null &&
						(audioService.getPlaylist()==null ||
								audioService.getPlaylist().isSame(playlist));
				repeatMode=getRepeatMode();
				shuffleMode=getShuffleMode();
				newList=Audio266201_PlaylistManager.getCurrentPlaylist();

				if (newList!=null) {
					playlist=newList;
					playlist.repeatMode=repeatMode;
					playlist.shuffleMode=shuffleMode;
					syncPlaylist(playlist);
					refreshList();

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType=1;
					}
				}

				stopRefreshProgress();
			}
			else if ("com.evretec.ringtones.Audio266201.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.evretec.ringtones.Audio266201.PlaylistManager.broadcast.ERROR".equals(action)) {
				statusCode=intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");

				if (statusCode!=null) {
					// valueOf throws IllegalArgumentException if the status string is not a
					// PlaylistStatus constant name.
					status=PlaylistStatus.valueOf(statusCode);

					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}
}
