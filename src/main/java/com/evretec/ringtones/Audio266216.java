/*
 * Runs a list screen of bundled audio tracks that plays them through a bound audio service, sets a
 * chosen track as ringtone, notification or alarm sound after the needed permission steps, and
 * shows a track-info dialog. onCreate either builds the playlist from resource arrays or asks a
 * playlist manager service to load or expand it, and that service answers through local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds the player service and registers the
 * receivers, and onStop unbinds and unregisters them. When the service connects, playerConnection
 * reconciles the activity's playlist with the one the service already holds, then runs any pending
 * auto-play. Repeat and shuffle choices are kept in shared preferences and pushed to both the
 * playlist and the service, and playback is stopped when the user leaves the screen but not on
 * rotation.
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
 * Handles the transport buttons as a click listener and receives row taps and row context menus
 * from PlaylistAdapter through its two callback interfaces.
 */
public class Audio266216 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean defaultEnabled = true;

	/**
	 * Shared by every instance and used by isParentReachable to test whether the parent screen can
	 * be navigated to.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Soundboard";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio266216_activity_title);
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
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from a string array resource, so the navigation parents can
		// change without code changes.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * serviceBound is true from onServiceConnected until onStop or a disconnect. serviceStarted
	 * stops onStart and playTrack from issuing a second bind while the first connection is still
	 * pending, and onStop clears both flags.
	 */
	private boolean serviceBound = false, serviceStarted = false;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * The list the screen shows. It can be replaced by the service's own instance when both
	 * describe the same tracks, so the current index and playback state are shared rather than
	 * copied.
	 */
	private Playlist playlist;

	/**
	 * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
	 * checks them again before acting on groups 1 to 4.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = false;
	private boolean shareOnActionBar = false;

	/**
	 * Index of a track to play once both the list and the service are ready, or -1 for none. It is
	 * read from the launch intent's "AutoPlayTrack" extra only on a fresh start, and whichever of
	 * onServiceConnected or setupList runs first with a service and a playlist consumes it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Asks for the first track to be played when the service and list become ready. It is cleared
	 * once it is consumed.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the refresh spinner is requested before the refresh menu item exists.
	 * onCreateOptionsMenu starts the animation then, and the value is saved across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * Keeps the refresh entry in the options menu. It is true only when the playlist can be
	 * expanded by the playlist manager.
	 */
	private boolean needRefreshAction;

	/**
	 * On connect, the service is taken from the binder. If the service has no tracks, it gets this
	 * playlist with auto-start off. If it holds the same list, the activity adopts the service's
	 * instance and points the adapter at it. If it holds a different list, the service is left
	 * alone. Pending auto-play runs only after this reconciliation, so the index applies to the
	 * list the service holds.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoStart(false);
				}
				else
				{
					// Adopting the service's instance keeps the highlighted row and the playing
					// track in step, because both sides then read one object.
					if(playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 1;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A specific track takes priority over the generic play-first request, and both
				// flags are cleared so a later reconnect does not replay it.
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared here. audioService keeps its reference until onDestroy, so
			// calls on it after a disconnect still reach the old object.
			serviceBound = false;
		}
	};

	/**
	 * Reacts to player broadcasts only while the service is playing this screen's playlist, so
	 * another screen's playback does not disturb this list or its time display.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!isPlayingThisPlaylist())
			{
				return;
			}

			// Any state change redraws every row, because the playing, paused or stopped marker
			// can move between rows.
			if("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.evretec.ringtones.extra.STATE");
				int playerType = intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are dropped while seekBar is null, and onStop sets it to null.
				if(seekBar != null)
				{
					int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					if(currentTimeView == null)
					{
						// The time label is found on first use and then cached in the field.
						currentTimeView = findViewById(R.id.time_current);
					}

					if(currentTimeView != null)
					{
						String time = TimeFormatter.format(position);
						currentTimeView.setText(time);
					}
				}
			}
			else if("com.evretec.ringtones.broadcast.ERROR".equals(action))
			{
				// setTrackTitle also stores the text in statusText, so the error message is
				// restored when the activity is recreated.
				final String message = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
				if(message != null)
				{
					setTrackTitle(message);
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
	 * Registered in onStart and unregistered in onStop for the ringtone service's success and
	 * error actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if("com.evretec.ringtones.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * Follows the playlist manager service. LOADED and EXPANDED install the manager's current
	 * playlist, re-apply the saved repeat and shuffle modes, sync it with the player and rebind
	 * the list. NOT_LOADED falls back to building the list by expansion, and an expansion error
	 * stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.evretec.ringtones.Audio266216.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This is computed before the playlist field is replaced. A service with no
				// playlist counts as playing this one, so the fresh list is handed over to it.
				boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));

				// Modes come from preferences, so the user's last choice overrides whatever the
				// loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio266216_PlaylistManager.getCurrentPlaylist();
				if(currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);
					setupList();

					// The loaded list is saved back through the manager so the file holds the
					// modes just applied.
					savePlaylist();

					if(playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			}
			else if("com.evretec.ringtones.Audio266216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved file could be used, so the list is rebuilt from the resource arrays by
				// expansion.
				expandPlaylist();
			}
			else if("com.evretec.ringtones.Audio266216.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio266216_PlaylistManager.getCurrentPlaylist();
				if(currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);
					setupList();

					// No save is sent here, because expandPlaylist already asks the manager to
					// save after expanding.
					if(playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				// The spinner stops even when the manager has no current playlist, so a failed
				// expansion does not leave it spinning.
				stopRefreshAnimation();
			}
			else if("com.evretec.ringtones.Audio266216.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if("com.evretec.ringtones.Audio266216.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
				if(statusString != null)
				{
					// valueOf throws IllegalArgumentException for a status string that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status)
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
	 * Hands a new playlist to the service while keeping the track the service is on. If the
	 * service already holds a list with different content, it returns without touching the
	 * service. Otherwise it re-finds the service's current track in the new list and copies the
	 * playback state. Callers in this file pass the playlist field itself, so the parameter and
	 * this.playlist are the same object.
	 */
	private void syncPlaylistWithService(Playlist playlist)
	{
		if(audioService != null && playlist != null)
		{
			Playlist savedPlaylist = audioService.getPlaylist();
			if(savedPlaylist != null)
			{
				Playlist.prepare();
				// matches is tested against the field, while isSameAs below uses the parameter.
				// When the lists match, index lookup is skipped and only the playback state is
				// copied.
				if(!savedPlaylist.matches((Object)this.playlist))
				{
					if(!savedPlaylist.isSameAs(playlist))
					{
						return;
					}

					// Verify the playlist's idea of the current index against the audio
					// service's current item.

					int index = savedPlaylist.getCurrentIndex();
					// The short-circuit keeps getItem from being called with -1. A stored index is
					// trusted only when the new list has the service's current track at that same
					// position.
					if(index == -1 || !AudioItem.isSameTrack(playlist.getItem(index),
							audioService.getCurrentItem()))
					{
						// Get the audio service's current item and look up its
						// index in the new playlist.

						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							// Lookup is by item first and then by URL. For example, if the service
							// is on track "b", which was index 3 in the old list and is index 1 in
							// the new one, index becomes 1.
							index = playlist.indexOf(currentItem);
							if(index == -1)
							{
								index = playlist.indexOf(currentItem.url);
							}
						}
						else
						{
							index = -1;
						}
					}

					// When no valid index is found, the new playlist keeps its own current index.
					if(playlist.isValidIndex(index))
					{
						playlist.setCurrentIndex(index);
					}
				}

				// The playback state is copied from the service, so the new playlist resumes
				// where the service is.
				playlist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
		}
	}

	@Override
	public void onClick(View view)
	{
		// A click with no view has no id to dispatch on, so it is ignored.
		if(view == null)
		{
			return;
		}

		int id = view.getId();
		if(id == R.id.play)
		{
			if(audioService != null)
			{
				// Play always hands the screen's playlist to the service first, so pressing play
				// switches the service to this list even if it was playing another.
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist the service is asked for index 0.
				int index = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
				intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);

				startService(intent);

				String eventName = getEventName();
				String activityName = getActivityTitleForAnalytics();

			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(id == R.id.prev)
		{
			// When the service is on this list, rewinding is delegated to it. Otherwise only the
			// local cursor moves and the list redraws, so the highlighted row changes without
			// starting playback.
			if(isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if(playlist != null)
			{
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.next)
		{
			if(isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if(playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL counts as on, so one tap always lands on one of the
			// two modes.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			String text;
			if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				text = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				text = getString(R.string.audio_shuffle_is_off);
			}
			setShuffleMode(shuffleMode, text);

		}
		else if(id == R.id.indicator_repeat)
		{
			// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// naming the new mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch(repeatMode)
			{
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					String message = getString(R.string.repeating_current_song);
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
				default:
					break;
			}
		}
	}

	/**
	 * -1 means not read yet. onCreate fills it from the theme, and it is used when building the
	 * app-name share text.
	 */
	int accentColor = -1;
	/**
	 * The action and row waiting on a permission step, with -1 meaning none. Codes 1, 2 and 3 mean
	 * ringtone, notification and alarm, matching the context menu group ids, and they survive the
	 * dialogs and the system settings screen.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	/**
	 * Replaced in onStart by the stored player preference.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private int unsetFlagPrimary = 0xdfffffff;
	private int unsetFlagSecondary = 0xdfffffff;
	private int toolbarColor;

	/**
	 * These views are found lazily. onStop and playTrack set some of them to null so the next use
	 * looks them up again.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;

	/**
	 * The second permission step, after write-settings. If storage write is already granted, the
	 * sound is applied at once. Otherwise a system request is made, with an explanation dialog
	 * first when the platform asks for one. The request code is the action code, so
	 * onRequestPermissionsResult knows which sound type to set.
	 */
	private void requestStorageThenSet(final int requestCode, final int position)
	{
		// select a playlist item then select ringtone/notification sound/alarm sound

		pendingRequestCode = requestCode;
		pendingPosition = position;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if(permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			boolean showRationale = android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if(showRationale)
			{
				String message = getString(R.string.file_save_permission_request);

				showPermissionDialog(message, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialogInterface, int id)
							{
								switch(id)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestCode is used rather than the parameter so
										// the request carries whatever is still pending when the
										// user taps OK.
										android.support.v4.app.ActivityCompat.requestPermissions(Audio266216.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												}, pendingRequestCode);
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
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingPosition = -1;
							}
						});
			}
			else
			{
				android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, requestCode);
			}
		}
		else
		{
			// A code outside 1 to 3 applies nothing, but the pending state is still cleared below.
			switch(requestCode)
			{
				case 1:
					applyRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					applyRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					applyRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * From API 23 changing system sounds needs an explicit user grant for this app. Earlier
	 * versions grant it at install, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * The first permission step. The user confirms, then the system screen for this app's
	 * write-settings grant opens. Its result arrives in onActivityResult with code 50, which
	 * continues with requestStorageThenSet. Negative or cancel clears the pending action.
	 */
	private void requestWriteSettingsThenSet(final int requestCode, final int position)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialogInterface, int id)
			{
				switch(id)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + Audio266216.this.getPackageName()));
						startActivityForResult(intent, 50);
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
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code passed to startActivityForResult for the write-settings screen.
		// The result code is ignored and the grant is checked directly instead.
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				// Both values must still be set. A cancel elsewhere resets them to -1 and then
				// nothing continues.
				if(pendingRequestCode != -1 && pendingPosition != -1)
				{
					requestStorageThenSet(pendingRequestCode, pendingPosition);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		// Every result is also passed to the base activity.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Codes 1 to 3 come from requestStorageThenSet and apply the sound for the remembered row only
	 * when the first result is a grant. Pending state is cleared for every code, including ones
	 * passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
				if(grantResults.length > 0 // If request is cancelled, the result arrays are empty.
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					applyRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 // If request is cancelled, the result arrays are empty.
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					applyRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 // If request is cancelled, the result arrays are empty.
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					applyRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * A device whose phone type is PHONE_TYPE_NONE cannot ring for calls, so the ringtone option
	 * is hidden and refused. If no telephony manager is returned, a phone is assumed.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager != null)
		{
			return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		else
		{
			return true;
		}
	}

	/**
	 * The menu group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share) and the
	 * item id carries the row position. onContextItemSelected decodes both. Invalid positions get
	 * no menu entries at all.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
	{
		if(playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}

		AudioItem item = playlist.getItem(position);
		if(item != null)
		{
			final String title = item.title;
			contextMenu.setHeaderTitle(title);
		}
		else
		{
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry needs both the flag and telephony.
		if(ringtoneMenuEnabled && hasPhoneService())
		{
			contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if(notificationMenuEnabled)
		{
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if(alarmMenuEnabled)
		{
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if(shareMenuEnabled)
		{
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Builds share text as the title followed by the non-empty artist, album and year in
	 * parentheses, comma-separated, with the URL appended for remote items. For example, title
	 * "Rain", artist "Band", an empty album and no year give "Rain (Band)". With no title the URL
	 * alone is used. The result always goes through the listening_to format, even when empty.
	 */
	private String describeTrack(AudioItem item)
	{
		String text = "";
		if(item != null)
		{
			String title = item.title;
			if(title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The parentheses are added only when at least one detail exists, so a bare title
				// stays bare.
				if(hasArtist || hasAlbum || hasYear)
				{
					title += " (";

					if(hasArtist)
					{
						title += artist;

						if(hasAlbum)
						{
							title += ", ";
							title += album;
						}

						if(hasYear)
						{
							title += ", ";
							title += year;
						}
					}
					else if(hasAlbum)
					{
						title += album;
						if(hasYear)
						{
							title += ", ";
							title += year;
						}
					}
					else // hasYear
					{
						title += year;
					}

					title += ")";
				}

				// Remote items also get their URL, so the shared text points at the stream.
				if(item.isRemote())
				{
					if(title.length() > 0)
					{
						title += " ";
					}
					title += item.url;
				}

				text = title;
			}
			else
			{
				String url = item.url;
				if(url != null && url.length() > 0)
				{
					text = item.url;
				}
			}
		}

		text = getString(R.string.listening_to, text);
		return text;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();

		// The item id carries the playlist position, as set in onCreateItemContextMenu. -1 means no
		// position.
		if(position == -1)
		{
			return super.onContextItemSelected(item);
		}

		// The group id picks the action and the item id is the playlist row. Groups not handled
		// here go to the base activity.
		switch(item.getGroupId())
		{
			case 4:
				if(shareMenuEnabled)
				{
					int messageResId;
					Intent shareIntent = null;

					if(playlist != null)
					{
						AudioItem ringtoneItem = playlist.getItem(position);
						if(ringtoneItem != null)
						{
							String text = describeTrack(ringtoneItem);
							// The app name stands in when the description came out empty.
							if(text.length() == 0)
							{
								text = getString(R.string.listening_to, ThemeHelper.getAppName(this, accentColor));
							}

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						}
						else
						{
							messageResId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						messageResId = R.string.error_no_playlist;
						Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
					}

					if(shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			// Write-settings is checked first and storage second. Each step parks the action in
			// the pending fields, and every path ends in applyRingtone.
			case 1:
				if(ringtoneMenuEnabled)
				{
					if(canWriteSettings())
					{
						requestStorageThenSet(1, position);
					}
					else
					{
						requestWriteSettingsThenSet(1, position);
					}
				}
				break;
			case 2:
				if(notificationMenuEnabled)
				{
					if(canWriteSettings())
					{
						requestStorageThenSet(2, position);
					}
					else
					{
						requestWriteSettingsThenSet(2, position);
					}
				}
				break;
			case 3:
				if(alarmMenuEnabled)
				{
					if(canWriteSettings())
					{
						requestStorageThenSet(3, position);
					}
					else
					{
						requestWriteSettingsThenSet(3, position);
					}
				}
				break;
			// Only the item is remembered here. onPrepareDialog for dialog 3 starts the actual
			// lookup.
			case 6:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null)
					{
						gettingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Downloads the track and then plays it. The play request is wrapped in a
			// PendingIntent that the cache service fires after the download. It also carries a
			// second PendingIntent that reloads the playlist file, so the player can rebuild the
			// list if this screen is gone.
			case 11:
				if(playlist != null)
				{
					AudioItem ringtoneItem = playlist.getItem(position);
					if(ringtoneItem != null && ringtoneItem.isDownloadable() && !ringtoneItem.type.isLiveStream())
					{
						// Separate codes from RequestCodes.next are used for the play and load
						// PendingIntents, so neither replaces the other or an earlier one.
						int requestCode = RequestCodes.next();
						Playlist playlist = this.playlist;
						String title = ringtoneItem.title;

						Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
						if(playlist != null)
						{
							playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266216_PlaylistManager.getActionPrefix());
						if(title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
						}

						Intent loadIntent = Audio266216_PlaylistManager.createLoadIntent(this, "Audio266216_playlist.json");
						PendingIntent loadPending = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
						playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", loadPending);

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if(pendingIntent != null)
						{
							// A bound cache service is called directly. Otherwise the same
							// download with auto-play is sent as a start command.
							if(cacheService != null)
							{
								cacheService.download(ringtoneItem.url, false, true, pendingIntent);
							}
							else
							{
								// The cache service was killed.
								Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evretec.ringtones.extra.FROM_URI", ringtoneItem.url);
								intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
								intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}

							String eventName = getEventName();
							String activityName = getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// A plain download with no auto-play. Live streams and items that are not downloadable
			// are skipped.
			case 12:
				if(playlist != null)
				{
					AudioItem ringtoneItem = playlist.getItem(position);
					if(ringtoneItem != null && ringtoneItem.isDownloadable() &&
							!ringtoneItem.type.isLiveStream())
					{
						if(cacheService != null)
						{
							cacheService.downloadFile(ringtoneItem.url);
						}
						else
						{
							// The cache service was killed.
							Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evretec.ringtones.extra.FROM_URI", ringtoneItem.url);
							intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service and has no start-command fallback.
			case 13:
				if(playlist != null && cacheService != null)
				{
					AudioItem ringtoneItem = playlist.getItem(position);
					if(ringtoneItem != null)
					{
						cacheService.cancelDownload(ringtoneItem.url);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);

				String eventName = getEventName();
				String activityName = getActivityTitleForAnalytics();

				break;
			case 16:
				if(audioService != null && playlist != null)
				{
					// Pause, stop and reset act only when the service holds this playlist and the
					// row is its current track.
					boolean playingThisPlaylist = (playlist.isSameAs(audioService.getPlaylist())) &&
							playlist.isCurrentIndex(position);

					if(playingThisPlaylist)
					{
						audioService.playerType = 1;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if(audioService != null && playlist != null)
				{
					boolean playingThisPlaylist = (playlist.isSameAs(audioService.getPlaylist())) &&
							playlist.isCurrentIndex(position);

					if(playingThisPlaylist)
					{
						audioService.playerType = 1;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Resetting the service applies only when this row is the current track of the list
			// the service holds. In either case the cached size is zeroed when the cache service
			// is bound, and the list redraws only if something changed.
			case 18:
				if(audioService != null && playlist != null)
				{
					boolean forceListUpdate = false;
					if((playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 1;
						audioService.setAutoStart(false);

						audioService.reset();

						if(cacheService != null)
						{
							cacheService.setItemSize(playlist.getUrl(position), 0);
						}

						forceListUpdate = true;
					}
					else if(cacheService != null)
					{
						cacheService.setItemSize(playlist.getUrl(position), 0);
						forceListUpdate = true;
					}

					if(forceListUpdate)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file, through the bound service when possible or otherwise by a
			// start command.
			case 19:
				Intent intent;
				if(playlist != null)
				{
					AudioItem ringtoneItem = playlist.getItem(position);
					if(ringtoneItem != null)
					{
						if(cacheService != null)
						{
							cacheService.deleteCachedFile(ringtoneItem.url);
						}
						else
						{
							intent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evretec.ringtones.extra.FROM_URI", ringtoneItem.url);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Returning true marks the selection as consumed so it is not passed to other handlers.
		return true;
	}

	private void showPermissionDialog(final String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons and tells them apart by BUTTON_POSITIVE. Back or
		// an outside tap goes to the cancel listener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Moves the cursor to the row, and then plays only when the adapter has an item there and the
	 * service is connected. Without a service the cursor still moves but nothing plays and no bind
	 * is made.
	 */
	private void playTrack(int position)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is read through the adapter, so a position outside its data yields null and
		// nothing plays.
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if(item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
			startService(intent);

			// Cleared so the next setTrackTitle finds the title view again.
			trackTitleView = null;

			// If the connection dropped, the same play intent is used to bind again, and the
			// connect callback then reconciles the playlist.
			if(!serviceBound)
			{
				serviceStarted = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist exists, a valid item sits at the
	 * row, the item is not a live stream, and a ringtone needs telephony. Each failure shows a
	 * toast and stops. On success the work goes to SetRingtoneService with the item, the playlist
	 * folder and the sound type.
	 */
	private void applyRingtone(int position, int ringtoneType)
	{
		if(!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if(playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem ringtoneItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if(ringtoneItem == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if(ringtoneItem.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		boolean hasPhoneService = hasPhoneService();
		if(!hasPhoneService && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
		intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts. Any other type throws. For
	 * example, 99 gives "Invalid type: 99".
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		if(ringtoneType != RingtoneManager.TYPE_ALARM)
		{
			switch(ringtoneType)
			{
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		}
		else
		{
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * The text is also kept in statusText so onSaveInstanceState can restore it after recreation.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if(trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	// region TrackInfoTask
	int trackInfoScrollY;
	/**
	 * The trackInfo fields hold the contents of track-info dialog 2. They are filled before
	 * showDialog(2), read by onPrepareDialog, and saved and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the response body from the last failed stream-info request. isNewError compares its
	 * argument against it, and volatile makes a write from another thread visible to later reads.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;

	/**
	 * True while dialog 2 is shown. The dialog's OK and cancel clear it, and it is restored in
	 * onCreate.
	 */
	boolean showingTrackInfo;

	/**
	 * The dialog 2 content view created in onCreateDialog, which onPrepareDialog and
	 * onSaveInstanceState search for child views.
	 */
	private View trackInfoView;

	/**
	 * Called when stream metadata arrives. The task fields are cleared at once, and the dialog
	 * work is posted to the handler so it runs on the main thread, closing the progress dialog and
	 * opening the info dialog.
	 */
	private void showTrackInfo(final AudioItem ringtoneItem, final TrackInfo2 info)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);

					String shoutcastInfoText = "";

					if(info != null && info != TrackInfo2.empty())
					{
						String newLine = System.getProperty("line.separator");
						// With a song title, the title becomes the track title, a blank line,
						// then the song title. For example, "Track" and "Song" give "Track\n\nSong" on
						// a platform whose line separator is "\n".
						trackInfoTitle = info.getSongTitle().length() > 0 ? (ringtoneItem.title + newLine + newLine +
								info.getSongTitle()) : ringtoneItem.title;

						// A non-zero status selects the online text. The stats follow on separate
						// lines: listeners, peak, maximum and bitrate.
						shoutcastInfoText = getString(info.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastInfoText += newLine;

						shoutcastInfoText += getString(R.string.metadata_current_listeners, info
								.currentListeners, info.uniqueListeners);
						shoutcastInfoText += newLine;

						shoutcastInfoText += getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcastInfoText += newLine;

						shoutcastInfoText += getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcastInfoText += newLine;

						shoutcastInfoText += getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = ringtoneItem.title;
					}

					trackInfoShoutcast = shoutcastInfoText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = ringtoneItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);
					isNewError(ringtoneItem.url);
				}
			});
		}
	}

	/**
	 * Returns true only for a non-null message that differs from lastBadHtml.
	 */
	private boolean isNewError(final String message)
	{
		return message != null && !message.equals(lastBadHtml);
	}
	// endregion

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set in onRetainCustomNonConfigurationInstance during a configuration change, so onDestroy
	 * and onUserLeaveHint keep playback running. onPause resets it.
	 */
	private boolean configChanging;
	private PlaylistLoader playlistLoader;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private boolean timeVisibleToggle = false;
	/**
	 * Created with the activity on the main thread, so posted runnables update views there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each run flips the time label between visible and invisible.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(timeVisibleToggle ? View.VISIBLE : View.INVISIBLE);
				timeVisibleToggle = !timeVisibleToggle;
			}
		}
	});
	/**
	 * Refreshes the seek bar and time label from the service, then reschedules itself every 1000
	 * ms on the seek bar while the service is playing. A position of -1 shows "0:00". Once
	 * playback stops, or seekBar or the service is null, it stops rescheduling.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getPosition();
					if(position != -1)
					{
						seekBar.setProgress(position);
						if(currentTimeView == null)
						{
							currentTimeView = findViewById(R.id.time_current);
						}
						if(currentTimeView != null)
						{
							currentTimeView.setText(TimeFormatter.format(position));
						}
					}
					else
					{
						seekBar.setProgress(position);
						if(currentTimeView == null)
						{
							currentTimeView = findViewById(R.id.time_current);
						}

						if(currentTimeView != null)
						{
							currentTimeView.setText("0:00");
						}
					}

					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private String statusText;
	private MenuItem refreshMenuItem;

	/**
	 * The display rotation at creation. onPause compares against it to tell a rotation from
	 * leaving the screen.
	 */
	private int initialRotation = -1;

	/**
	 * Applies the mode to the service and the playlist, persists it, then shows the message. Null
	 * or empty messages, as the options menu passes, skip the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// Shared with setShuffleMode and the loaders under one preferences name. commit writes
		// synchronously, so a read right after sees the new value.
		SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0 && message != null && message.length() > 0)
		{
			// One Toast is reused so rapid taps replace its text rather than queue several toasts.
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The shuffle counterpart of setRepeatMode: it applies the mode to service and playlist,
	 * stores it under SHUFFLE_MODE and toasts a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if(audioService != null)
		{
			audioService.setShuffleMode(shuffleMode);
		}
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("SHUFFLE_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The stored preference wins. The playlist, the service and SEQUENTIAL are fallbacks used only
	 * when loadShuffleMode returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if(shuffleMode == null)
		{
			if(playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * The stored preference wins, falling back to the playlist, then the service, then OFF, only
	 * when loadRepeatMode returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if(repeatMode == null)
		{
			if(playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if(audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		// An unset key yields OFF. A stored string that is not a RepeatMode name makes valueOf
		// throw IllegalArgumentException.
		return prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		// An unset key yields SEQUENTIAL, and an unknown stored name throws from valueOf.
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Save list position.
	 */
	private void saveListPosition()
	{
		// Without a layout manager nothing is stored.
		if(layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, so the top of the list is stored instead.
			if(position == -1)
			{
				position = 0;
			}

			// getPreferences is private to this activity class, so the scroll position does not
			// mix with the shared mode preferences.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", position);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Attempt restoring the playlist position.
	 */
	private void restoreListPosition()
	{
		// With nothing stored, the list scrolls to row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Creates the adapter on first call and afterwards only swaps its playlist, then restores the
	 * scroll position. Auto-play runs only when the service is stopped, or paused on a different
	 * playlist, so a track already playing from this list is not restarted.
	 */
	private void setupList()
	{
		if(recyclerView == null)
		{
			return;
		}

		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio266216));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				boolean playingThisPlaylist = (playlist.isSameAs(audioService.getPlaylist()));
				if(audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				// The requested track is dropped even when it was not played, so it is never tried
				// twice.
				autoPlayTrack = -1;
			}
			else if(autoPlayPending)
			{
				boolean playingThisPlaylist = (playlist.isSameAs(audioService.getPlaylist()));
				if(audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				// Returning here leaves autoPlayPending untouched when nothing was requested.
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Playing this playlist means the service's playlist is the same as the screen's. A null
	 * service or playlist counts as not playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Expanding the refresh item's action view shows the progress indicator. Without a menu item
	 * yet, only the flag is set.
	 */
	private void startRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else
		{
			// Start once the refresh action exists.
			refreshAnimating = true;
		}
	}

	/**
	 * The flag is always cleared, so a later onCreateOptionsMenu does not restart the animation.
	 */
	private void stopRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Setting a sound needs MEDIA_MOUNTED. A read-only mount or no storage gives false.
	 */
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Restores saved state, reads launch auto-play only on a fresh start, then obtains a playlist
	 * in one of three ways. If the playlist manager is already busy, the screen waits for its
	 * broadcast. If the playlist is expandable, it asks the manager to load the saved file.
	 * Otherwise it builds the list directly from resource arrays and shows it at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio266216_activity_title);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean taskInProgress = false;
		// Only read from the theme once per instance.
		if(accentColor == -1)
		{
			accentColor = ThemeHelper.getThemeColor(this);
		}

		// Keys here mirror onSaveInstanceState. Missing keys read as false, null or 0.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was running when the activity was destroyed is treated as in progress,
			// which affects the load age below.
			taskInProgress = (gettingTrackInfoItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The launch intent is used only on a fresh start, so rotation does not replay the
		// auto-play.
		if(intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager is loading or expanding, no new request is sent and its broadcast will
		// install the list. The spinner starts only for an expansion.
		if(Audio266216_PlaylistManager.isLoadingOrExpanding(this))
		{
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio266216_track_types,
						R.array.Audio266216_track_files);
				needRefreshAction = playlistExpandable;
			}

			if(Audio266216_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio266216_track_types,
					R.array.Audio266216_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// A maximum age of 0 is passed while track-info state is being restored, and one
				// day otherwise.
				loadPlaylist(showingTrackInfo || taskInProgress ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// A fixed list is built synchronously from the track arrays, with the current
				// modes and this class as owner, so setupList can run immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio266216/playlist_16";
				Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
						R.array.Audio266216_track_files,
						R.array.Audio266216_track_titles,
						R.array.Audio266216_track_descriptions,
						R.array.Audio266216_track_types);
				tracksExpander.source = Playlist.PlaylistSource.MANUAL;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.ownerClassName = getClass().getName();
				playlist = tracksExpander.build();
				setupList();
			}
		}

		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null)
		{
			initialRotation = display.getRotation();
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * -1 means no color was found, so the previous toolbar color is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int titleColor)
	{
		if(color != -1)
		{
			toolbarColor = color;
		}
	}

	private Toast toast = null;

	/**
	 * Binds rather than starts the player service with the START action and player type 1. It then
	 * registers the three local receivers once; the null checks keep a repeated onStart from
	 * registering twice.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The bind is skipped when connected or when a bind is already pending.
		if(!serviceBound)
		{
			if(!serviceStarted)
			{
				serviceStarted = true;

				Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
				intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);

				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
			filter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
			filter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
			filter.addAction("com.evretec.ringtones.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if(playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266216.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evretec.ringtones.Audio266216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evretec.ringtones.Audio266216.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evretec.ringtones.Audio266216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evretec.ringtones.Audio266216.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * On return from the background, an expandable playlist is refreshed according to the
	 * manager's stored status. EXPANDED re-expands and SAVED reloads the file with a one-day
	 * maximum age. Other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus status = Audio266216_PlaylistManager.readStatus(this);

			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Stops playback when the screen is left, but not on rotation. For example, created at
	 * rotation 0 and rotated to 90, the pause sees 90 and 0 differ and keeps playing. Pressing
	 * home at rotation 0 stops. The recreated instance records its own initial rotation.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		boolean stopService = false;
		if(audioService != null)
		{
			if(audioService.isPlaying())
			{
				WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				if(display != null)
				{
					int rotation = display.getRotation();
					// Rotation is compared only while playing. A paused or stopped service is left
					// alone.
					stopService = (initialRotation == rotation);
				}
			}
		}

		if(stopService)
		{
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
		saveListPosition();

		configChanging = false;
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding, which would
		// write the file itself.
		if(playlistExpandable && !Audio266216_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding clears both flags so the next onStart binds again.
		if(serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy()
	{
		// Outside a configuration change, active playback is stopped before the activity goes
		// away.
		if(audioService != null && !configChanging)
		{
			if(audioService.isPlaying())
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}

		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Called when the user leaves by choice, for example with the home key, and stops playback the
	 * same way onDestroy does.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		if(audioService != null && !configChanging)
		{
			if(audioService.isPlaying())
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
	}

	/**
	 * The platform calls this during a configuration change before onDestroy, which is what lets
	 * configChanging keep playback alive on rotation.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The dialog's scroll offset is captured only while it is showing. Otherwise no offset is
		// written and onCreate reads 0.
		if(showingTrackInfo && trackInfoView != null)
		{
			View trackInfoWrapper = trackInfoView.findViewById(R.id.scrollview);
			if(trackInfoWrapper != null)
			{

				trackInfoScrollY = trackInfoWrapper.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The share item is either promoted to the action bar with an icon or removed. The refresh
	 * item is kept only for expandable playlists, and a spinner requested earlier starts now that
	 * the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		if(shareOnActionBar)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null)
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

		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshAnimating)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base activity's three-argument variant finishes the menu setup.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch(item.getItemId())
		{
			// The scroll position is saved first so the rebuilt list can return to it.
			case R.id.refresh:
			{
				saveListPosition();
				expandPlaylist();

				String eventName = getEventName();
				String activityName = getActivityTitleForAnalytics();

			}
			break;
			// Share text comes from the service's now-playing text when it has a track, skipping
			// the no-track placeholder, plus the URL for remote items. Otherwise it comes from the
			// playlist's current item. When both are empty, the app name is used.
			case R.id.share:
			{
				String text = "";
				if(audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}
					AudioItem ringtoneItem = audioService.getCurrentItem();
					if(ringtoneItem != null && ringtoneItem.isRemote())
					{
						if(text.length() > 0)
						{
							text += " ";
						}
						text += ringtoneItem.url;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = describeTrack(playlist.getCurrentItem());
				}

				if(text.length() == 0)
				{
					text = getString(R.string.listening_to, ThemeHelper.getAppName(this, accentColor));
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
			}
			break;
			case R.id.stop:
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			// Without a playlist the mode items count as unhandled and go to the base activity.
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if(playlist != null)
				{
					setShuffleMode(shuffleMode, null);
				}
				else
				{
					handled = false;
				}
			}
			break;
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if(playlist != null)
				{
					setShuffleMode(shuffleMode, null);
				}
				else
				{
					handled = false;
				}
			}
			break;
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
			default:
				handled = false;
				break;
		}

		if(!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Checks the submenu entry that matches the current repeat mode, with OFF for any mode other
	 * than ONE_TRACK or ALL_TRACKS.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		Playlist.RepeatMode repeatMode = null;

		MenuItem item = menu.findItem(R.id.repeat_mode);
		if(item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if(subMenu != null)
			{
				repeatMode = getRepeatMode();

				int id = R.id.repeat_mode_off;
				switch(repeatMode)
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

				item = subMenu.findItem(id);
				if(item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Runs each time a dialog is shown. Dialog 2 is refilled from the trackInfo fields, and dialog
	 * 3 starts a new lookup for gettingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case 2:
				// The fields are applied only while the info is meant to be shown and the content
				// view exists.
				if(!showingTrackInfo || trackInfoView == null)
				{
					break;
				}
				else
				{
					TextView titleText = trackInfoView.findViewById(R.id.title_text);
					if(titleText != null)
					{
						// A missing or empty title shows the track_has_no_title text.
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
								getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistDivider = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					// Each section's heading, divider and text are shown together when its text is
					// non-empty and hidden with GONE otherwise, so empty sections take no space.
					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if(artistDivider != null)
						{
							artistDivider.setVisibility(View.VISIBLE);
						}
						if(artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if(artistDivider != null)
						{
							artistDivider.setVisibility(View.GONE);
						}
						if(artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumDivider = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if(albumDivider != null)
						{
							albumDivider.setVisibility(View.VISIBLE);
						}
						if(albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if(albumDivider != null)
						{
							albumDivider.setVisibility(View.GONE);
						}
						if(albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearDivider = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if(yearDivider != null)
						{
							yearDivider.setVisibility(View.VISIBLE);
						}
						if(yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if(yearDivider != null)
						{
							yearDivider.setVisibility(View.GONE);
						}
						if(yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					View icyHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View icyDivider = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView icyText = trackInfoView.findViewById(R.id.shoutcast_text);

					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(icyHeading != null)
						{
							icyHeading.setVisibility(View.VISIBLE);
						}
						if(icyDivider != null)
						{
							icyDivider.setVisibility(View.VISIBLE);
						}
						if(icyText != null)
						{
							icyText.setText(trackInfoShoutcast);
							icyText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(icyHeading != null)
						{
							icyHeading.setVisibility(View.GONE);
						}
						if(icyDivider != null)
						{
							icyDivider.setVisibility(View.GONE);
						}
						if(icyText != null)
						{
							icyText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if(descriptionDivider != null)
						{
							descriptionDivider.setVisibility(View.VISIBLE);
						}
						if(descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								// The restore is posted so it runs after the pending layout, and
								// it happens only when a description section is shown.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if(descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if(descriptionDivider != null)
						{
							descriptionDivider.setVisibility(View.GONE);
						}
						if(descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				// Live streams ask the stream for metadata unless isNewError rejects the URL, in
				// which case the dialog opens with empty info. Other items read tags from an asset
				// or a remote URL. The task is stored in trackInfoTask so the progress dialog's
				// cancel can stop it.
				final AudioItem audioItem = gettingTrackInfoItem;
				if(audioItem != null)
				{
					if(audioItem.type.isLiveStream())
					{
						if(isNewError(audioItem.url))
						{
							gettingTrackInfoItem = audioItem;

							StreamInfoTask.MetadataCallback metadataCallback = new StreamInfoTask.MetadataCallback()
							{
								@Override
								public final void onMetadata(TrackInfo2 shoutcastInfo)
								{
									showTrackInfo(audioItem, shoutcastInfo);
								}

								@Override
								public final void onError(String responseBody, int errorType)
								{
									// Only these two error types record the response body.
									if(errorType == -3 || errorType == -1)
									{
										lastBadHtml = responseBody;
									}
								}
							};

							StreamInfoTask streamInfoTask = new StreamInfoTask(metadataCallback);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{audioItem.url});
						}
						else
						{
							showTrackInfo(audioItem, TrackInfo2.empty());
						}
					}
					else
					{
						gettingTrackInfoItem = audioItem;

						TrackInfoCallback trackInfoCallback = new TrackInfoCallback()
						{
							@Override
							public final void onTrackInfo(TrackInfo trackInfo)
							{
								removeDialog(3);

								gettingTrackInfoItem = null;
								trackInfoTitle = audioItem.title;
								if(trackInfo != null)
								{
									trackInfoArtist = trackInfo.artist;
									trackInfoAlbum = trackInfo.album;
									trackInfoYear = trackInfo.year;
								}
								else
								{
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
								}
								trackInfoShoutcast = "";
								trackInfoDescription = audioItem.description;

								trackInfoScrollY = 0;
								showingTrackInfo = true;
								trackInfoTask = null;
								showDialog(2);
							}
						};

						// Assets live under the playlist's folder when it has one. For example,
						// folder "sounds" and URL "a.mp3" open "sounds/a.mp3".
						if(audioItem.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
							trackInfoTask = assetInfoTask;

							try
							{
								String path = audioItem.url;

								String folder = playlist != null ? playlist.folder : null;
								if(folder != null && !"".equals(folder))
								{
									path = folder + "/" + path;
								}

								AssetFileDescriptor fd = getAssets().openFd(path);
								assetInfoTask.execute(new AssetFileDescriptor[]{fd});
							}
							catch(IOException e)
							{
								// If the asset cannot be opened, the dialog still opens, posted to
								// the main thread, with only title and description.
								e.printStackTrace();

								trackInfoTask = null;
								gettingTrackInfoItem = null;

								if(handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);

											gettingTrackInfoItem = null;
											trackInfoTask = null;
											trackInfoTitle = audioItem.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = audioItem.description;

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
							RemoteInfoTask task = new RemoteInfoTask(trackInfoCallback);
							trackInfoTask = task;
							task.execute(new String[]{audioItem.url});
						}
					}
				}
				else
				{
					// With no item to look up, the progress dialog is removed and an error toast
					// is shown.
					if(handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(3);
								Toast.makeText(Audio266216.this, R.string.unable_to_get_track_info,
										Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Dialog 2 inflates the info layout and stores it in trackInfoView. OK or cancel clears
	 * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
	 * running lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch(id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(Audio266216.this);
				// The view is kept so onPrepareDialog and onSaveInstanceState can reach its
				// children for the life of the dialog.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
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
						});
				dialog = dialogBuilder.create();
			}
			break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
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
	 * On connect, the cache service is pointed at the shared cache file, and entries from the
	 * older per-screen file are merged into it and that file is deleted.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;

			cacheService.selectFile("audio_cache.dat");
			final String oldFilename = "Audio266216_cache.dat";
			cacheService.mergeAndDelete(oldFilename);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// Disconnect clears only the flag and playlistLoader. cacheService keeps its
			// reference.
			playlistLoader = null;
		}
	};

	private boolean cacheServiceBound;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Lower-cases the activity type label and appends "_event".
	 */
	private static String getEventName()
	{
		return ("Soundboard".toLowerCase() + "_event");
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if(position < 0)
		{
			return;
		}

		playTrack(position);

		String eventName = getEventName();
		String activityName = getActivityTitleForAnalytics();

	}

	/**
	 * True only when the cache service is bound, the name is non-empty, and the file exists at the
	 * service's path for it.
	 */
	private boolean cachedFileExists(String filename)
	{
		return cacheService != null && filename != null && filename.length() > 0 &&
				new File(cacheService.getFilePath(filename)).exists();
	}

// region PlaylistManager
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// Asks the playlist manager to load the saved playlist file no older than the given age.
		// The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("com.evretec.ringtones.Audio266216.PlaylistManager.action.LOAD", null, this,
				Audio266216_PlaylistManager.class);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266216_playlist.json");
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

		startService(intent);
	}

	/**
	 * Builds an empty playlist holding the id, modes and owner and publishes it as the manager's
	 * current playlist before the EXPAND command, so the manager sees it when it runs. The
	 * resource array ids tell the manager where the tracks come from, and the result arrives as
	 * PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.evretec.ringtones.Audio266216.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio266216_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio266216/playlist_16";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Playlist playlist = expander.build();
		Audio266216_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266216_track_files);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266216_track_titles);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266216_track_descriptions);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266216_track_types);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266216_playlist.json");
		// The manager saves to the same file after expanding, which is why the EXPANDED handler
		// does not save.
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.evretec.ringtones.Audio266216.PlaylistManager.action.SAVE", null, this,
				Audio266216_PlaylistManager.class);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266216_playlist.json");

		// The manager reads the playlist from its static current slot, so it is set before the
		// SAVE command starts.
		Audio266216_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}
// endregion

	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Must be assigned before execute, because doInBackground and onPostExecute read the
		 * activity's playlist, services and views through it.
		 */
		Audio266216 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean modified)
		{
			// A cancelled or unchanged sync does not redraw.
			if(!isCancelled() && modified && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Boolean doInBackground(Void... nothing)
		{
			boolean modified = false;
			// Reconciles each playlist item's cache record with files on disk and with the player.
			// Unpinned DOWNLOADED items are pinned when caching is on and the file exists, and
			// reset to NONE otherwise. Pinned items whose file is gone, or with caching off, are
			// unpinned. With a bound player, queued items may download, and playing or streaming
			// marks are moved to the current track.
			boolean weCanSync = (activity.playlist != null && activity.cacheService != null);

			if(weCanSync)
			{
				boolean keepFile = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				boolean playingThisPlaylist;

				if(activity.audioService != null)
				{
					playingThisPlaylist = (activity.playlist.isSameAs(activity.audioService.getPlaylist()));
					// A placeholder so matches always has something to compare against when the
					// service is on another playlist.
					AudioItem currentItem = AudioItem.empty();
					if(playingThisPlaylist)
					{
						currentItem = activity.audioService.getCurrentItem();
					}

					int count = activity.playlist.size();
					for(int i = 0; i < count; ++i)
					{
						// Checked for each item so cancellation from onStop ends the loop quickly,
						// returning whatever was changed so far.
						if(isCancelled())
						{
							return modified;
						}

						AudioItem ringtoneItem = activity.playlist.getItem(i);
						if(ringtoneItem != null)
						{
							String url = ringtoneItem.url;
							boolean matchesCurrentItem = ringtoneItem.matches(currentItem);
							if(activity.cacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if(!cacheItem.pinned)
								{
									if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean fileExists = keepFile && activity.cachedFileExists(cacheItem.fileName);
										if(fileExists)
										{
											activity.cacheService.setItemPinned(url, true);
										}
										else
										{
											activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}
										modified = true;
									}
								}
								else
								{
									boolean fileExists = keepFile && activity.cachedFileExists(cacheItem.fileName);
									if(!fileExists)
									{
										activity.cacheService.setItemPinned(url, false);
										modified = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued items start downloading, except
								// live streams and items that are not downloadable.
								if(autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if(ringtoneItem.isDownloadable() && !ringtoneItem.type.isLiveStream())
									{
										activity.cacheService.downloadFile(ringtoneItem.url);
									}
								}
								else if(cacheState == CacheItem.CacheState.PLAYING)
								{
									// A PLAYING or STREAMING mark on any item other than the
									// service's current track of this list becomes STOPPED.
									if(!playingThisPlaylist || !matchesCurrentItem)
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
								else if(cacheState == CacheItem.CacheState.STREAMING)
								{
									if(!playingThisPlaylist || !matchesCurrentItem)
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}

							// The current track's mark follows the player: STREAMING or PLAYING
							// while playing, and PAUSED when paused.
							if(playingThisPlaylist && matchesCurrentItem)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									modified = true;
								}
								else if(activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player only the pinning rules apply, and no play-state marks are
					// changed.
					int count = activity.playlist.size();
					for(int i = 0; i < count; ++i)
					{
						if(isCancelled())
						{
							break;
						}

						AudioItem ringtoneItem = activity.playlist.getItem(i);
						if(ringtoneItem != null)
						{
							String url = ringtoneItem.url;
							if(activity.cacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if(!cacheItem.pinned)
								{
									if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean fileExists = keepFile && activity.cachedFileExists(cacheItem.fileName);
										if(fileExists)
										{
											activity.cacheService.setItemPinned(url, true);
										}
										else
										{
											activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}
										modified = true;
									}
								}
								else
								{
									boolean fileExists = keepFile && activity.cachedFileExists(cacheItem.fileName);
									if(!fileExists)
									{
										activity.cacheService.setItemPinned(url, false);
										modified = true;
									}
								}
							}
						}
					}
				}
			}
			return modified;
		}
	}

}
