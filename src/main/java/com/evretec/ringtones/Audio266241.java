/*
 * Shows a list of sound clips, plays them through a bound audio service, and lets the user set a
 * clip as ringtone, notification or alarm sound, share it, cache it or view its track details. The
 * list comes either straight from resource arrays or from a playlist manager service, whose load
 * and expand results arrive as local broadcasts and replace the shared playlist field. onStart
 * binds the player service and registers three local receivers, and onStop saves, unbinds and
 * unregisters them. Setting a sound runs a chain of write-settings check, storage permission and a
 * ringtone service, with the choice carried in pendingType and pendingPosition.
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
import android.content.res.Resources;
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

import com.evretec.ringtones.Playlist.RepeatMode;
import com.evretec.ringtones.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity serves as click listener for the transport buttons and as the adapter's row-click
 * and context-menu listener, which is why refreshList passes this to the adapter three times.
 */
public class Audio266241 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private static boolean sAutoStart = true;
	/**
	 * Static, so every instance of the activity shares one checker; isParentReachable is its only
	 * user here.
	 */
	private static ParentChecker sParentChecker = new ParentChecker();

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; almost every playback
	 * path checks it for null first and does nothing without it.
	 */
	private AudioService audioService;
	/**
	 * True between a completed connection and onStop; playTrack binds again only while it is
	 * false.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before each bindService call and cleared in onStop, so onStart does not start a second
	 * bind while one is still pending.
	 */
	private boolean serviceStarting = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private Playlist playlist;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True when the track resource arrays need expansion by the playlist manager; it decides
	 * whether onStop saves the playlist and whether onRestart reloads it, and it survives
	 * recreation through the saved state.
	 */
	private boolean playlistExpandable;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
	 * the instance state.
	 */
	private boolean needRefreshAction;

	private SeekBar seekBar;
	private TextView currentTimeView;
	boolean showingTrackInfo;
	/**
	 * URL of the last stream whose metadata fetch reported status -3 or -1; isNewErrorHtml
	 * compares against it so that stream is not queried again, and it is kept across recreation.
	 */
	volatile String lastErrorHtml;
	/**
	 * Set when a refresh animation is asked for before the menu item exists; onCreateOptionsMenu
	 * starts the animation once refreshItem is found.
	 */
	private boolean progressPending;
	private MenuItem refreshItem;
	/**
	 * Context-menu group (1 ringtone, 2 notification, 3 alarm) waiting on a permission or settings
	 * screen, or -1 when nothing is pending.
	 */
	private int pendingType = -1;
	/**
	 * Row index that goes with pendingType; every outcome of the permission flow sets both back to
	 * -1.
	 */
	private int pendingPosition = -1;
	private TextView titleView;
	/**
	 * Last text set through setStatusText, saved with the instance state so it can be shown again
	 * after recreation.
	 */
	private String statusText;
	/**
	 * Request to start the first track once the service and playlist are both ready; onCreate
	 * clears it and it is consumed by onServiceConnected or refreshList.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; -1
	 * means none. It takes precedence over autoPlayPending.
	 */
	private int autoPlayIndex = -1;
	private LocalBroadcastManager broadcastManager;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause, so onUserLeaveHint
	 * and onDestroy leave playback running during a configuration change.
	 */
	private boolean retainingConfig;
	/**
	 * Created once and reused, so a quick run of mode changes replaces the message on screen
	 * instead of queuing several toasts.
	 */
	private Toast toast = null;
	private int stateMaskA = -536870913;
	private int stateMaskB = -536870913;
	/**
	 * These flags control both which context-menu entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = false;
	/**
	 * When true, the share item is shown as an always-visible toolbar action; when false it is
	 * removed from the options menu.
	 */
	private boolean showShareAction = false;
	/**
	 * Flipped on each blinker tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	private int toolbarColor;
	/**
	 * -1 marks the color as not yet resolved; onCreate fetches it from ThemeHelper, and the share
	 * fallbacks pass it to getAppName.
	 */
	int themeColor = -1;
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate; onPause compares it with the current rotation to tell
	 * a rotation from leaving the screen.
	 */
	private int rotation = -1;
	/**
	 * On connect, a service with no queue receives this playlist; a service already holding a
	 * matching queue has its instance adopted, so the list and the service share index and state;
	 * a service playing some other queue is left alone. Any pending autoplay request then runs.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder typedBinder = (ServiceBinder)binder;
			audioService = (AudioService)typedBinder.serviceRef.get();
			serviceBound = true;

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty service queue counts the same as a missing one, so the service always
				// ends up with a playlist to play from here.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoStart(false);
				}
				else if (playlist.matches(servicePlaylist))
				{
					// The service's object replaces the local one rather than the other way round,
					// so the current track it is playing stays selected in the list.
					playlist = servicePlaylist;
					audioService.playerType = 1;
					audioService.setAutoStart(false);

					final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// The explicit index is served before the generic request, and both are cleared so
				// the launch request plays only once even if the service reconnects.
				if (autoPlayIndex >= 0)
				{
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	/**
	 * Takes the cache service from the binder, calls selectFile before mergeAndDelete, and keeps
	 * cacheBound in step with the connection.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder typedBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)typedBinder.serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio266241_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// The loader reference is dropped together with the cache connection.
			playlistLoader = null;
		}
	};
	/**
	 * Each tick flips currentTimeView between visible and invisible; while the view is null the
	 * tick does nothing and blinkVisible stays as it is.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Pushes the service's playback position into the seek bar and time label, then posts itself
	 * again after 1000 ms only while the service is playing, so the loop ends by itself once
	 * playback stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int position = audioService.getPosition();

				// The service reports -1 when it has no position; the label then reads "0:00", and
				// the seek bar is handed -1, which ProgressBar clamps to its minimum.
				if (position != -1)
				{
					seekBar.setProgress(position);

					// The time view is looked up lazily and cached, because the layout may not
					// contain it yet on the first tick.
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
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Routes the transport buttons. Play, pause and stop become intents to the bound service; prev
	 * and next control the service only when it plays this playlist, and otherwise move the local
	 * selection; the indicators toggle shuffle and cycle repeat.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The service is given this playlist before the play intent, so the index in the
				// extra refers to the same list the user sees.
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist, track 0 is requested.
				intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service is on another queue or absent, prev only moves this list's
			// selection and redraws it; nothing is played.
			if (isPlayingThisPlaylist())
			{
				final Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				final Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// shuffleOn is true when shuffle is currently on, and the click turns it off. For
			// example, SHUFFLE gives shuffleOn true, so the mode becomes SEQUENTIAL with the
			// "shuffle is off" message; SEQUENTIAL gives the reverse.
			final ShuffleMode shuffleMode = getShuffleMode();
			boolean shuffleOn = (shuffleMode == ShuffleMode.SEQUENTIAL) ? false : true;
			final String message = shuffleOn ? getString(R.string.audio_shuffle_is_off) : getString(R.string.audio_shuffle_is_on);
			setShuffleMode(shuffleOn ? ShuffleMode.SEQUENTIAL : ShuffleMode.SHUFFLE, message);
		}
		else if (id == R.id.indicator_repeat)
		{
			RepeatMode repeatMode = getRepeatMode();
			String message;

			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// naming the new mode; any other value leaves the mode unchanged.
			switch (repeatMode)
			{
				case OFF:
				{
					repeatMode = RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					break;
				}
				case ONE_TRACK:
				{
					repeatMode = RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					break;
				}
				case ALL_TRACKS:
				{
					repeatMode = RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					break;
				}
				default:
				{
					return;
				}
			}

			setRepeatMode(repeatMode, message);
		}
	}

	/**
	 * True only when the service exists, a playlist is loaded and the service's queue matches it;
	 * AudioServiceReceiver uses it to ignore broadcasts about other queues.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	// Builds the "listening to" share text from the item's title, details and url.
	private String describeItem(AudioItem item)
	{
		// Stays empty when there is no item or it has neither title nor URL, and is still passed
		// to the listening_to format in that case.
		String value = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Details go in parentheses after the title in the order artist, album, year,
				// separated by commas; with artist "A" and year "2001" only, "Bell" becomes "Bell
				// (A, 2001)".
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";

					if (hasArtist)
					{
						details = details + artist;

						if (hasAlbum)
							details = details + ", " + album;

						if (hasYear)
							details = details + ", " + year;
					}
					else if (!hasAlbum)
					{
						if (hasYear)
							details = details + year;
					}
					else
					{
						details = details + album;

						if (hasYear)
							details = details + ", " + year;
					}

					title = details + ")";
				}

				// Web links append the URL after a space, so the shared text carries both the
				// description and the address.
				if (item.isWebLink())
					value = ((title.length() > 0) ? title + " " : title) + item.url;
				else
					value = title;
			}
			else
			{
				// With no title the URL alone is used; with no URL either, the value stays empty.
				String url = item.url;

				if (url != null && url.length() > 0)
					value = item.url;
			}
		}

		return getString(R.string.listening_to, value);
	}

	private static String getAnalyticsEventName()
	{
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Menu items are added with the action in the group id and the row position in the item id, so
	 * the group picks the action and getItemId gives the row. An item id of -1 or an unknown group
	 * goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		int position;
		Intent intent;

		if (id != -1)
		{
			id = item.getGroupId();

			switch (id)
			{
				case 1:
				{
					position = item.getItemId();

					// The flag is checked again here, so an item from a hidden category does
					// nothing even if it is delivered.
					if (showRingtoneMenu)
					{
						// WRITE_SETTINGS is confirmed first; requestRingtone then checks the
						// storage permission before the sound is set.
						if (canWriteSettings())
							requestRingtone(1, position);
						else
							requestWriteSettings(1, position);
					}

					break;
				}
				case 2:
				{
					position = item.getItemId();

					if (showNotificationMenu)
					{
						if (canWriteSettings())
							requestRingtone(2, position);
						else
							requestWriteSettings(2, position);
					}

					break;
				}
				case 3:
				{
					position = item.getItemId();

					if (showAlarmMenu)
					{
						if (canWriteSettings())
							requestRingtone(3, position);
						else
							requestWriteSettings(3, position);
					}

					break;
				}
				case 4:
				{
					position = item.getItemId();

					if (showShareMenu)
					{
						intent = null;

						if (playlist != null)
						{
							AudioItem nowPlayingItem = playlist.getItem(position);

							if (nowPlayingItem != null)
							{
								String value = describeItem(nowPlayingItem);

								// Falls back to a generic "listening to" text naming the app when
								// the item gives no text.
								if (value.length() == 0)
									value = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, value);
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
							startActivity(intent);
					}

					break;
				}
				case 6:
				{
					position = item.getItemId();

					if (this.playlist != null)
					{
						AudioItem nowPlayingItem = this.playlist.getItem(position);

						if (nowPlayingItem != null)
						{
							// trackInfoItem must be set before showDialog, because onPrepareDialog
							// for the progress dialog reads it to choose and start the fetch.
							trackInfoItem = nowPlayingItem;
							showDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}

					break;
				}
				case 11:
				{
					position = item.getItemId();

					if (playlist != null)
					{
						AudioItem nowPlayingItem = playlist.getItem(position);

						// Only downloadable, non-stream items are downloaded; other rows fall
						// through without a message.
						if (nowPlayingItem != null && nowPlayingItem.isDownloadable() && !nowPlayingItem.source.isStream())
						{
							// A fresh request code per row keeps PendingIntents for different
							// tracks from matching each other, since the system compares
							// PendingIntents by request code and intent identity but not by
							// extras.
							final int receiverId = RequestCodes.next();

							Playlist currentPlaylist = playlist;
							String trackTitle = nowPlayingItem.title;

							// The play request carries its index, playlist id, manager prefix,
							// optional title and a PendingIntent to reload the playlist JSON as
							// extras, because it is handed to the cache service to run after the
							// download.
							intent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
							intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);

							if (currentPlaylist != null)
								intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", currentPlaylist.playlistId);

							intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266241_PlaylistManager.getPrefix());

							if (trackTitle != null && !trackTitle.isEmpty())
								intent.putExtra("com.evretec.ringtones.extra.TITLE", trackTitle);

							Intent loadIntent = Audio266241_PlaylistManager.createLoadIntent(this, "Audio266241_playlist.json");
							intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
									RequestCodes.next(), loadIntent, 0));

							PendingIntent pendingIntent = PendingIntent.getService(this, receiverId, intent, 0);

							if (pendingIntent != null)
							{
								// A bound cache service is called directly; without it the service
								// is started with a DOWNLOAD intent carrying the same URL,
								// autoplay flag and PendingIntent.
								if (cacheService != null)
								{
									cacheService.download(nowPlayingItem.url, false, true, pendingIntent);
								}
								else
								{
									intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.evretec.ringtones.extra.FROM_URI", nowPlayingItem.url);
									intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
									intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent); // will start and bind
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
				case 12:
				{
					position = item.getItemId();

					if (playlist != null)
					{
						AudioItem nowPlayingItem = playlist.getItem(position);

						// Same download path as group 11 but with no play request attached, so the
						// file is only fetched.
						if (nowPlayingItem != null && nowPlayingItem.isDownloadable() && !nowPlayingItem.source.isStream())
						{
							if (cacheService != null)
							{
								cacheService.downloadFile(nowPlayingItem.url);
							}
							else
							{
								intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evretec.ringtones.extra.FROM_URI", nowPlayingItem.url);
								intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
								startService(intent); // will start and bind
							}
						}
					}

					break;
				}
				case 13:
				{
					position = item.getItemId();

					// Cancelling needs a bound cache service; without one nothing happens.
					if (playlist != null && cacheService != null)
					{
						AudioItem nowPlayingItem = playlist.getItem(position);

						if (nowPlayingItem != null)
							cacheService.cancelDownload(nowPlayingItem.url);
					}

					break;
				}
				// Both groups simply play the row.
				case 14:
				case 15:
				{
					playTrack(item.getItemId());
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16:
				{
					position = item.getItemId();

					if (audioService != null && playlist != null)
					{
						// The pause is sent only when the service holds this playlist and the
						// index is its current track; group 17 applies the same rule to stop.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 1;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}

					break;
				}
				case 17:
				{
					position = item.getItemId();

					if (audioService != null && playlist != null)
					{
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 1;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}

					break;
				}
				case 18:
				{
					position = item.getItemId();

					if (audioService != null && playlist != null)
					{
						boolean canDelete = false;

						// The service is reset only when it holds this playlist and the index is
						// its current track. In either branch the cached size for that URL drops to 0, and
						// the list redraws only if a branch ran.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 1;
							audioService.setAutoStart(false);
							audioService.reset();

							if (cacheService != null)
								cacheService.setItemSize(playlist.getUrl(position), 0);

							canDelete = true;
						}
						else if (cacheService != null)
						{
							cacheService.setItemSize(playlist.getUrl(position), 0);
							canDelete = true;
						}

						if (canDelete)
						{
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}

					break;
				}
				case 19:
				{
					position = item.getItemId();

					if (playlist != null)
					{
						AudioItem nowPlayingItem = playlist.getItem(position);

						if (nowPlayingItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(nowPlayingItem.url);
							}
							else
							{
								intent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evretec.ringtones.extra.FROM_URI", nowPlayingItem.url);
								startService(intent); // will start and bind
							}
						}
					}

					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Adds the sound and share entries for a valid row, each with the row position as item id for
	 * onContextItemSelected to decode; an invalid index or missing playlist leaves the menu empty.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (this.playlist != null && this.playlist.isValidIndex(position))
		{
			AudioItem nowPlayingItem = this.playlist.getItem(position);

			if (nowPlayingItem != null)
				menu.setHeaderTitle(nowPlayingItem.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry also needs a telephony radio, so devices without one are not
			// offered it.
			if (showRingtoneMenu)
				if (hasPhoneService())
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if (showNotificationMenu)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if (showAlarmMenu)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (showShareMenu)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * A negative position means no row and is ignored.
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
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * -1 means no swatch color, which keeps the previous toolbar color.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int population)
	{
		if (color != -1)
			toolbarColor = color;
	}
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	/**
	 * Sets up the list, restores saved dialog and refresh state, and reads an autoplay index on a
	 * fresh launch. The playlist then comes one of three ways: loaded through the manager when
	 * expandable, built at once from resources when not, or left to a manager job already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The broadcast manager is fetched first because onStart registers receivers with it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio266241_activity_title);
		this.recyclerView = findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.themeColor == -1)
			this.themeColor = ThemeHelper.getThemeColor(this);

		boolean showTrackInfoDialog = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastErrorHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
			trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			showTrackInfoDialog = (trackInfoItem != null);
			trackTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);

			// The restored status text is pushed to the title view right away.
			if (statusText != null)
				setStatusText(statusText);

			progressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();

		// The launch extra is read only when there is no saved state, so a recreated activity does
		// not autoplay again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;

		// A load is started only when the manager is not already loading or expanding, so two jobs
		// never race to replace the playlist.
		if (!Audio266241_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio266241_track_types, R.array.Audio266241_track_files);

			if (playlistExpandable)
			{
				long maxPlaylistAge;

				// A restored or pending track-info dialog passes a max age of 0 to the load
				// instead of one day.
				if (showingTrackInfo || showTrackInfoDialog)
					maxPlaylistAge = 0L;
				else
					maxPlaylistAge = DateUtils.DAY_IN_MILLIS;

				// Expandable playlists keep the refresh item so the user can expand again.
				needRefreshAction = true;
				refreshPlaylist(maxPlaylistAge);
			}
			else
			{
				// Non-expandable playlists are built synchronously from the four resource arrays
				// with the stored shuffle and repeat modes, then shown immediately by refreshList.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio266241/playlist_41";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio266241_track_files, R.array.Audio266241_track_titles, R.array.Audio266241_track_descriptions, R.array.Audio266241_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				this.playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else
		{
			// On a fresh start during a running manager job the expandable flag is computed here;
			// after recreation it already came from the saved state.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio266241_track_types, R.array.Audio266241_track_files);
				needRefreshAction = playlistExpandable;
			}

			// While expanding, the animation starts, or progressPending is set if the menu item
			// does not exist yet.
			if (Audio266241_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// The starting rotation is stored for onPause.
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			rotation = display.getRotation();
	}

	/**
	 * Inflates the soundboard menu, turns share into an always-visible action or removes it, and
	 * keeps the refresh item only when needRefreshAction is true. A refresh animation requested
	 * before the menu existed is started here, now that refreshItem is available.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		if (this.showShareAction)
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

		if (this.needRefreshAction)
		{
			this.refreshItem = menu.findItem(R.id.refresh);

			if (this.progressPending)
				startRefreshAnimation();
		}
		else
		{
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	/**
	 * Checks the repeat submenu entry that matches the current repeat mode; any mode other than
	 * ONE_TRACK or ALL_TRACKS checks the "off" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.repeat_mode);

		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;

				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						checkedId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						checkedId = R.id.repeat_mode_all;
						break;
					}
					default:
						break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);

				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Items handled here return true; everything else, including repeat and shuffle choices made
	 * while no playlist is loaded, goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Intent intent;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.share:
			{
				intent = null;
				String value = "";

				// A track in the service takes priority: its title is used unless it is empty or
				// the no_track placeholder, and web links add their URL. Without a service track,
				// the playlist's current item is described instead.
				if (audioService != null && audioService.hasTrack())
				{
					String titleValue = audioService.getCurrentTitle();

					if (titleValue != null && titleValue.length() > 0 && !titleValue.equals(getString(R.string.no_track)))
						value = getString(R.string.listening_to, titleValue);

					AudioItem nowPlayingItem = audioService.getCurrentItem();

					if (nowPlayingItem != null && nowPlayingItem.isWebLink())
					{
						if (value.length() > 0)
							value += " ";

						value += nowPlayingItem.url;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
						value = describeItem(playlist.getCurrentItem());
				}

				// An empty result falls back to the app-name text, so the share always sends
				// something.
				if (value.length() == 0)
					value = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));

				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, value);

				if (intent != null)
					startActivity(intent);

				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					this.setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					this.setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}

				break;
			}
			case R.id.shuffle_mode_on:
			{
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				if (playlist != null)
				{
					this.setShuffleMode(shuffleMode, null);
					handled = true;
				}

				break;
			}
			case R.id.shuffle_mode_off:
			{
				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				if (playlist != null)
				{
					this.setShuffleMode(shuffleMode, null);
					handled = true;
				}

				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved before expanding, so refreshList can restore it
				// when the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			}
		}

		if (handled)
			return true;
		else
			return super.onOptionsItemSelected(item);
	}

	/**
	 * Records the pending choice, then sets the sound at once if storage permission is granted.
	 * Otherwise it asks, showing a rationale dialog first when the system advises one. The type
	 * doubles as the permission request code, so onRequestPermissionsResult maps codes 1, 2 and 3
	 * back to ringtone, notification and alarm.
	 */
	private void requestRingtone(int type, int position)
	{
		pendingType = type;
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener buttonClick = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							// Declining or dismissing in any other way drops the pending choice,
							// so a later grant does not act on it.
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingType = -1;
								pendingPosition = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE:
							{
								// pendingType is the same value as type here, so the request code
								// still identifies the sound type.
								ActivityCompat.requestPermissions(Audio266241.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							}
							default:
							{
								pendingType = -1;
								pendingPosition = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingPosition = -1;
					}
				};

				String rationale = getString(R.string.file_save_permission_request);
				showConfirmDialog(rationale, buttonClick, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Any type other than 1, 2 or 3 sets nothing but still clears the pending fields.
			switch (type)
			{
				case 1:
				{
					setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setTrackAs(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingType = -1;
			pendingPosition = -1;
		}
	}
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing by
	 * back or outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClick, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonClick).setNegativeButton(android.R.string.cancel, buttonClick).setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * Codes 1 to 3 set the pending row as ringtone, notification or alarm if the first grant
	 * result is granted. The pending fields are cleared after every code, including those passed
	 * to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAs(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);

				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAs(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);

				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAs(this.pendingPosition, RingtoneManager.TYPE_ALARM);

				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingType = -1;
		pendingPosition = -1;
	}
	/**
	 * True only for a non-null URL that differs from lastErrorHtml. After onError stored URL U, a
	 * later request for U returns false, and the dialog shows without metadata.
	 */
	private boolean isNewErrorHtml(String url)
	{
		String urlHtml;

		if (url != null)
			urlHtml = url;
		else
			urlHtml = null;

		return urlHtml != null && !urlHtml.equals(lastErrorHtml);
	}
	/**
	 * Asks the user to open the system write-settings screen for this package; the result returns
	 * with request code 50 to onActivityResult, which retries the pending choice. The pending
	 * fields stay set while the settings screen is open.
	 */
	private void requestWriteSettings(int type, int position)
	{
		pendingType = type;
		pendingPosition = position;

		DialogInterface.OnClickListener buttonClick = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingType = -1;
						pendingPosition = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.evretec.ringtones"));
						startActivityForResult(intent, 50);
						break;
					}
					default:
					{
						pendingType = -1;
						pendingPosition = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		};

		String rationale = getString(R.string.write_settings_permission_request);
		showConfirmDialog(rationale, buttonClick, cancelListener);
	}
	/**
	 * The title view is looked up lazily and cached; if it is not in the layout, only the field is
	 * updated.
	 */
	private void setStatusText(String value)
	{
		this.statusText = value;

		if (this.titleView == null)
			this.titleView = findViewById(R.id.track_title);

		if (this.titleView != null)
			this.titleView.setText(value);
	}
	/**
	 * Moves the playlist selection first, so the list reflects the choice even without a service.
	 * Playback starts only when the adapter has an item at that position and the service is
	 * connected; the service is given this playlist before the play intent.
	 */
	private void playTrack(int position)
	{
		if (this.playlist != null)
			this.playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem nowPlayingItem = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;

		if (nowPlayingItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoStart(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes the next setStatusText look it up again.
			this.titleView = null;

			// If the service was started but is not yet bound, it is bound with the same intent so
			// later calls have a reference.
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	// Hands a newly loaded playlist to the audio service, keeping the service's current track.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Four cases: a service queue matching the old playlist only passes on its playback state;
		// one matching only the new list keeps its track; one matching neither stops the
		// hand-over; none at all simply passes on the new list.
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceQueue = audioService.getPlaylist();

			if (serviceQueue != null)
			{
				Playlist.prepare();

				if (!serviceQueue.matches((Object) playlist))
				{
					if (!serviceQueue.matches(newPlaylist))
						return;

					// The service's index is kept when the new list has the same track there.
					// Otherwise its current item is searched by identity, then by URL. For
					// example, index 4 holding a different track while the item sits at 6 moves
					// the selection to 6.
					int serviceIndex = serviceQueue.getCurrentIndex();

					if (serviceIndex == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
					{
						AudioItem nowPlayingItem = audioService.getCurrentItem();

						if (nowPlayingItem != null)
						{
							serviceIndex = newPlaylist.indexOf(nowPlayingItem);

							if (serviceIndex == -1)
								serviceIndex = newPlaylist.indexOfUrl(nowPlayingItem.url);
						}
						else
						{
							serviceIndex = -1;
						}
					}

					// An index not found, or out of range, leaves the new list's selection as it
					// was.
					if (newPlaylist.isValidIndex(serviceIndex))
						newPlaylist.setCurrentIndex(serviceIndex);
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Reconciles the cache service's records with the playlist in the background and reports
	 * whether any record changed, so onPostExecute redraws the list at most once. The activity
	 * field must be set before the task executes.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio266241 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				// Both settings are read once per run, so a change during the loop takes effect on
				// the next run.
				boolean enabled = CacheSettings.isCacheEnabled();
				boolean preCache = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// When the service is on another queue, an empty item stands in for the
					// current one, so no row matches it.
					boolean sameQueue = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem current = sameQueue ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int i, n = activity.playlist.size();

					for (i = 0; i < n; i++)
					{
						if (isCancelled())
							break;

						AudioItem nowPlayingItem = activity.playlist.getItem(i);

						if (nowPlayingItem != null)
						{
							String url = nowPlayingItem.url;
							boolean sameItem = nowPlayingItem.isSameAs(current);

							if (activity.cacheService.hasItem(url))
							{
								CacheItem item = activity.cacheService.getCacheItem(url);

								if (item.pinned)
								{
									// The check is false whenever caching is disabled, so every
									// pinned item is unpinned then, even if its file still exists.
									boolean fileExists = enabled && (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getFilePath(item.fileName)).exists());

									if (!fileExists)
									{
										activity.cacheService.setItemPinned(url, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded record is pinned when its file exists, and
									// otherwise reset to NONE so the row no longer shows it as
									// cached.
									boolean fileExists = enabled && (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getFilePath(item.fileName)).exists());

									if (fileExists)
										activity.cacheService.setItemPinned(url, true);
									else
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);

									changed = true;
								}

								CacheItem.CacheState state = item.state;

								// Queued items are fetched only when automatic download is on, and
								// only if they are downloadable and not streams.
								if (preCache && state == CacheItem.CacheState.QUEUED)
								{
									if (nowPlayingItem.isDownloadable() && !nowPlayingItem.source.isStream())
										activity.cacheService.downloadFile(nowPlayingItem.url);
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// A row still marked playing or streaming that is not the
									// service's current item is marked STOPPED.
									if (!sameQueue || !sameItem)
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The service's current item has its record set from the live player
							// state: STREAMING or PLAYING while playing, PAUSED while paused.
							if (sameQueue)
							{
								if (sameItem)
								{
									if (activity.audioService.isPlaying())
									{
										if (activity.audioService.isStreaming())
											activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
										else
											activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);

										changed = true;
									}
									else if (activity.audioService.isPaused())
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the pinning checks run; the playing states are left
					// as they are.
					int i, n = activity.playlist.size();

					for (i = 0; i < n; i++)
					{
						if (isCancelled())
							break;

						AudioItem nowPlayingItem = activity.playlist.getItem(i);

						if (nowPlayingItem == null)
							continue;

						String url = nowPlayingItem.url;

						if (activity.cacheService.hasItem(url))
						{
							CacheItem item = activity.cacheService.getCacheItem(url);

							if (item.pinned)
							{
								boolean fileExists = enabled && (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getFilePath(item.fileName)).exists());

								// A pinned item whose file exists needs no change and skips the
								// changed flag.
								if (!fileExists)
									activity.cacheService.setItemPinned(url, false);
								else
									continue;
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean fileExists = enabled && (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getFilePath(item.fileName)).exists());

								if (fileExists)
									activity.cacheService.setItemPinned(url, true);
								else
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
							}
							else
							{
								continue;
							}

							changed = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// doInBackground always returns a Boolean, so the cast holds; a cancelled task skips
			// the redraw.
			boolean changed = (Boolean)result;

			if (!isCancelled())
			{
				if (changed)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
	/**
	 * Because loadRepeatMode falls back to OFF for a missing key, the playlist and service
	 * fallbacks apply only when it returns null.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = loadRepeatMode();

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}

		return repeatMode;
	}
	/**
	 * Same order as getRepeatMode: stored preference, then the playlist's mode, then the
	 * service's, then SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = loadShuffleMode();

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}
	/**
	 * Reads the mode from the preferences file it shares with the shuffle setting; a stored string
	 * that is not a constant name makes valueOf throw IllegalArgumentException.
	 */
	private RepeatMode loadRepeatMode()
	{
		RepeatMode repeatMode = null;
		final SharedPreferences settings = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);

		if (settings != null)
		{
			String value = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(value);
		}

		return repeatMode;
	}
	/**
	 * A missing key yields SEQUENTIAL.
	 */
	private ShuffleMode loadShuffleMode()
	{
		ShuffleMode shuffleMode = null;
		final SharedPreferences settings = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);

		if (settings != null)
		{
			String value = settings.getString("SHUFFLE_MODE", ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
			// constant.
			shuffleMode = ShuffleMode.valueOf(value);
		}

		return shuffleMode;
	}
	/**
	 * Applies the mode to the service, the playlist and the stored preference, so getRepeatMode
	 * returns it from then on. commit writes synchronously before the method returns; a null or
	 * empty message shows no toast, which is how the options-menu path stays silent.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		final SharedPreferences settings = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);

		if (settings != null)
		{
			final SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			if (message != null && message.length() > 0)
			{
				if (this.toast == null)
					this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

				if (this.toast != null)
				{
					this.toast.setText(message);
					this.toast.show();
				}
			}
	}
	/**
	 * Mirrors setRepeatMode for shuffle: service, playlist and stored preference are all updated,
	 * and the toast is shown only for a non-empty message.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message)
	{
		if (audioService != null)
			audioService.setShuffleMode(shuffleMode);

		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		final SharedPreferences settings = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);

		if (settings != null)
		{
			final SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString("SHUFFLE_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			if (this.toast == null)
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}
	/**
	 * Seeds the manager with an empty playlist that carries the key, modes and owner class, then
	 * asks it to expand the resource arrays and save the result. The outcome arrives as a
	 * PLAYLIST_EXPANDED or ERROR broadcast, and the refresh animation runs until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.evretec.ringtones.Audio266241.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266241_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio266241/playlist_41";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();

		Audio266241_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266241_track_files);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266241_track_titles);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266241_track_descriptions);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266241_track_types);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266241_playlist.json");
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	/**
	 * Asks the manager to load the saved playlist JSON if it is younger than maxAgeMillis; the
	 * result arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void refreshPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.evretec.ringtones.Audio266241.PlaylistManager.action.LOAD", null, this, Audio266241_PlaylistManager.class);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266241_playlist.json");
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	/**
	 * The adapter is created once and afterwards only has its playlist swapped. Autoplay needs a
	 * service reference. A queued index plays if the service is stopped or paused on another queue,
	 * and is consumed either way.
	 */
	private void refreshList()
	{
		if (this.recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio266241));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(this.playlist);
		}

		// The scroll position is restored after every adapter update, so a reloaded playlist opens
		// where the user left it.
		restoreListPosition();

		if (this.playlist != null)
		{
			// Without a service the autoplay request stays queued, and onServiceConnected serves
			// it later.
			if (audioService == null)
				return;

			if (this.autoPlayIndex >= 0)
			{
				boolean sameQueue = playlist.matches(audioService.getPlaylist());

				// Stopped always plays; paused plays only when the service is on another queue.
				// Playing, or paused on this queue, leaves the service as it is.
				if (audioService.isStopped() || (audioService.isPaused() && !sameQueue))
					playTrack(this.autoPlayIndex);

				this.autoPlayIndex = -1;
			}
			else
			{
				if (!this.autoPlayPending)
					return;

				boolean sameQueue = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !sameQueue))
					playTrack(0);
			}

			this.autoPlayPending = false;
		}
	}
	/**
	 * Reads the saved first-visible row from this activity's own preferences, defaulting to row 0.
	 */
	private void restoreListPosition()
	{
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

		if (settings != null)
		{
			final int listIndex = settings.getInt(PREF_LIST_INDEX, 0);

			if (this.layoutManager != null)
				this.layoutManager.scrollToPosition(listIndex);
		}
	}
	/**
	 * Stores the first fully visible row; -1, meaning no row is fully visible, is stored as 0.
	 */
	private void saveListPosition()
	{
		if (this.layoutManager != null)
		{
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();

				if (editor != null)
				{
					editor.putInt(PREF_LIST_INDEX, listIndex);
					editor.commit();
				}
			}
		}
	}
	/**
	 * Only expandable playlists are reloaded on restart: an EXPANDED status expands again, SAVED
	 * loads with a one-day max age, and any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (this.playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio266241_PlaylistManager.readStatus(Audio266241.this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				refreshPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}
	/**
	 * The track info dialog is built once around an inflated view kept in trackInfoView, which
	 * onPrepareDialog fills each time; OK and cancel both clear showingTrackInfo. Cancelling the
	 * progress dialog cancels the running fetch and removes the dialog so the next request builds
	 * a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			}
			case TRACK_INFO_PROGRESS_DIALOG:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Nothing is reset when no task is running.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				});

				return progressDialog;
			}
		}

		return super.onCreateDialog(id);
	}
	/**
	 * Kept so onPrepareDialog can fill the dialog and onSaveInstanceState can read its scroll
	 * position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the description, restored after recreation and reset to 0 for each new
	 * track.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The item whose details are being fetched; non-null only while a fetch is pending, and saved
	 * with the instance state.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	private PlaylistLoader playlistLoader;
	/**
	 * For the info dialog, each section is shown with its heading and divider when its text is
	 * non-empty and hidden otherwise, and the title falls back to a placeholder. For the progress
	 * dialog, a fetch is started by source kind: stream metadata, asset file or remote file.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				final View layout = this.trackInfoView;

				// Nothing is filled unless the dialog is meant to be showing and its view exists.
				if (!showingTrackInfo || layout == null)
					return;

				TextView titleView = layout.findViewById(R.id.title_text);

				if (titleView != null)
				{
					String trackTitle = this.trackTitle;

					if (trackTitle == null || trackTitle.length() == 0)
						trackTitle = getString(R.string.track_has_no_title);

					titleView.setText(trackTitle);
				}

				View artistHeading = layout.findViewById(R.id.artist_heading);
				View artistLine = layout.findViewById(R.id.artist_line);
				TextView artistView = layout.findViewById(R.id.artist_text);

				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);

					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (artistView != null)
					{
						artistView.setText(trackArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);

					if (artistLine != null)
						artistLine.setVisibility(View.GONE);

					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}

				View albumHeading = layout.findViewById(R.id.album_heading);
				View albumLine = layout.findViewById(R.id.album_line);
				TextView albumView = layout.findViewById(R.id.album_text);

				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);

					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);

					if (albumView != null)
					{
						albumView.setText(trackAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);

					if (albumLine != null)
						albumLine.setVisibility(View.GONE);

					if (albumView != null)
						albumView.setVisibility(View.GONE);
				}

				View yearHeading = layout.findViewById(R.id.year_heading);
				View yearLine = layout.findViewById(R.id.year_line);
				TextView yearView = layout.findViewById(R.id.year_text);

				if (trackYear != null && trackYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);

					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);

					if (yearView != null)
					{
						yearView.setText(trackYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);

					if (yearLine != null)
						yearLine.setVisibility(View.GONE);

					if (yearView != null)
						yearView.setVisibility(View.GONE);
				}

				View shoutcastHeading = layout.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = layout.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = layout.findViewById(R.id.shoutcast_text);

				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);

					if (shoutcastView != null)
					{
						shoutcastView.setText(trackShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);

					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}

				View descriptionHeading = layout.findViewById(R.id.description_heading);
				View descriptionLine = layout.findViewById(R.id.description_line);
				TextView descriptionView = layout.findViewById(R.id.description_text);

				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);

					if (descriptionView != null)
					{
						descriptionView.setText(trackDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = layout.findViewById(R.id.scrollview);

						// The scroll is posted so it runs after the description text has been laid
						// out; scrolling at once could find no content to scroll to.
						if (scrollView != null)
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
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);

					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}

				break;
			}
			case TRACK_INFO_PROGRESS_DIALOG:
			{
				final AudioItem getting = this.trackInfoItem;

				// With no item, the dialog's removal and the error toast are posted so they run
				// after this prepare call returns.
				if (getting == null)
				{
					if (this.handler != null)
					{
						this.handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(TRACK_INFO_PROGRESS_DIALOG);
								Toast.makeText(Audio266241.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}

					return;
				}

				// Streams that failed before skip the network request and show the dialog without
				// metadata.
				if (getting.source.isStream())
				{
					if (isNewErrorHtml(getting.url))
					{
						this.trackInfoItem = getting;

						StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback()
						{
							@Override
							public final void onMetadata(TrackInfo2 trackInfo)
							{
								showTrackInfo(getting, trackInfo);
							}

							@Override
							public final void onError(String url, int status)
							{
								// Only statuses -3 and -1 are remembered as failures; other errors
								// allow a retry next time.
								if (status == -3 || status == -1)
									lastErrorHtml = url;
							}
						};

						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						this.trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { getting.url });
					}
					else
					{
						showTrackInfo(getting, TrackInfo2.empty());
					}

					return;
				}

				// File tracks share one callback that closes the progress dialog and opens the
				// info dialog with the artist, album and year found, or blank fields if none were.
				this.trackInfoItem = getting;

				TrackInfoCallback callback = new TrackInfoCallback()
				{
					@Override
					public final void onTrackInfo(TrackInfo trackInfo)
					{
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						trackInfoItem = null;
						trackTitle = getting.title;

						if (trackInfo != null)
						{
							trackArtist = trackInfo.artist;
							trackAlbum = trackInfo.album;
							trackYear = trackInfo.year;
						}
						else
						{
							trackArtist = "";
							trackAlbum = "";
							trackYear = "";
						}

						trackShoutcast = "";
						trackDescription = getting.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						trackInfoTask = null;
						showDialog(TRACK_INFO_DIALOG);
					}
				};

				if (getting.isAsset())
				{
					AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
					this.trackInfoTask = assetInfoTask;

					try
					{
						String uri = getting.url;
						// Asset paths are prefixed with the playlist folder when one is set;
						// folder "sounds" and URL "bell.mp3" give "sounds/bell.mp3".
						String folder = this.playlist != null ? this.playlist.folder : null;

						if (folder != null && !"".equals(folder))
							uri = folder + "/" + uri;

						AssetFileDescriptor afd = getAssets().openFd(uri);

						assetInfoTask.execute(new AssetFileDescriptor[] { afd });
					}
					catch (IOException exception)
					{
						exception.printStackTrace();
						this.trackInfoTask = null;
						this.trackInfoItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(TRACK_INFO_PROGRESS_DIALOG);
									trackInfoItem = null;
									trackInfoTask = null;
									Audio266241.this.trackTitle = getting.title;
									Audio266241.this.trackArtist = "";
									Audio266241.this.trackAlbum = "";
									Audio266241.this.trackYear = "";
									Audio266241.this.trackShoutcast = "";
									Audio266241.this.trackDescription = getting.description;
									Audio266241.this.trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
					}
				}
				else
				{
					// Any non-stream item that is not an asset is fetched by URL.
					RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
					this.trackInfoTask = remoteInfoTask;
					remoteInfoTask.execute(new String[] { getting.url });
				}

				break;
			}
		}
	}

	/**
	 * Clears the task and pending item at once, then posts the dialog switch to the handler so it
	 * runs on the main thread. With metadata, the title gains the stream's song title after a
	 * blank line, and the shoutcast section lists status, listeners, peaks, maximum and bitrate on
	 * five lines.
	 */
	private void showTrackInfo(final AudioItem source, final TrackInfo2 trackInfo)
	{
		this.trackInfoTask = null;
		this.trackInfoItem = null;

		if (this.handler != null)
		{
			this.handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					String shoutcast;

					if (trackInfo != null && trackInfo != TrackInfo2.empty())
					{
						String newline = System.getProperty("line.separator");

						if (trackInfo.getSongTitle().length() > 0)
							trackTitle = source.title + newline + newline + trackInfo.getSongTitle();
						else
							trackTitle = source.title;

						// A status of 0 reads as offline and any other value as online.
						String status = (trackInfo.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						String currentListeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
						String bitRate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
						shoutcast = status + newline + currentListeners + newline + peakListeners + newline + maxListeners + newline + bitRate;
					}
					else
					{
						trackTitle = source.title;
						shoutcast = "";
					}

					trackShoutcast = shoutcast;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = source.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewErrorHtml(source.url);
				}
			});
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		return sParentChecker.isReachable(this, "material");
	}
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	/**
	 * The parent activity class names come from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		Resources r = getResources();

		return r.getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Soundboard";
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio266241_activity_title);
	}
	/**
	 * Binds the soundboard service with a START intent unless a bind is already done or pending,
	 * then registers the player, ringtone and playlist receivers. The null checks keep a receiver
	 * from being registered twice, and onStop sets them back to null after unregistering.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);

		if (!this.serviceBound && !this.serviceStarting)
		{
			this.serviceStarting = true;
			final Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter intentFilter;

		if (this.audioServiceReceiver == null)
		{
			intentFilter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.evretec.ringtones.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();

			if (this.audioServiceReceiver != null)
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
		}

		if (this.setRingtoneReceiver == null)
		{
			intentFilter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();

			if (this.setRingtoneReceiver != null)
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
		}

		if (this.playlistReceiver == null)
		{
			intentFilter = new IntentFilter("com.evretec.ringtones.Audio266241.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.evretec.ringtones.Audio266241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.evretec.ringtones.Audio266241.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.evretec.ringtones.Audio266241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.evretec.ringtones.Audio266241.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();

			if (this.playlistReceiver != null)
				this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
		}
	}
	@Override
	public void onResume()
	{
		super.onResume();
	}
	/**
	 * The scroll offset is taken from the live view only while the dialog is showing; otherwise
	 * the last stored value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
			outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);

		outState.putString(STATE_LAST_BAD_7_HTML, lastErrorHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			final View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);

			if (trackInfoScroller != null)
			{
				trackInfoScrollY = trackInfoScroller.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(STATE_TRACK_INFO_TITLE, trackTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressPending);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);

	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
	 * the cache sync, unbinds the player and unregisters every receiver. The cached views are
	 * dropped because the next start looks them up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (this.playlistExpandable && !Audio266241_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.serviceBound)
		{
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceStarting = false;
		}

		if (this.audioServiceReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.titleView = null;
		this.seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * The playlist is handed to the manager through setCurrentPlaylist before the SAVE request
	 * starts, so the service writes this instance to the JSON file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.evretec.ringtones.Audio266241.PlaylistManager.action.SAVE", null, this, Audio266241_PlaylistManager.class);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266241_playlist.json");
		Audio266241_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}
	/**
	 * Before Android M no runtime check exists, so the answer is always true there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		else
			canWrite = true;

		return canWrite;
	}
	/**
	 * After the settings screen, a granted permission retries the pending choice through
	 * requestRingtone, which goes on to the storage check; a refusal drops it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			case 50:
			{
				if (canWriteSettings())
				{
					if (this.pendingType != -1 && this.pendingPosition != -1)
						requestRingtone(this.pendingType, this.pendingPosition);
				}
				else
				{
					pendingType = -1;
					pendingPosition = -1;
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	/**
	 * Leaving the activity, for example with the home key, stops playback unless a configuration
	 * change is in progress.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		if (this.audioService != null && !retainingConfig)
		{
			if (this.audioService.isPlaying())
			{
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
	}
	/**
	 * Called during a configuration change, so the flag tells onDestroy to leave playback running;
	 * onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Stops playback unless the destroy is part of a configuration change, then cancels any
	 * track-info fetch and drops the service reference.
	 */
	@Override
	public void onDestroy()
	{
		if (this.audioService != null && !retainingConfig)
		{
			if (this.audioService.isPlaying())
			{
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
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
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and that a ringtone has a telephony radio. Only then is
	 * SetRingtoneService started with the item, folder and sound type; each failed check shows its
	 * own toast.
	 */
	private void setTrackAs(int position, int soundType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem nowPlayingItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

				if (nowPlayingItem != null)
				{
					if (nowPlayingItem.source.isStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", nowPlayingItem);
						intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", soundType);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Accepts only the three RingtoneManager types used here; anything else throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		int nameId;

		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				nameId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				nameId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				nameId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}

		return getString(nameId);
	}
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	/**
	 * Assumes a phone when no TelephonyManager is available; devices without a radio report
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneService()
	{
		boolean hasPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null)
			hasPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

		return hasPhone;
	}
	/**
	 * Expands the refresh action view when the item exists; otherwise progressPending makes
	 * onCreateOptionsMenu start it later.
	 */
	private void startRefreshAnimation()
	{
		boolean showPending;

		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			showPending = false;
		}
		else
		{
			showPending = true;
		}

		progressPending = showPending;
	}
	/**
	 * Also clears progressPending, so a pending start is not replayed.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

		progressPending = false;
	}
	/**
	 * Stops playback when leaving while playing, but not when the rotation changed since onCreate:
	 * created at ROTATION_0 and paused at ROTATION_90 keeps playing. The list position is then
	 * saved and retainingConfig cleared.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		if ((this.audioService != null && this.audioService.isPlaying()))
		{
			final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

			if (display != null)
			{
				int currentRotation = display.getRotation();

				if (this.rotation == currentRotation)
				{
					final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
			}
		}

		saveListPosition();
		this.retainingConfig = false;
	}

	/**
	 * Acts only on broadcasts while the service plays this playlist: state changes redraw the
	 * rows, position changes move the seek bar and time label, and errors show their message as
	 * status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.evretec.ringtones.extra.STATE");
				int playerType = intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					if (currentTimeView == null)
						currentTimeView = findViewById(R.id.time_current);

					if (currentTimeView != null)
						currentTimeView.setText(TimeFormatter.format(position));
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
				String message = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");

				if (message != null)
					setStatusText(message);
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
	 * Loaded and expanded playlists replace the current one but keep the repeat and shuffle modes
	 * in effect, which are read before the swap because getRepeatMode may fall back to the old
	 * playlist. PLAYLIST_NOT_LOADED starts an expansion, and an ERROR_EXPANDING status stops the
	 * refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.evretec.ringtones.Audio266241.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean playlistChanged = false;

				// Decided against the old playlist before it is replaced: a service with no queue
				// or with the old one is given the new list afterwards.
				if (audioService != null)
					if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))
						playlistChanged = true;

				RepeatMode previousRepeatMode = getRepeatMode();
				ShuffleMode previousShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio266241_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = previousRepeatMode;
					playlist.shuffleMode = previousShuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					// Only a loaded playlist is saved here; the expand request already asks the
					// manager to save after expanding.
					savePlaylist();

					if (playlistChanged)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			}
			else if ("com.evretec.ringtones.Audio266241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.evretec.ringtones.Audio266241.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistChanged = false;

				if (audioService != null)
					if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))
						playlistChanged = true;

				RepeatMode previousRepeatMode = getRepeatMode();
				ShuffleMode previousShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio266241_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = previousRepeatMode;
					playlist.shuffleMode = previousShuffleMode;
					syncServicePlaylist(playlist);

					refreshList();

					if (playlistChanged)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.evretec.ringtones.Audio266241.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.evretec.ringtones.Audio266241.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String value = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");

				if (value != null)
				{
					// valueOf throws IllegalArgumentException if the status text is not a
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(value);

					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.evretec.ringtones.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Key for the saved first-visible row in this activity's preferences; the STATE_ keys below
	 * name the values in the saved instance state.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_STATUS_TEXT = "StatusText";
	/**
	 * Managed dialog ids used with showDialog, removeDialog and the create and prepare callbacks.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
}
