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

@SuppressWarnings("deprecation")
public class Audio266273 extends AndromoActivity
		implements View.OnClickListener,
		           PlaylistAdapter.ItemClickListener,
		           PlaylistAdapter.ContextMenuListener
{
	private static final String SAVED_INDEX_KEY = "listIndex";

	private static final String SHOWING_INFO_KEY = "ShowingTrackInfo";
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
	private static final String GETTING_INFO_KEY = "GettingTrackInfo";

	private static final String INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String INFO_YEAR_KEY = "TrackInfoYear";
	private static final String INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String INFO_SCROLL_POS_KEY = "TrackInfoScrollY";

	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

	private static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";
	private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";

	private static final String PLAYLIST_ID = "Audio266273/playlist_73";
	private static final String PLAYLIST_FILENAME = "Audio266273_playlist.json";
	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	private static final int INFO_DIALOG = 2;
	private static final int WAITING_DIALOG = 3;

	/**
	 * Storage request codes come back in onRequestPermissionsResult, and REQUEST_WRITE_SETTINGS
	 * comes back through onActivityResult. The storage codes also serve as pendingRequestCode
	 * values, where -1 means none.
	 */
	private static final int REQUEST_WRITE_STORAGE_FOR_RINGTONE = 1;
	private static final int REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ringtone kinds passed to SetRingtoneService. typeLabel accepts only these three values.
	 */
	private static final int TYPE_RINGTONE = 1;
	private static final int TYPE_NOTIFICATION_SOUND = 2;
	private static final int TYPE_ALARM_SOUND = 4;

	// context menu group ids
	private static final int RINGTONE_OPTION_SET_RINGTONE = 1;
	private static final int RINGTONE_OPTION_SET_NOTIFICATION_SOUND = 2;
	private static final int RINGTONE_OPTION_SET_ALARM_SOUND = 3;
	private static final int RINGTONE_OPTION_SHARE = 4;
	private static final int OPT_ITEM_GET_TRACK_INFO = 6;
	private static final int OPT_ITEM_PLAY_CACHED = 11;
	private static final int OPT_ITEM_QUEUE_DOWNLOAD = 12;
	private static final int OPT_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int OPT_ITEM_PLAY_NOW = 14;
	private static final int OPT_ITEM_PLAY_LATER = 15;
	private static final int OPT_ITEM_PAUSE = 16;
	private static final int OPT_ITEM_STOP = 17;
	private static final int OPT_ITEM_RESET = 18;
	private static final int OPT_ITEM_DELETE_CACHED = 19;

	private String statusText;

	private Toast toast = null;
	private int flagsA = 0xdfffffff;
	private int flagsB = 0xdfffffff;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private CacheSyncTask cacheSyncTask;

	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean contextRingtone = true;
	private boolean contextNotification = true;
	private boolean contextAlarm = true;
	private boolean contextShare = false;
	private boolean actionShare = false;

	private boolean blinkVisible = false;

	private final Handler handler = new Handler();

	private int startRotation = -1;

	/**
	 * The track to play once the service is ready. It is reset to INVALID_INDEX after one attempt.
	 */
	private int autoPlayTrack = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private int themeId = -1;

	private static boolean initialized = true;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean retained;

	/**
	 * A request held across a permission or settings round trip. -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private PlaylistLoader playlistLoader;

	/**
	 * Each tick shows or hides the current time. The flag flips after it is applied, so the view
	 * alternates.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Report whether the parent activity is reachable for Up navigation.
	 * @return true if the parent can be reached
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Get parent class names
	 * @return the class names as an array
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Determine if this activity is a detail activity
	 * @return always false
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Get activity type for Analytics
	 * @return the activity type
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Soundboard";
	}

	/**
	 * Get activity title for Analytics
	 * @return the activity title string
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio266273_activity_title);
	}

	/**
	 * Get analytics event name
	 * @return the "soundboard_event" event name
	 */
	private static String getAnalyticsEvent()
	{
		return "Soundboard".toLowerCase() + "_event";
	}

	// position value used when no track is selected
	private static final int INVALID_INDEX = -1;

	/**
	 * Get the now playing text for use in Share.
	 * @param  item the AudioItem representing the metadata to use
	 * @return       String containing the current metadata
	 */
	private String nowPlayingText(AudioItem item)
	{
		// The result always goes through the listening_to template. A null item fills it with an
		// empty string.
		String result = "";
		if (item == null)
		{
			return getString(R.string.listening_to, result);
		}

		String title = item.title;
		// Untitled items fall back to their url, or to an empty string when that is missing too.
		if (title == null || title.length() <= 0)
		{
			String url = item.url;
			if (url != null && url.length() > 0)
			{
				result = item.url;
			}
			return getString(R.string.listening_to, result);
		}

		String artist = item.artist;
		String album = item.album;
		String year = item.year;

		boolean hasArtist = (artist != null && artist.length() > 0);
		boolean hasAlbum  = (album != null && album.length() > 0);
		boolean hasYear   = (year != null && year.length() > 0);

		// Non-empty artist, album and year are appended in that order, in parentheses and
		// comma-separated. Title "T", artist "A", year "Y" gives "T (A, Y)"; album "B" alone gives
		// "T (B)".
		if (hasArtist || hasAlbum || hasYear)
		{
			title += " (";
			if (hasArtist)
			{
				title += artist;
				if (hasAlbum)
				{
					title += (", " + album);
				}
				if (hasYear)
				{
					title += (", " + year);
				}
			}
			else if (hasAlbum)
			{
				title += album;
				if (hasYear)
				{
					title += (", " + year);
				}
			}
			else if (hasYear)
			{
				title += year;
			}
			title += ")";
		}
		// Playable items also get their url after a space, e.g. "T (A, Y) url".
		if (item.isWebLink())
		{
			if (title.length() > 0)
			{
				title += " ";
			}
			title += item.url;
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Set a playlist item as a ringtone, check permission first if saving file
	 * @param requestCode the permission request code
	 * @param trackIndex the playlist item to set
	 */
	private void setItemAs(int requestCode, int trackIndex)
	{
		// Saved first because the rationale dialog and the permission callback finish the request
		// later, using these fields.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
		                                      android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
		        != PackageManager.PERMISSION_GRANTED)
		{

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dlg, int choice)
					{
						switch (choice)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the field rather than the parameter, since this runs after the
							// dialog closes.
							ActivityCompat.requestPermissions(Audio266273.this,
							                                  new String[]
							                                  {
								                                  android.Manifest.permission.WRITE_EXTERNAL_STORAGE
							                                  },
							                                  pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Declining or cancelling drops the request so a later result cannot
							// apply it.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(message,
				                  onClickListener,
				                  onCancelListener);

				return;
			}
			else
			{
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
				                                  new String[]
						                                  {
						                                  android.Manifest.permission.WRITE_EXTERNAL_STORAGE
		                                          },
						                                  requestCode);

				// The pending fields stay set here. onRequestPermissionsResult reads the index and
				// then clears them.
				return;
			}
		}

		// permission already granted, call the function directly
		switch (requestCode)
		{
		// Codes other than the three storage requests do nothing.
		case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
			applyAs(trackIndex, TYPE_RINGTONE);
			break;

		case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND:
			applyAs(trackIndex, TYPE_NOTIFICATION_SOUND);
			break;

		case REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND:
			applyAs(trackIndex, TYPE_ALARM_SOUND);
			break;

		default:
			break;
		}

		// Cleared after the direct call so a stale request isn't replayed.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Load or reload the playlist
	 * @param maxAgeMilliseconds the age in mSec that will trigger a reload
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// load existing playlist
		Intent intent = new Intent("com.evretec.ringtones.Audio266273.PlaylistManager.action.LOAD",
		                           null,
		                           Audio266273.this,
		                           Audio266273_PlaylistManager.class);

		// The manager compares the file's age with MAX_AGE_MILLISECS. onCreate passes 0 to force a
		// reload.
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

		startService(intent);
	}

	/**
	 * Fill the track info fields from stream metadata
	 * @param item the AudioItem with the metadata to show
	 * @param info the stream info, or the empty info
	 */
	private void showTrackInfo(final AudioItem item, TrackInfo2 info)
	{
		String description = "";

		// TrackInfo2.empty() is compared by reference and marks "no info". In that case only the
		// item's title and description are shown.
		if (info != null && info != TrackInfo2.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			String title = item.title;

			// The stream's current title is appended under the item title, after a blank line.
			if (info.getSongTitle().length() > 0)
			{
				title += lineSeparator;
				title += lineSeparator;
				title += info.getSongTitle();
			}

			trackTitle = title;

			description = getString(R.string.metadata_status_online);

			// online 0 reports offline. Any other value reports online.
			if (info.status == 0)
			{
				description = getString(R.string.metadata_status_offline);
			}

			description += lineSeparator;
			description += getString(R.string.metadata_current_listeners,
									 info.currentListeners, info.uniqueListeners);

			description += lineSeparator;
			description += getString(R.string.metadata_peak_listeners, info.peakListeners);

			description += lineSeparator;
			description += getString(R.string.metadata_max_listeners, info.maxListeners);

			description += lineSeparator;
			description += getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackTitle = item.title;
		}

		trackShoutcast = description;
		// Streams have no tag metadata, so artist, album and year are cleared to hide those
		// sections.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Show the track info dialog for a stream once its info is available
	 * @param item the AudioItem with the metadata to show
	 * @param info the stream info, or the empty info
	 */
	private void postTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// The task and item are cleared at once so a recreated activity won't restart the fetch.
		// Dialog changes are posted to the handler, which belongs to the thread that created the
		// activity, because the callback may arrive on another thread.
		infoTask = null;
		infoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(WAITING_DIALOG);

					showTrackInfo(item, info);

					// A new info dialog starts scrolled to the top.
					trackScrollY = 0;
					showingTrackInfo = true;

					showDialog(INFO_DIALOG);

					isNewUrl(item.url);
				}
			});
		}
	}

	/**
	 * Calculate and save the current repeat mode
	 * @param mode the new repeat mode to store
	 * @param text the text to show in a toast, or null
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text)
	{
		// check service
		if (audioService != null)
		{
			// save mode
			audioService.setRepeatMode(mode);
		}

		// check playlist
		if (playlist != null)
		{
			// save mode to playlist
			playlist.repeatMode = mode;
		}

		// The mode is kept in three places: the service, the loaded playlist and preferences.
		// readRepeatMode reads the preference back by enum name, so stored values must match
		// Playlist.RepeatMode names.
		SharedPreferences prefs = null;
		SharedPreferences.Editor editor = null;

		// get preferences
		prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			editor = prefs.edit();
			if (editor != null)
			{
				// save mode to preferences
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so a read right after sees the new mode.
				editor.commit();
			}
		}

		// if we got text to show on the toast
		if (text != null && text.length() > 0)
		{
			if (text != null && text.length() > 0)
			{
				// One toast is reused so rapid taps update its text instead of queueing more
				// toasts.
				if (toast == null)
				{
					// create blank toast
					toast = Toast.makeText(Audio266273.this, "", Toast.LENGTH_SHORT);
				}
			}

			if (toast != null)
			{
				// make toast show the text
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String text)
	{
		if (audioService != null)
		{
			audioService.setShuffleMode(mode);
		}

		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		SharedPreferences prefs = null;
		SharedPreferences.Editor editor = null;

		prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("SHUFFLE_MODE", mode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(Audio266273.this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Show a confirmation dialog with a message, using the passed listeners
	 * @param message the string to show
	 * @param onClickListener the click listener
	 * @param onCancelListener the cancel listener
	 */
	private void showConfirmDialog(final String message,
								   DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Return true if there is a different valid url to check
	 * @param url The url to check
	 * @return true if it differs from the last url whose info could not be read
	 */
	private boolean isNewUrl(String url)
	{
		boolean isNew = (url != null && !url.equals(lastErrorUrl));
		return isNew;
	}

	/**
	 * Launch the Settings app to request permission to write settings
	 * @param requestCode the code associated with the request
	 * @param trackIndex  the index in the playlist of the selected track
	 */
	private void requestWriteSettings(int requestCode, int trackIndex)
	{
		// Saved so onActivityResult can resume the request once the settings screen returns.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dlg, int choice)
			{
				switch (choice)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

					// The package URI opens the permission screen for this app only. The result
					// arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
					i.setData(Uri.parse("package:com.evretec.ringtones"));
					startActivityForResult(i, REQUEST_WRITE_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(message,
						  onClickListener,
						  onCancelListener);
	}

	/**
	 * Set the status text string and update UI
	 * @param text Text message to be displayed in the status field
	 */
	private void setStatusText(final String text)
	{
		statusText = text;

		// The view is looked up lazily because playTrack and onStop clear the cached reference.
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
	 * Play a track, bind to service if needed
	 * @param position the track's list position
	 */
	private void playTrack(int position)
	{
		// check playlist
		if (playlist != null)
		{
			// set current track requested
			playlist.setCurrentIndex(position);
		}

		// get adapter
		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();

		// get item to play
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(position) : null);

		// if item is valid and service is running
		if (item != null && audioService != null)
		{
			// set item to be played
			audioService.setPlaylist(playlist);

			audioService.playerType = 1;

			audioService.setAutoPlay(false);

			// create intent for PLAY_ACTION
			Intent intent = new Intent(audioService.getPlayAction(),
					null,
					Audio266273.this,
					audioService.getClass());

			// The service plays the track at this index in the playlist just set. The same intent
			// is used for binding below.
			intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);

			// start service to play
			startService(intent);

			// reset title view reference
			trackTitleView = null;

			// if not already bound
			if (!serviceBound)
			{
				// Marks the bind as in flight so onStart doesn't bind again before the connection
				// arrives.
				serviceBinding = true;

				// bind to service for ongoing updates
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Make the call to the SetRingtoneService after confirmation
	 * @param trackIndex the playlist item whose url should be ringtone
	 * @param type       the ringtone type to set
	 */
	private void applyAs(int trackIndex, int type)
	{
		// Checks run in order: storage, playlist, index, stream, phone. Each failure shows a toast
		// and nothing is sent.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;

				// if argument is valid
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}

				if (item != null)
				{
					// Live streams have no file to set.
					if (item.type.isStream())
					{
						Toast.makeText(this,
						               getString(R.string.unable_to_set_live_stream, typeLabel(type)),
						               Toast.LENGTH_LONG)
						     .show();
						return;
					}

					boolean hasPhoneService = hasPhoneService();

					// Without telephony only the ringtone type is refused. Notification and alarm
					// sounds still go through.
					if (!hasPhoneService && type == TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
						     .show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);

					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
					     .show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
				     .show();
			}
		}
		else
		{
			Toast.makeText(this,
			               getString(R.string.unable_to_set_no_external_storage, typeLabel(type)),
			               Toast.LENGTH_LONG)
				 .show();
		}
	}

	/**
	 * Get the ringtone type label
	 * @param type the ringtone type value
	 * @return the type as a string
	 */
	private String typeLabel(int type)
	{
		int id;
		switch (type)
		{
		case TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case TYPE_NOTIFICATION_SOUND:
			id = R.string.notification_sound;
			break;
		case TYPE_ALARM_SOUND:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	/**
	 * Handle standard toolbar button clicks and indicator clicks
	 * @param view the button that was clicked
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			Intent intent = null;
			int resId = view.getId();

			switch (resId)
			{
			case R.id.play:
				// if service is running
				if (audioService != null)
				{
					// set item to be played
					audioService.setPlaylist(playlist);

					audioService.playerType = 1;

					// create intent for PLAY_ACTION
					intent = new Intent(audioService.getPlayAction(),
							null,
							Audio266273.this,
							audioService.getClass());

					// Without a playlist, playback starts at track 0.
					int trackIndex = 0;

					if (playlist != null)
					{
						trackIndex = playlist.getCurrentIndex();
					}

					intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);

					intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);

					startService(intent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				// if service is running
				if (audioService != null)
				{
					// send pause intent
					intent = new Intent(audioService.getPauseAction(),
							null,
							Audio266273.this,
							audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				// if service is running
				if (audioService != null)
				{
					// send stop intent
					intent = new Intent(audioService.getStopAction(),
							null,
							Audio266273.this,
							audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.prev:
				// if we're playing the active playlist
				if (isPlaylistPlaying())
				{
					// send previous intent to service
					intent = new Intent(audioService.getRewindAction(),
							null,
							Audio266273.this,
							audioService.getClass());
					startService(intent);
				}
				// otherwise
				else
				{
					// When the service is on another list, prev and next only move this list's
					// selection and redraw it.
					if (playlist != null)
					{
						// back up current track
						playlist.previous();

						// notify adapter
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio266273.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						     .show();
					}
				}
				break;

			case R.id.next:
				// if we're playing the active playlist
				if (isPlaylistPlaying())
				{
					// send skip intent to service
					intent = new Intent(audioService.getSkipAction(),
							null,
							Audio266273.this,
							audioService.getClass());
					startService(intent);
				}
				// otherwise
				else
				{
					if (playlist != null)
					{
						// advance current track
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						// notify adapter
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio266273.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						     .show();
					}
				}
				break;

			case R.id.indicator_shuffle:
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				Playlist.ShuffleMode newMode;
				String msg;

				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					newMode = Playlist.ShuffleMode.SHUFFLE;
					msg = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					msg = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(newMode, msg);
				break;
			}

			case R.id.indicator_repeat:
			{
				Playlist.RepeatMode mode = getRepeatMode();

				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				switch (mode)
				{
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
				break;
			}

			default:
				break;
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as a detached row's -1, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	int trackScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	boolean showingTrackInfo;
	AudioItem infoItem;
	TrackInfoTask infoTask;
	volatile String lastErrorUrl;

	private MenuItem refreshItem;

	private boolean startProgressWhenReady;

	private boolean needRefreshAction;

	private View trackInfoView;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recycler;

	private SeekBar seekBar;

	private int toolbarSwatch;

	private TextView timeCurrentView;

	private TextView trackTitleView;

	private Playlist playlist;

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

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.evretec.ringtones.Audio266273.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean playing = false;

				// if audio service is running
				if (audioService != null)
				{
					// check if playlist loaded is same as from service
					playing = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				}

				// The current repeat and shuffle settings are read here and put on the loaded
				// list, so the modes stored in the file don't override them.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// get loaded playlist
				Playlist playlist = Audio266273_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio266273.this.playlist = playlist;
					Audio266273.this.playlist.repeatMode = repeatMode;
					Audio266273.this.playlist.shuffleMode = shuffleMode;

					// sync playlist with the service
					syncServicePlaylist(Audio266273.this.playlist);

					refreshList();

					// Only the loaded path saves here. The expanded path relies on the
					// SAVE_AFTER_EXPANDING flag sent by expandPlaylist.
					savePlaylist();

					// if playlist being played is same as loaded
					if (playing)
					{
						// then reassign newly loaded playlist
						audioService.setPlaylist(Audio266273.this.playlist);
						audioService.playerType = 1;
					}
				}
			}
			else if ("com.evretec.ringtones.Audio266273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// There is no saved playlist to load, so it is rebuilt from the track arrays. The
				// PLAYLIST_EXPANDED broadcast then installs it.
				expandPlaylist();
			}
			else if ("com.evretec.ringtones.Audio266273.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playing = false;

				// if audio service is running
				if (audioService != null)
				{
					// check if playlist loaded is same as from service
					playing = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// get expanded playlist
				Playlist playlist = Audio266273_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio266273.this.playlist = playlist;
					Audio266273.this.playlist.repeatMode = repeatMode;
					Audio266273.this.playlist.shuffleMode = shuffleMode;

					// sync playlist with the service
					syncServicePlaylist(Audio266273.this.playlist);

					refreshList();

					// if playlist being played is same as expanded
					if (playing)
					{
						// then reassign newly expanded playlist
						audioService.setPlaylist(Audio266273.this.playlist);
						audioService.playerType = 1;
					}
				}

				// remove progress indicator for refresh action
				hideRefreshItem();

			}
			else if ("com.evretec.ringtones.Audio266273.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.evretec.ringtones.Audio266273.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a status string that names no
					// PlaylistStatus constant.
					PlaylistStatus pstatus = PlaylistStatus.valueOf(status);

					switch (pstatus)
					{
					// Only an expansion failure clears the refresh progress. Other errors leave it
					// showing.
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;

					default:
						break;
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
	 * Update the cache states of the playlist items in the background
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, because every step reads the activity's playlist and bound
		 * services through it. The work runs off the main thread, so those fields can change while
		 * the loop runs.
		 */
		Audio266273 owner;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] any)
		{
			Playlist playlist = owner.playlist;
			boolean changed = false;

			if (playlist != null && owner.audioCacheService != null)
			{
				// The settings are read once per run, so a change made mid-run applies on the next
				// sync.
				boolean keepCached = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null)
				{
					// An item can be the current track only when the service plays this same list.
					// Otherwise the empty item matches none.
					boolean sameList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem current = (sameList ? owner.audioService.getCurrentItem() : AudioItem.empty());
					int size = owner.playlist.size();
					// Cancellation is checked on each item, so onStop can end a long pass early.
					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem item = owner.playlist.getItem(i);

						if (item != null)
						{
							String url = item.url;
							boolean itemCurrent = item.isSameTrack(current);

							// check for has cache item
							if (owner.audioCacheService.hasItem(url))
							{
								// get cache item
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);

								// if item is pinned
								if (cacheItem.pinned)
								{
									// A pin survives only while keeping is enabled and the file is
									// still on disk.
									boolean exists = (keepCached && owner.cachedFileExists(cacheItem.fileName));

									// if missing or not kept
									if (!exists)
									{
										// remove pin
										owner.audioCacheService.setItemPinned(url, false);

										changed = true;
									}
								}
								// otherwise if it was downloaded
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A finished download is pinned if its file can be kept, or
									// falls back to NONE. Either way the rows need redrawing.
									boolean exists = (keepCached && owner.cachedFileExists(cacheItem.fileName));

									if (exists)
									{
										// pin it
										owner.audioCacheService.setItemPinned(url, true);
									}
									else
									{
										// set state to none
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								// A queued item is downloaded only when auto download is on and
								// the item is cacheable and not a stream. A PLAYING or STREAMING
								// mark left on a track the service isn't on is reset to STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								// if autodownload is on and queued
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									// if it is cacheable and not a stream
									if (item.isCacheable() && !item.type.isStream())
									{
										owner.audioCacheService.downloadFile(item.url);
									}
								}
								// otherwise if was playing on a different list or track
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								         && (!sameList || !itemCurrent))
								{
									owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);

									changed = true;
								}
							}

							// if this is the current track
							if (sameList && itemCurrent)
							{
								// if playing
								if (owner.audioService.isPlaying())
								{
									// if streaming
									if (owner.audioService.isStreaming())
									{
										// set streaming state
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									}
									// otherwise
									else
									{
										// set playing state
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}

									// set state changed
									changed = true;
								}
								// otherwise if paused
								else if (owner.audioService.isPaused())
								{
									// set paused state
									owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);

									// set state changed
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound player no track can be current, so only pins and finished
					// downloads are reconciled.
					int size = owner.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem item = owner.playlist.getItem(i);

						if (item != null)
						{
							String url = item.url;

							// check for has cache item
							if (owner.audioCacheService.hasItem(url))
							{
								// get cache item
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);

								// if item is pinned
								if (cacheItem.pinned)
								{
									boolean pin = (keepCached && owner.cachedFileExists(cacheItem.fileName));

									// if missing, remove pin
									if (!pin)
									{
										owner.audioCacheService.setItemPinned(url, false);

										changed = true;
									}
								}
								// otherwise if was downloaded
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean pin = (keepCached && owner.cachedFileExists(cacheItem.fileName));

									if (pin)
									{
										// pin it
										owner.audioCacheService.setItemPinned(url, true);
									}
									else
									{
										// set state to none
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			}

			return (Boolean)changed;
		}

		@Override
		protected final void onPostExecute(Object another)
		{
			Boolean changed = (Boolean)another;

			// A cancelled run, or one that changed nothing, leaves the list alone.
			if (!isCancelled() && changed && owner.recycler != null)
			{
				// notify adapter
				RecyclerView.Adapter adapter = owner.recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Respond to audio service broadcasts
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts from a service playing some other playlist are ignored, so they never
			// move this screen's seek bar or status text.
			if (!isPlaylistPlaying())
			{
				return;
			}

			if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action))
			{
				String stateAsText = intent.getStringExtra("com.evretec.ringtones.extra.STATE");
				int type = intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);

					// The extra defaults to 0, so a broadcast without it resets the bar to the
					// start.
					seekBar.setProgress(position);

					if (timeCurrentView == null)
					{
						timeCurrentView = findViewById(R.id.time_current);
					}

					if (timeCurrentView != null)
					{
						timeCurrentView.setText(TimeFormatter.format(position));
					}
				}
			}
			else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// nothing to update
			}
			else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action))
			{
				// nothing to update
			}
			else if ("com.evretec.ringtones.broadcast.ERROR".equals(action))
			{
				String errorText = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					setStatusText(errorText);
				}
			}
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder b = (ServiceBinder)binder;

			audioService = (AudioService)b.serviceRef.get();
			serviceBound = true;

			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist audioPlaylist = audioService.getPlaylist();

					// A service with no tracks takes this activity's playlist. A matching one is
					// adopted instead, so the rows show the service's live instance. A different
					// non-empty list is left playing.
					if (audioPlaylist == null || audioPlaylist.size() == 0)
					{
						// set playlist
						audioService.setPlaylist(playlist);

						audioService.playerType = 1;

						audioService.setAutoPlay(false);
					}
					// service playlist exists
					else if (playlist.isSamePlaylist(audioPlaylist))
					{
						// use the service's playlist
						playlist = audioPlaylist;

						audioService.playerType = 1;

						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(audioPlaylist);
						}
					}

					// Runs auto-play that was requested before the service connected. An explicit
					// track wins over autoPlayFirst, and both are cleared so it happens only once.
					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);

						autoPlayTrack = INVALID_INDEX;
						autoPlayFirst = false;
					}
					else if (autoPlayFirst)
					{
						playTrack(0);

						autoPlayFirst = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder b = (ServiceBinder)binder;

			audioCacheService = (AudioCacheService)b.serviceRef.get();
			cacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio266273_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			playlistLoader = null;
		}
	};

	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// ensure service is running
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					// -1 means the service reports no position. The bar is set to -1 and the time
					// shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);

						if (timeCurrentView == null)
						{
							timeCurrentView = findViewById(R.id.time_current);
						}

						if (timeCurrentView != null)
						{
							timeCurrentView.setText(TimeFormatter.format(position));
						}
					}
					else
					{
						seekBar.setProgress(position);

						if (timeCurrentView == null)
						{
							timeCurrentView = findViewById(R.id.time_current);
						}

						if (timeCurrentView != null)
						{
							timeCurrentView.setText("0:00");
						}
					}

					// Reposts every 1000 ms only while playing, so the loop ends by itself once
					// playback stops or pauses.
					if (audioService.isPlaying())
					{
						// repost
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Add the context menu items for a playlist row
	 * @param menu the menu to be filled
	 * @param position the list position for the context menu data
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu,
									int position)
	{
		if (playlist != null)
		{
			// if position is valid, add context menu
			if (playlist.isValidIndex(position))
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

				// The ringtone option is hidden on devices without telephony. applyAs refuses that
				// case anyway.
				if (contextRingtone)
				{
					// add option to set selected item as ringtone
					if (hasPhoneService())
					{
						// The item id carries the track position and the group id carries the
						// option; onContextItemSelected decodes both.
						menu.add(RINGTONE_OPTION_SET_RINGTONE,
								 position,
								 android.view.Menu.NONE,
								 R.string.audio_context_menu_ringtone);
					}
				}

				if (contextNotification)
				{
					// add option to set selected item as notification
					menu.add(RINGTONE_OPTION_SET_NOTIFICATION_SOUND,
							 position,
							 android.view.Menu.NONE,
							 R.string.audio_context_menu_notification_sound);
				}

				if (contextAlarm)
				{
					// add option to set selected item as an alarm
					menu.add(RINGTONE_OPTION_SET_ALARM_SOUND,
							 position,
							 android.view.Menu.NONE,
							 R.string.audio_context_menu_alarm_sound);
				}

				if (contextShare)
				{
					// add share action
					menu.add(RINGTONE_OPTION_SHARE,
							 position,
							 android.view.Menu.NONE,
							 R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Handle context menu item clicks
	 * @param item the item that was clicked
	 * @return true if callback was handled
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item ids here are track positions set by onCreateContextMenu, not resource ids. An id of
		// -1 is passed to the superclass.
		boolean handled = false;

		// get position argument from menu item
		int trackIndex = item.getItemId();

		// if is valid
		if (trackIndex != -1)
		{
			handled = true;

			// Branches that need a started service fill cacheIntent. It is sent once, after the
			// switch.
			Intent cacheIntent = null;
			AudioItem audioItem = null;
			boolean ok = false;

			switch (item.getGroupId())
			{
				case OPT_ITEM_PLAY_NOW:
				case OPT_ITEM_PLAY_LATER:
					playTrack(trackIndex);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;

				case OPT_ITEM_PAUSE:
					// if service is running, we have a valid playlist, and it is the same as loaded
					if (audioService != null && playlist != null &&
						(playlist.isSamePlaylist(audioService.getPlaylist()) &&
						 playlist.isPlayable(trackIndex)))
					{
						audioService.playerType = 1;

						audioService.setAutoPlay(false);

						// generate intent
						cacheIntent = new Intent(audioService.getPauseAction(),
												 null,
												 Audio266273.this,
												 audioService.getClass());
					}
					break;

				case OPT_ITEM_STOP:
					if (audioService != null && playlist != null &&
						(playlist.isSamePlaylist(audioService.getPlaylist()) &&
						 playlist.isPlayable(trackIndex)))
					{
						audioService.playerType = 1;

						audioService.setAutoPlay(false);

						// generate intent
						cacheIntent = new Intent(audioService.getStopAction(),
												 null,
												 Audio266273.this,
												 audioService.getClass());
					}
					break;

				case OPT_ITEM_RESET:
					if (audioService != null && playlist != null)
					{
						ok = false;

						// if we're talking to the right service
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						    playlist.isPlayable(trackIndex))
						{
							audioService.playerType = 1;

							audioService.setAutoPlay(false);

							audioService.reset();

							if (audioCacheService != null)
							{
								// set total duration to zero
								audioCacheService.setItemSize(playlist.getUrl(trackIndex), 0);
							}

							ok = true;
						}
						// otherwise if we can get to the cache
						else if (audioCacheService != null)
						{
							// set total duration to zero
							audioCacheService.setItemSize(playlist.getUrl(trackIndex), 0);

							ok = true;
						}

						// The list is redrawn only when one of the resets above ran.
						if (ok)
						{
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case OPT_ITEM_QUEUE_DOWNLOAD:
					if (playlist != null)
					{
						audioItem = playlist.getItem(trackIndex);

						// if item is valid and cache-able
						if (audioItem != null)
						{
							// Streams and non-cacheable items are skipped without a message. With
							// no bound cache service the download goes through a started-service
							// intent, sent after the switch.
							if (audioItem.isCacheable() && !audioItem.type.isStream())
							{
								// if no running service
								if (audioCacheService == null)
								{
									// create a new intent
									cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
															  null,
															  getApplicationContext(),
															  AudioCacheService.class);

									cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.url);

									// mark it as do not autoplay
									cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
								}
								else
								{
									// download it immediately
									audioCacheService.downloadFile(audioItem.url);
								}
							}
						}
					}
					break;

				case OPT_ITEM_CANCEL_DOWNLOAD:
					if (playlist != null)
					{
						if (audioCacheService != null)
						{
							audioItem = playlist.getItem(trackIndex);

							// if item is valid
							if (audioItem != null)
							{
								// cancel the download
								audioCacheService.cancelDownload(audioItem.url);
							}
						}
					}
					break;

				case OPT_ITEM_DELETE_CACHED:
					if (playlist != null)
					{
						audioItem = playlist.getItem(trackIndex);

						// if item is valid
						if (audioItem != null)
						{
							// delete the cached file
							if (audioCacheService == null)
							{
								cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE",
														 null,
														 getApplicationContext(),
														 AudioCacheService.class);

								cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.url);
							}
							else
							{
								audioCacheService.deleteCachedFile(audioItem.url);
							}
						}
					}
					break;

				case OPT_ITEM_PLAY_CACHED:
					if (playlist != null)
					{
						audioItem = playlist.getItem(trackIndex);

						// if item is valid
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream())
						{
							// generate a unique id for this click
							int requestId = RequestCodes.next();

							Playlist currentPlaylist = playlist;
							String autoplayTitle = audioItem.title;

							// The play request is wrapped in a PendingIntent and handed to the
							// cache service for it to fire later, together with an intent to
							// reload the playlist.
							Intent autoplayIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, Audio266273.this, AudioService.class);
							autoplayIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);
							autoplayIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);

							if (currentPlaylist != null)
							{
								// add playlist id
								autoplayIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							autoplayIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266273_PlaylistManager.getActionPrefix());

							// only add the title if it exists
							if (autoplayTitle != null && !autoplayTitle.isEmpty())
							{
								autoplayIntent.putExtra("com.evretec.ringtones.extra.TITLE", autoplayTitle);
							}

							// add intent to load the playlist
							Intent playlistLoadIntent = Audio266273_PlaylistManager.createLoadIntent(Audio266273.this, PLAYLIST_FILENAME);

							// Each PendingIntent gets its own request code from IdGenerator.
							// Otherwise an equal intent with the same code would match the
							// existing one and keep its old extras, since the flags are 0.
							PendingIntent reloadIntent = PendingIntent.getService(Audio266273.this, RequestCodes.next(), playlistLoadIntent, 0);

							autoplayIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", reloadIntent);

							// generate PendingService
							PendingIntent pendingIntent = PendingIntent.getService(Audio266273.this, requestId, autoplayIntent, 0);

							// if intent is valid
							if (pendingIntent != null)
							{
								// and service is running
								if (audioCacheService != null)
								{
									// With a bound cache service the download starts directly,
									// with the pending play intent attached.
									audioCacheService.download(audioItem.url, false, true, pendingIntent);
								}
								else
								{
									cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
															 null,
															 getApplicationContext(),
															 AudioCacheService.class);

									cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.url);

									// mark it as autoplay
									cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);

									cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", pendingIntent);
								}

								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(Audio266273.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									 .show();
							}
						}
					}
					break;

				// WRITE_SETTINGS is checked first. When it is missing, the settings screen opens
				// and onActivityResult resumes through setItemAs with the saved request.
				case RINGTONE_OPTION_SET_RINGTONE:
					if (contextRingtone)
					{
						// if settings can be written
						if (canWriteSettings())
						{
							setItemAs(REQUEST_WRITE_STORAGE_FOR_RINGTONE, trackIndex);
						}
						// otherwise
						else
						{
							requestWriteSettings(REQUEST_WRITE_STORAGE_FOR_RINGTONE, trackIndex);
						}
					}
					break;

				case RINGTONE_OPTION_SET_NOTIFICATION_SOUND:
					if (contextNotification)
					{
						// if settings can be written
						if (canWriteSettings())
						{
							setItemAs(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND, trackIndex);
						}
						// otherwise
						else
						{
							requestWriteSettings(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND, trackIndex);
						}
					}
					break;

				case RINGTONE_OPTION_SET_ALARM_SOUND:
					if (contextAlarm)
					{
						// if settings can be written
						if (canWriteSettings())
						{
							setItemAs(REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND, trackIndex);
						}
						// otherwise
						else
						{
							requestWriteSettings(REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND, trackIndex);
						}
					}
					break;

				case RINGTONE_OPTION_SHARE:
				{
					Intent shareIntent = null;

					if (contextShare)
					{
						if (playlist != null)
						{
							audioItem = playlist.getItem(trackIndex);

							if (audioItem != null)
							{
								String title = nowPlayingText(audioItem);

								if (title.length() == 0)
								{
									title = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, title);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								     .show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							     .show();
						}

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
				}
				break;

				case OPT_ITEM_GET_TRACK_INFO:
					if (playlist != null)
					{
						audioItem = playlist.getItem(trackIndex);

						// if item is valid
						if (audioItem != null)
						{
							// infoItem must be set before showDialog, because onPrepareDialog for
							// WAITING_DIALOG reads it to choose and start the fetch.
							this.infoItem = audioItem;

							showDialog(WAITING_DIALOG);
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			if (cacheIntent != null)
			{
				startService(cacheIntent);
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Handle saved instance state creation
	 * @param savedInstanceState the saved state data if any
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(Audio266273.this);

		// set up toolbar title
		setToolbarTitle(R.string.Audio266273_activity_title);

		recycler = findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (themeId == -1)
		{
			themeId = ThemeHelper.getThemeColor(this);
		}

		boolean showing = false;
		boolean working = false;

		// Restored state is read before the playlist is loaded, because an open or pending info
		// dialog changes the load's maximum age.
		if (savedInstanceState != null)
		{
			showing = savedInstanceState.getBoolean(SHOWING_INFO_KEY);
			showingTrackInfo = showing;

			lastErrorUrl = savedInstanceState.getString(LAST_BAD_HTML_KEY);
			infoItem = savedInstanceState.getParcelable(GETTING_INFO_KEY);
			working = (infoItem != null);

			trackTitle = savedInstanceState.getString(INFO_TITLE_KEY);
			trackAlbum = savedInstanceState.getString(INFO_ALBUM_KEY);
			trackArtist = savedInstanceState.getString(INFO_ARTIST_KEY);
			trackYear = savedInstanceState.getString(INFO_YEAR_KEY);
			trackShoutcast = savedInstanceState.getString(INFO_SHOUTCAST_KEY);
			trackDescription = savedInstanceState.getString(INFO_DESCRIPTION_KEY);
			trackScrollY = savedInstanceState.getInt(INFO_SCROLL_POS_KEY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

			if (statusText != null)
			{
				setStatusText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);

			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}

		Intent restore = getIntent();
		if (restore != null && savedInstanceState == null)
		{
			// A track index passed by the launching intent is played once the service connects or
			// the list refreshes.
			autoPlayTrack = restore.getIntExtra(AUTO_PLAY_TRACK_EXTRA, INVALID_INDEX);

			restore.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
		}

		autoPlayFirst = false;

		// if the playlist manager isn't working right now
		if (!Audio266273_PlaylistManager.isLoading(Audio266273.this))
		{
			// The manager is idle, so a load or build starts here. Otherwise its broadcast will
			// deliver the playlist.
			playlistExpandable = Playlist.isExpandable(Audio266273.this, R.array.Audio266273_track_types, R.array.Audio266273_track_files);
			if (playlistExpandable)
			{
				// Expandable lists get the refresh action. A max age of 0 makes any saved file
				// stale and forces a fresh load while the info dialog is restored. Otherwise a
				// file up to one day old is reused.
				needRefreshAction = true;

				// reload right away if track info was being shown or fetched
				loadPlaylist(showing || working ? 0 : PLAYLIST_MAX_AGE_MILLISECS);
			}
			// otherwise
			else
			{
				// generate from arrays
				int audioTracksRes = R.array.Audio266273_track_files;
				int titlesRes = R.array.Audio266273_track_titles;
				int descriptionsRes = R.array.Audio266273_track_descriptions;
				int trackTypesRes = R.array.Audio266273_track_types;

				// create new playlist builder
				Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);

				// set id, and assign tracks
				b.id = PLAYLIST_ID;

				b = b.addTracks(Audio266273.this,
				                 audioTracksRes,
				                 titlesRes,
				                 descriptionsRes,
				                 trackTypesRes);

				b.source = Playlist.PlaylistSource.MANUAL;
				b.shuffleMode = getShuffleMode();
				b.repeatMode = getRepeatMode();
				b.ownerClassName = getClass().getName();

				// build the completed playlist
				playlist = b.build();

				refreshList();
			}
		}
		// otherwise
		else
		{
			// Without saved state, expandability is computed here. With saved state, the restored
			// flags are kept while the manager is still loading.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio266273_track_types, R.array.Audio266273_track_files);
			}

			// if it is currently expanding
			if (Audio266273_PlaylistManager.isExpanding(this))
			{
				// show an action progress indicator
				showRefreshItem();
			}
		}

		// audio stream control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// attach to ad layout
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation at creation lets onPause tell a rotation apart from leaving the screen.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			// remember what the orientation was at start
			startRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;

		switch (id)
		{
			// The info dialog is built once, and onPrepareDialog refills its fields each time it
			// is shown. Closing it either way clears showingTrackInfo, so it isn't restored after
			// recreation.
			case INFO_DIALOG:
			{
				// get dialog view layout
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				// build dialog
				result = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						 {
							 @Override
							 public void onClick(DialogInterface d, int button)
							 {
									showingTrackInfo = false;
							 }
						 })
						 .setOnCancelListener(new DialogInterface.OnCancelListener()
						 {
							 @Override
							 public void onCancel(DialogInterface d)
							 {
									showingTrackInfo = false;
							 }
						 })
							.create();

				break;
			}

			case WAITING_DIALOG:
			{
				ProgressDialog d = new ProgressDialog(this);

				d.setMessage(getString(R.string.getting_track_info));
				d.setIndeterminate(true);
				d.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the wait also cancels the fetch. removeDialog makes the next
						// request build a fresh dialog.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							infoItem = null;

							removeDialog(WAITING_DIALOG);
						}
					}
				});

				result = d;
				break;
			}
			default:
				result = super.onCreateDialog(id);
				break;
		}

		return result;
	}

	/**
	 * Load the ad when it is ready
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Create options menu from resource
	 * @param menu the options menu to fill in
	 * @return true if menu was handled
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean handled = false;
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		if (actionShare)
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

		// refreshItem stays null when the action is removed, so showRefreshItem only records
		// startProgressWhenReady.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			// Progress that was requested before the menu existed is started now.
			if (startProgressWhenReady)
			{
				showRefreshItem();
			}
		}
		else
		{
			refreshItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, handled);
	}

	@Override
	public void onDestroy()
	{
		// Playback is stopped when the activity goes away for good. A destroy for a configuration
		// change, marked by retained, leaves it running.
		if (audioService != null)
		{
			// unless retained for configuration change
			if (!retained)
			{
				if (audioService.isPlaying())
				{
					// create intent for STOP_ACTION
					Intent intent = new Intent(audioService.getStopAction(),
					                           null,
					                           Audio266273.this,
					                           audioService.getClass());

					startService(intent);
				}
			}
		}

		// A pending track info fetch is cancelled and dropped.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		infoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d)
	{
		super.onPrepareDialog(id, d);
		View v;
		TextView t;

		if (id == INFO_DIALOG)
		{
			// Each optional section is shown only when its value is non-empty. Its heading,
			// divider line and text are toggled together.
			if (showingTrackInfo && trackInfoView != null)
			{
				t = trackInfoView.findViewById(R.id.title_text);
				if (t != null)
				{
					t.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
				}

				v = trackInfoView.findViewById(R.id.artist_heading);
				View v2 = trackInfoView.findViewById(R.id.artist_line);
				t = trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (v != null)
					{
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null)
					{
						v2.setVisibility(View.VISIBLE);
					}
					if (t != null)
					{
						t.setText(trackArtist);
						t.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (v != null)
					{
						v.setVisibility(View.GONE);
					}
					if (v2 != null)
					{
						v2.setVisibility(View.GONE);
					}
					if (t != null)
					{
						t.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.album_heading);
				v2 = trackInfoView.findViewById(R.id.album_line);
				t = trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (v != null)
					{
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null)
					{
						v2.setVisibility(View.VISIBLE);
					}
					if (t != null)
					{
						t.setText(trackAlbum);
						t.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (v != null)
					{
						v.setVisibility(View.GONE);
					}
					if (v2 != null)
					{
						v2.setVisibility(View.GONE);
					}
					if (t != null)
					{
						t.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.year_heading);
				v2 = trackInfoView.findViewById(R.id.year_line);
				t = trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (v != null)
					{
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null)
					{
						v2.setVisibility(View.VISIBLE);
					}
					if (t != null)
					{
						t.setText(trackYear);
						t.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (v != null)
					{
						v.setVisibility(View.GONE);
					}
					if (v2 != null)
					{
						v2.setVisibility(View.GONE);
					}
					if (t != null)
					{
						t.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.shoutcast_heading);
				v2 = trackInfoView.findViewById(R.id.shoutcast_line);
				t = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (v != null)
					{
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null)
					{
						v2.setVisibility(View.VISIBLE);
					}
					if (t != null)
					{
						t.setText(trackShoutcast);
						t.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (v != null)
					{
						v.setVisibility(View.GONE);
					}
					if (v2 != null)
					{
						v2.setVisibility(View.GONE);
					}
					if (t != null)
					{
						t.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.description_heading);
				v2 = trackInfoView.findViewById(R.id.description_line);
				t = trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (v != null)
					{
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null)
					{
						v2.setVisibility(View.VISIBLE);
					}
					if (t != null)
					{
						t.setText(trackDescription);
						t.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text is laid out. An
						// immediate scrollTo would be clamped to the old content height.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (v != null)
					{
						v.setVisibility(View.GONE);
					}
					if (v2 != null)
					{
						v2.setVisibility(View.GONE);
					}
					if (t != null)
					{
						t.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == WAITING_DIALOG)
		{
			final AudioItem item = infoItem;
			if (item != null)
			{
				String url = item.url;
				// Streams ask the stream for its listener statistics. Files read tag metadata,
				// either from assets or remotely.
				if (item.type.isStream())
				{
					// A url whose info fetch already failed is not fetched again. The dialog then
					// opens with only the item's own fields.
					if (isNewUrl(url))
					{
						this.infoItem = item;

						// get Shoutcast info for stream
						StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback()
						{
							@Override
							public void onMetadata(TrackInfo2 info)
							{
								postTrackInfo(item, info);
							}

							@Override
							public void onError(String statusMessage, int error)
							{
								// remember the url so it is not fetched again
								if (error == -3 || error == -1)
								{
									lastErrorUrl = statusMessage;
								}
							}
						};

						StreamInfoTask task = new StreamInfoTask(callback);

						infoTask = task;

						// check for metadata
						task.execute(url);
					}
					else
					{
						postTrackInfo(item, TrackInfo2.empty());
					}
				}
				else
				{
					this.infoItem = item;

					// get metadata when done and fill info fields
					TrackInfoCallback callback = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							removeDialog(WAITING_DIALOG);
							infoItem = null;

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
							trackScrollY = 0;
							showingTrackInfo = true;
							infoTask = null;

							showDialog(INFO_DIALOG);
						}
					};

					// if it's an asset
					if (item.isAsset())
					{
						// get AFD and metadata async and callback
						AssetInfoTask task = new AssetInfoTask(callback);

						infoTask = task;

						try
						{
							// Asset paths are relative to the playlist folder when one is set. For
							// example, folder "sounds" and url "a.mp3" open "sounds/a.mp3".
							String assetPath = item.url;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
							{
								assetPath = folder + "/" + assetPath;
							}

							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							// get metadata
							task.execute(afd);
						}
						catch (IOException e)
						{
							// A missing asset still opens the info dialog, showing only the title
							// and description.
							e.printStackTrace();
							infoTask = null;
							infoItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(WAITING_DIALOG);

										infoItem = null;
										infoTask = null;

										trackTitle = item.title;
										trackArtist = "";
										trackAlbum = "";
										trackYear = "";
										trackShoutcast = "";
										trackDescription = item.description;
										trackScrollY = 0;
										showingTrackInfo = true;

										showDialog(INFO_DIALOG);
									}
								});
							}
						}
					}
					// otherwise
					else
					{
						// get metadata of the remote file async and callback
						RemoteInfoTask task = new RemoteInfoTask(callback);

						infoTask = task;

						// get metadata
						task.execute(url);
					}
				}
			}
			else
			{
				// There is no item to describe, so the waiting dialog is removed and a toast is
				// shown. This is posted so it runs after showDialog returns.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(WAITING_DIALOG);

							Toast.makeText(Audio266273.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
								 .show();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
		case R.id.shuffle_mode_off:
		{
			Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			if (playlist != null)
			{
				setShuffleMode(shuffle, null);
			}
			else
			{
				handled = false;
			}
			break;
		}

		case R.id.shuffle_mode_on:
		{
			Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
			if (playlist != null)
			{
				setShuffleMode(shuffle, null);
			}
			else
			{
				handled = false;
			}
			break;
		}

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else
			{
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else
			{
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else
			{
				handled = false;
			}
			break;

		case R.id.refresh:
		{
			// The scroll is saved before expanding, because refreshList restores from the saved
			// index once the new list arrives.
			saveScroll();
			expandPlaylist();

			getAnalyticsEvent();
			getActivityTitleForAnalytics();

			break;
		}

		case R.id.goto_current_track:
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
				 .show();
			break;
		}

		case R.id.share:
		{
			String text = "";

			// Share prefers the service's live track, then the playlist's current item, then a
			// generic line naming the theme.
			if (audioService != null && audioService.hasCurrentTrack())
			{
				String title = audioService.getCurrentTitle();

				// The service's no_track placeholder is not shared as a title.
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track)))
				{
					text += getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isWebLink())
				{
					if (text.length() > 0)
					{
						text += " ";
					}

					text += currentItem.url;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				text += nowPlayingText(playlist.getCurrentItem());
			}

			String shareText = text;
			if (text.length() == 0)
			{
				shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);

			break;
		}

		case R.id.stop:
			// if service is running
			if (audioService != null)
			{
				// create intent for STOP_ACTION
				Intent intent = new Intent(audioService.getStopAction(),
				                           null,
				                           Audio266273.this,
				                           audioService.getClass());
				startService(intent);
			}
			break;

		default:
			handled = false;
			break;
		}

		// The superclass is consulted only for ids not handled above.
		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Playback stops when the activity pauses at the rotation it started with. A changed
		// rotation means a configuration change, so playing continues. For example, started at
		// ROTATION_0 and now at ROTATION_90: keep playing.
		if (audioService != null)
		{
			boolean playing = audioService.isPlaying();

			// if playing
			if (playing)
			{
				Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
				if (display != null)
				{
					int rotation = display.getRotation();

					// stop unless the screen was rotated
					if (startRotation == rotation)
					{
						// stop streaming
						Intent intent = new Intent(audioService.getStopAction(),
						                           null,
						                           Audio266273.this,
						                           audioService.getClass());

						startService(intent);
					}
				}
			}
		}

		saveScroll();

		// onRetainCustomNonConfigurationInstance sets retained again during a configuration
		// change, and that comes after onPause.
		retained = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = null;
		SubMenu group = null;
		MenuItem child = null;

		int resId = -1;

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			group = item.getSubMenu();
			if (group != null)
			{
				// get current repeat mode and map it to an id
				Playlist.RepeatMode repeat = getRepeatMode();

				// OFF, and any mode not listed, checks the off item.
				resId = R.id.repeat_mode_off;
				switch (repeat)
				{
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				child = group.findItem(resId);
				if (child != null)
				{
					child.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Resumes the request that opened the settings screen. setItemAs may still ask for
				// the storage permission.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					setItemAs(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/** Callback for the result from requesting permissions. */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// grantResults can be empty when the request is interrupted, so its length is checked. The
		// pending request is cleared afterwards, whatever the outcome.
		switch (requestCode)
		{
		case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
			// if permission was granted
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				applyAs(pendingTrackIndex, TYPE_RINGTONE);
			}
			break;

		case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND:
			// if permission was granted
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				applyAs(pendingTrackIndex, TYPE_NOTIFICATION_SOUND);
			}
			break;

		case REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND:
			// if permission was granted
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				applyAs(pendingTrackIndex, TYPE_ALARM_SOUND);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.resume();

			PlaylistStatus status = Audio266273_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// A fetch in progress is saved as its item so the waiting dialog can restart it after
		// recreation.
		if (infoItem != null)
		{
			bundle.putParcelable(GETTING_INFO_KEY, infoItem);
		}

		bundle.putString(LAST_BAD_HTML_KEY, lastErrorUrl);
		bundle.putBoolean(SHOWING_INFO_KEY, showingTrackInfo);

		// The scroll offset is saved only while the dialog is showing. Otherwise it restores as 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackScrollY = scrollView.getScrollY();
				bundle.putInt(INFO_SCROLL_POS_KEY, trackScrollY);
			}
		}

		bundle.putString(INFO_TITLE_KEY, trackTitle);
		bundle.putString(INFO_ALBUM_KEY, trackAlbum);
		bundle.putString(INFO_ARTIST_KEY, trackArtist);
		bundle.putString(INFO_YEAR_KEY, trackYear);
		bundle.putString(INFO_SHOUTCAST_KEY, trackShoutcast);
		bundle.putString(INFO_DESCRIPTION_KEY, trackDescription);

		bundle.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);

		bundle.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		bundle.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

		bundle.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Bind to audio service and register receivers
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding guards against a second bind before onServiceConnected arrives. Both
		// flags are reset in onStop.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent bindIntent = new Intent("com.evretec.ringtones.soundboard.action.START", null, Audio266273.this, SoundboardService.class);
			bindIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);

			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// if we haven't created a receiver
		if (audioServiceReceiver == null)
		{
			// create a filter
			IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.evretec.ringtones.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// create new receiver
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				// register the broadcast receiver
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// if we haven't created a receiver
		if (setRingtoneReceiver == null)
		{
			// create a filter
			IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// create new receiver
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				// register the broadcast receiver
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// if we haven't created a receiver
		if (playlistManagerReceiver == null)
		{
			// create a filter
			IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.Audio266273.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("com.evretec.ringtones.Audio266273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.evretec.ringtones.Audio266273.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.evretec.ringtones.Audio266273.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.evretec.ringtones.Audio266273.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// create new receiver
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				// register the broadcast receiver
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Expandable playlists are saved on stop, unless a save is already running.
		if (playlistExpandable)
		{
			// if not already saving
			if (!Audio266273_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}

		// Cancelling stops the sync loop at its next check, and onPostExecute then skips the
		// redraw.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbind from the service
		if (serviceBound)
		{
			unbindService(playerConnection);

			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			// unregister the broadcast receiver
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);

			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			// unregister the broadcast receiver
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);

			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			// unregister the broadcast receiver
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);

			playlistManagerReceiver = null;
		}

		// View references are dropped so the next lookup finds the current views.
		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int selected)
	{
		// -1 leaves the previous swatch in place.
		if (swatch != -1)
		{
			toolbarSwatch = swatch;
		}
	}

	/**
	 * Leaving by the home key stops playback, except when the activity is retained for a
	 * configuration change.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		// if audio service is running
		if (audioService != null)
		{
			// unless retained for configuration change
			if (!retained)
			{
				if (audioService.isPlaying())
				{
					// create intent for STOP_ACTION
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							Audio266273.this,
							audioService.getClass());

					startService(intent);
				}
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Restore the saved scroll position of the list
	 */
	private void restoreScroll()
	{
		// get preferences
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// With no saved index the list scrolls to position 0.
		if (prefs != null)
		{
			// get saved index
			int firstVisible = prefs.getInt(SAVED_INDEX_KEY, 0);

			// if layout manager is good
			if (layoutManager != null)
			{
				// scroll to index
				layoutManager.scrollToPosition(firstVisible);
			}
		}
	}

	/**
	 * Check if external storage device is mounted
	 * @return true if mounted
	 */
	private static boolean isExternalStorageMounted()
	{
		String mediaState = Environment.getExternalStorageState();
		boolean isMediaMounted = Environment.MEDIA_MOUNTED.equals(mediaState);

		return isMediaMounted;
	}

	/**
	 * Check if the app may write system settings
	 * @return true if settings can be written
	 */
	private boolean canWriteSettings()
	{
		// Before API 23, WRITE_SETTINGS is granted at install, so no runtime check is needed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Check if a cached file exists for the given path
	 * @param path the cache file path
	 * @return true if the file exists
	 */
	private boolean cachedFileExists(String path)
	{
		// A null or empty path, or no bound cache service, counts as missing. The path is resolved
		// through the cache service before checking.
		return audioCacheService != null && path != null && path.length() > 0
		       && new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Check if the device provides phone service
	 * @return true if phone service is provided or cannot be determined
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE reports
		// none.
		boolean hasPhones = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

		return hasPhones;
	}

	/**
	 * Get the playlist's current repeat mode
	 * @return the saved repeat mode
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// The stored preference wins. readRepeatMode defaults to OFF, so the playlist and service
		// fallbacks apply only when it returns null.
		Playlist.RepeatMode rmode = readRepeatMode();

		// if preferred is not valid
		if (rmode == null)
		{
			// if a playlist is loaded
			if (playlist != null)
			{
				// read mode and copy
				rmode = playlist.repeatMode;
			}
			// otherwise, if a service is running
			else if (audioService != null)
			{
				rmode = audioService.getRepeatMode();
			}
			else
			{
				rmode = Playlist.RepeatMode.OFF;
			}
		}

		return rmode;
	}

	/**
	 * Get the playlist's current shuffle mode
	 * @return the shuffle mode
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode rmode = null;

		rmode = readShuffleMode();

		// if preferred is not valid
		if (rmode == null)
		{
			// if a playlist is loaded
			if (playlist != null)
			{
				// read mode and copy
				rmode = playlist.shuffleMode;
			}
			// otherwise, if a service is running
			else if (audioService != null)
			{
				rmode = audioService.getShuffleMode();
			}
			else
			{
				rmode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return rmode;
	}

	/**
	 * Read the repeat mode from app settings
	 * @return the saved repeat mode
	 */
	private Playlist.RepeatMode readRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		// get preferences
		SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);

		// if prefs are good
		if (prefs != null)
		{
			// An unknown stored name makes valueOf throw IllegalArgumentException.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		return repeatMode;
	}

	/**
	 * A missing key yields SEQUENTIAL.
	 */
	private Playlist.ShuffleMode readShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return shuffleMode;
	}

	/**
	 * Get whether the loaded playlist is the one the service plays
	 * @return true is playing the playlist
	 */
	private boolean isPlaylistPlaying()
	{
		// True whenever the service holds this same playlist, even when it is paused or stopped.
		boolean playing = false;

		// if service is running and if playlist is loaded
		if (audioService != null && playlist != null)
		{
			// check if playlist loaded is same as from service
			playing = playlist.isSamePlaylist(audioService.getPlaylist());
		}

		return playing;
	}

	/**
	 * Show progress on the refresh item, or remember to when it is ready
	 */
	private void showRefreshItem()
	{
		// show progress indicator
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			// The menu isn't built yet. onCreateOptionsMenu starts the progress when it finds this
			// flag.
			startProgressWhenReady = true;
		}
	}

	/**
	 * Remove any progress indicator from refresh item
	 */
	private void hideRefreshItem()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}

		// Cleared even without a menu item, so a later menu build doesn't show progress for a
		// finished expansion.
		startProgressWhenReady = false;
	}

	/**
	 * Hand a newly loaded playlist to the service, keeping its current track
	 * @param newList the loaded playlist
	 */
	private void syncServicePlaylist(Playlist newList)
	{
		// Hands the new playlist to the service while keeping the service's place in it. The
		// service is left untouched when its playlist matches neither this activity's playlist nor
		// the new one, so a different list it is playing keeps running.
		if (audioService != null && newList != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();

				if (!servicePlaylist.matches((Object)playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newList))
					{
						return;
					}

					// When the service holds the same list under another instance, its current
					// index is carried over. This happens only after checking that the item at
					// that index is still the service's current track.
					int currentIndex = servicePlaylist.getCurrentIndex();

					// if current index is not set or current item does not match the service's item
					if (currentIndex == -1 ||
					    !AudioItem.isSameTrack(newList.getItem(currentIndex),
					                           audioService.getCurrentItem()))
					{
						// Otherwise the service's current item is looked up in the new list, first
						// by item and then by url. An index the new list rejects leaves the new
						// list's own current index unchanged.
						AudioItem item = audioService.getCurrentItem();

						if (item != null)
						{
							currentIndex = newList.indexOf(item);
							if (currentIndex == -1)
							{
								currentIndex = newList.indexOf(item.url);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					if (newList.isValidIndex(currentIndex))
					{
						newList.setCurrentIndex(currentIndex);
					}
				}

				// The service's playback state is copied whenever the service has a playlist, even
				// when the index search above is skipped.
				newList.playbackState = audioService.getPlaybackState();
			}

			// Reached whenever the service is bound and a list was given. The early return above
			// is the only path that keeps the service's own list.
			audioService.setPlaylist(newList);
			audioService.playerType = 1;
		}
	}

	/**
	 * Set or update the list adapter and start any requested playback
	 */
	private void refreshList()
	{
		if (recycler == null)
		{
			return;
		}

		// The adapter is created once and afterwards only given the new playlist.
		if (recycler.getAdapter() == null)
		{
			// create new adapter
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266273));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
			if (adapter != null)
			{
				// reset adapter with new data
				adapter.setPlaylist(playlist);
			}
		}

		// The scroll is restored after the data is set, so the saved index refers to the new rows.
		restoreScroll();
		if (playlist != null)
		{
			if (audioService != null)
			{
				// if a specific track is to be started
				if (autoPlayTrack >= 0)
				{
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());

					// Auto-play starts only when the service is stopped, or is paused on
					// another list. It never interrupts this list's playback.
					if (audioService.isStopped() ||
						(audioService.isPaused() && !playing))
					{
						playTrack(autoPlayTrack);
					}

					// always reset it
					autoPlayTrack = INVALID_INDEX;
				}
				else if (autoPlayFirst)
				{
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped() ||
						(audioService.isPaused() && !playing))
					{
						playTrack(0);
					}
				}

				// always reset it
				autoPlayFirst = false;
			}
		}
	}

	private void saveScroll()
	{
		// if layout manager is valid
		if (layoutManager != null)
		{
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is completely visible the result is INVALID_POSITION (-1). It is stored
			// as 0 so restoreScroll gets a valid index.
			if (first == android.widget.ListView.INVALID_POSITION)
			{
				first = 0;
			}

			// save position in preferences
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(SAVED_INDEX_KEY, first);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Ask the playlist manager to expand the playlist from the track arrays
	 */
	private void expandPlaylist()
	{
		// make intent to expand and fill playlist
		Intent intent = new Intent("com.evretec.ringtones.Audio266273.PlaylistManager.action.EXPAND",
		                           null,
		                           getApplicationContext(),
		                           Audio266273_PlaylistManager.class);

		// create new playlist builder
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		// The playlist shell carries id, modes and owner. The manager fills in the tracks from the
		// array resources passed below.
		builder.id = PLAYLIST_ID;
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		// build the playlist so the intent doesn't have to carry it
		Audio266273_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266273_track_files);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266273_track_titles);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266273_track_descriptions);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266273_track_types);

		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler doesn't
		// save again.
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Progress runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
		showRefreshItem();
	}

	/**
	 * Save the playlist to the playlist file
	 */
	private void savePlaylist()
	{
		// make intent to save to a specific filename
		Intent intent = new Intent("com.evretec.ringtones.Audio266273.PlaylistManager.action.SAVE",
		                           null,
		                           Audio266273.this,
		                           Audio266273_PlaylistManager.class);

		// The manager saves whatever it holds as current, so this replaces any playlist set
		// earlier, including one from expandPlaylist.
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// set the playlist so we don't need to convert to JSON in the intent
		Audio266273_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}
}
