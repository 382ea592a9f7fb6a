/*
 * Shows a soundboard playlist in a RecyclerView and drives playback through a bound audio service.
 * Starts and intents sent to that service do the playing; local broadcasts report state, position
 * and errors back. A playlist manager service loads, expands and saves the playlist in the
 * background and answers with its own broadcasts. The list is either built straight from resource
 * arrays or, when expandable, loaded from a serialized file. Long-pressing a row can set the track
 * as ringtone, notification or alarm sound through a two-stage permission flow, share it, manage
 * its cache entry or show its track info in a dialog. onStart binds the service and registers the
 * receivers, and onStop undoes both.
 */
package com.evretec.ringtones;

import android.app.Activity;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the playlist adapter. Most player actions are sent as service intents
 * built from the bound player's action strings rather than as direct calls, so nothing is sent
 * while no service connection exists.
 */
public class Audio266206 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Ids for the managed dialogs; showDialog creates them through onCreateDialog, and
	 * onPrepareDialog fills them or starts the lookup each time they are shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume a
	 * pending sound assignment.
	 */
	private static final int SETTINGS_REQUEST_WRITE_SETTINGS = 50;
	/**
	 * These three values name which sound is being set, and they are also passed as the request
	 * code to requestPermissions so that onRequestPermissionsResult can map the answer back to a
	 * RingtoneManager type.
	 */
	private static final int SETTINGS_PERMISSION_REQUEST_RINGTONE = 1;
	private static final int SETTINGS_PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int SETTINGS_PERMISSION_REQUEST_ALARM = 3;
	/**
	 * File name the playlist manager uses for loading and saving the expanded playlist.
	 */
	private static final String SERIALIZATION_FILENAME = "Audio266206_playlist.json";
	/**
	 * 86,400,000 ms is 24 hours (24 × 60 × 60 × 1000); it is the normal maximum age handed to
	 * loadPlaylist.
	 */
	private static final long DEFAULT_LIFETIME_IN_MILLISECS = 86400000L;
	/**
	 * Extras read from the launching intent in onCreate, only on a fresh start.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	private static boolean sentinelFlagC = true;
	/**
	 * Shared by every instance; isParentReachable asks it about this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Region: Class members

	private boolean retainingInstance;

	/**
	 * The list shown by the adapter and handed to the player; PlaylistManagerReceiver replaces it
	 * when a load or expansion finishes.
	 */
	private Playlist playlist;

	private PlaylistLoader playlistLoader;

	/**
	 * Track info shown in the info dialog; the lookup callbacks fill these, onPrepareDialog
	 * renders them, and onSaveInstanceState and onCreate carry them across recreation.
	 */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	/**
	 * True while the info dialog should be open; the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The inflated dialog body, kept so onPrepareDialog can fill it and onSaveInstanceState can
	 * read its scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; non-null means a lookup is waiting, and it is saved as a
	 * parcelable so onCreate can tell one was in progress.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task, kept so cancelling the progress dialog or destroying the activity can
	 * cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Value stored by the stream lookup's onError for error types -3 and -1; isNewBadHtml compares
	 * the next stream's URI against it to decide whether to start another lookup.
	 */
	volatile String lastBadHtml;
	/**
	 * Last status line shown, saved across recreation and restored in onCreate.
	 */
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private int toolbarColor;
	/**
	 * As an int, 0xFFFFFFFF equals -1, so the check in onCreate is true on first creation and the
	 * theme color is fetched then.
	 */
	int themeColor = (int) 0xFFFFFFFF;

	/**
	 * autoPlayIndex -1 means no track was requested; the pending flag asks for track 0 instead.
	 * Both are consumed by onServiceConnected or refreshList, whichever finds the playlist and the
	 * player both present.
	 */
	private boolean autoPlayPending;
	private int autoPlayIndex = -1;
	/**
	 * Looked up lazily by setCurrentTimeText and the position receiver, since the view may not
	 * exist when those first run.
	 */
	private TextView currentTimeView;

	// Toggles the visibility of the current time view
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Applies the current visibility and then flips the flag, so each run shows the time
			// view if the previous one hid it and the other way round.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the progress bar and the current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (player != null) {
				if (progressBar != null) {
					int position = player.getCurrentPosition();
					// A position of -1 from the player is still written to the bar, but the text
					// is reset to 0:00 rather than formatted.
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						progressBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Reschedules itself one second later only while playing, so the loop ends on
					// its own once playback pauses or stops.
					if (player.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Set only when the refresh action is in the menu; while null, a requested animation is
	 * recorded in refreshAnimating and started once the menu exists.
	 */
	private MenuItem refreshMenuItem;
	private TextView titleView;
	private SeekBar progressBar;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action; it is true for expandable
	 * playlists.
	 */
	private boolean needsRefresh;
	/**
	 * Sound type and row index waiting on a permission answer; -1 in either means nothing is
	 * pending. They outlive the permission dialog and the round trip to the system settings
	 * screen.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;
	/**
	 * One toast is reused, so quickly toggling repeat or shuffle replaces its text instead of
	 * queueing a new toast each time.
	 */
	private Toast toast = null;
	private int sentinelFlagA = 0xDFFFFFFF;
	private int sentinelFlagB = 0xDFFFFFFF;
	/**
	 * Refreshed from the podcast preferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	// Persistent state
	private boolean playlistExpandable;
	/**
	 * True when a refresh animation was asked for before the refresh menu item existed; saved in
	 * the instance state so the request survives rotation.
	 */
	private boolean refreshAnimating;

	// Service and receiver members
	private AudioService player;
	/**
	 * serviceStarted is set as soon as bindService is called and serviceBound only when the
	 * connection arrives; onStart checks both so it does not bind twice while the connection is
	 * still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService cacheService;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set by cacheConnection; cacheService is the reference the context-menu cache actions test
	 * before falling back to explicit service intents.
	 */
	private boolean cacheBound;
	/**
	 * When set, onStop cancels it and clears the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * All three receivers go through this local manager, so they only see broadcasts sent within
	 * this app process.
	 */
	private LocalBroadcastManager broadcastManager;

	// Context menu flags
	private boolean ringtoneAllowed = true;
	/**
	 * These flags gate both the entries added in onCreateItemContextMenu and the handling in
	 * onContextItemSelected.
	 */
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	/**
	 * Starts false, and while it stays false the share entry is left out of the row menu and
	 * ignored if selected.
	 */
	private boolean shareAllowed = false;
	/**
	 * While false, onCreateOptionsMenu removes the share action from the toolbar menu.
	 */
	private boolean showShareAction = false;

	// Misc.
	private boolean blinkVisible = false;
	/**
	 * Created with the thread that builds the activity, so runnables posted from lookup callbacks
	 * run on the UI thread where dialogs can be changed.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation recorded in onCreate; onPause compares against it to tell a rotation from leaving
	 * the screen.
	 */
	private int displayRotation = -1;

	// End of Region: Class members
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is expected to be a ServiceBinder; its reference may yield null, which
			// the check below covers.
			player = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			if (playlist != null && player != null) {

				Playlist playerList = player.getPlaylist();
				// Three outcomes: an empty player receives this playlist; a player already holding
				// the same playlist keeps its own instance, which this activity and the adapter
				// adopt so they show the player's current index; a player on a different playlist
				// is left alone.
				if (playerList == null || playerList.size() == 0) {
					player.setPlaylist(playlist);
					player.playerType = 1;
					player.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(playerList)) {
					playlist = playerList;
					player.playerType = 1;
					player.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playerList);
					}
				}

				// A specific index from the launching intent wins over the generic pending request
				// for track 0; both are cleared so auto-play runs only once per request.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the player reference stays until onDestroy sets it to
			// null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// Runs on every connection, so a reconnect selects the shared cache file and passes
			// the activity-specific file to mergeAndDelete again.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio266206_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The loader reference is dropped together with the cache connection.
			playlistLoader = null;
		}
	};


	/**
	 * Reconciles the cache service's per-track records with the files on disk and with the
	 * player's state, off the UI thread. The activity field must be set before execute, since
	 * doInBackground reads everything through it. It returns a Boolean saying whether any record
	 * changed, and onPostExecute redraws the list only in that case.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio266206 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Set by every branch that writes to the cache service, and it becomes the task
			// result.
			boolean changed = false;
			Playlist list = activity.playlist;

			if (list != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				// With a bound player the loop also corrects playing states; without one it only
				// repairs pinned and downloaded records.
				if (activity.player != null) {
					boolean currentPlaylistIsPlaying = list.isSamePlaylist(activity.player.getPlaylist());
					// When another playlist is in the player, an empty item stands in for the
					// current song; the status block further down is skipped anyway because
					// currentPlaylistIsPlaying is false.
					AudioItem currentSong = currentPlaylistIsPlaying ? activity.player.getCurrentItem() : AudioItem.empty();
					int n = list.size();

					for (int i = 0; i < n; i++) {
						// Checked once per track, so cancel(true) from onStop ends the loop at the
						// next item instead of after the whole list.
						if (isCancelled()) {
							break;
						}

						AudioItem track = list.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrentSong = track.isSameItem(currentSong);

							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A pinned record stays pinned only if caching is enabled and its
								// file still exists. For example, with caching disabled
								// deleteCache remains true and the record is unpinned.
								if (cacheItem.pinned) {
									boolean deleteCache = true;

									if (cacheEnabled == true) {
										if (activity.cacheService != null) {
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												File cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
												deleteCache = !cacheFile.exists();
											}
										}
									}

									if (deleteCache) {
										// The cache should not contain this item
										activity.cacheService.setItemPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheExists = false;

									if (cacheEnabled == true) {
										if (activity.cacheService != null) {
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												File cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
												cacheExists = cacheFile.exists();
											}
										}
									}

									if (cacheExists) {
										activity.cacheService.setItemPinned(uri, true);
									} else {
										// Forget the item
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// Compensate for cached state that should not have survived
								// the app being closed

								if (autoDownload && cacheItem.state == CacheItem.CacheState.QUEUED) {
									// Can be in the auto-download queue
									if (track.isCacheable()) {
										// A record left QUEUED by an earlier run is submitted for
										// download again, but only for cacheable tracks that are
										// not live streams; live streams keep their QUEUED record.
										if (!track.type.isLiveStream()) {
											activity.cacheService.downloadFile(track.uri);
										}
									}
								} else if ((cacheItem.state == CacheItem.CacheState.PLAYING)
										|| (cacheItem.state == CacheItem.CacheState.STREAMING)) {
									// Can be playing only if it is the current song
									if (!currentPlaylistIsPlaying || (!isCurrentSong)) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// This runs whether or not the cache already held the track, so the
							// current song always gets a live status: STREAMING or PLAYING while
							// playing, PAUSED while paused, and nothing written when neither
							// applies.
							if (currentPlaylistIsPlaying) {
								if (isCurrentSong) {
									if (activity.player.isPlaying()) {
										if (activity.player.isStreaming()) {
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										} else {
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										}
										changed = true;
									} else if (activity.player.isPaused()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// No player
					int n = list.size();

					// Same pin repair as above, without the playing-state corrections.
					for (int i = 0; i < n; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem track = list.getItem(i);
						if (track != null) {
							String uri = track.uri;

							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									boolean deleteCache = true;
									if (cacheEnabled == true) {
										if (activity.cacheService != null) {
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												File cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
												deleteCache = !cacheFile.exists();
											}
										}
									}

									if (deleteCache) {
										// The cache should not contain this item
										activity.cacheService.setItemPinned(uri, false);
										changed = true;
									}
								} else {
									boolean cacheExists = false;

									// Records that are neither pinned nor downloaded are skipped
									// and leave changed untouched.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (cacheEnabled == true) {
										if (activity.cacheService != null) {
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												File cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
												cacheExists = cacheFile.exists();
											}
										}
									}

									if (cacheExists) {
										activity.cacheService.setItemPinned(uri, true);
									} else {
										// Forget the item
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
			}
			// True if any record was modified; autoboxing makes it the Boolean that onPostExecute
			// unboxes.
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task leaves the list as it is; otherwise the whole adapter is redrawn
			// because the changed rows are not tracked.
			if (!isCancelled()) {
				if (changed) {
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
	 * Lowercases the activity type and appends a suffix, giving "soundboard_event".
	 */
	private static String getAnalyticsEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row already detached,
		// are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio266206_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isParentReachable() {
		// Asks the shared checker with this activity and the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case SETTINGS_REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingItemIndex != -1) {
						setSoundWithPermission(pendingRequestType, pendingItemIndex);
					}
				} else {
					pendingRequestType = -1;
					pendingItemIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (player != null) {
					player.setPlaylist(playlist);
					player.playerType = 1;

					// Start the service
					Intent intent = new Intent(player.getPlayAction(), null, this, player.getClass());
					if (playlist != null) {
						intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", playlist.getCurrentIndex());
					} else {
						intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", 0);
					}

					intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (player != null) {
					startService(new Intent(player.getPauseAction(), null, this, player.getClass()));
				}
			} else if (id == R.id.stop) {
				if (player != null) {
					startService(new Intent(player.getStopAction(), null, this, player.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the player holds this playlist, the service moves to the previous track;
				// otherwise only the local cursor moves and the list is redrawn, with no audio.
				if (isPlaylistPlaying()) {
					startService(new Intent(player.getPrevAction(), null, this, player.getClass()));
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
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(player.getNextAction(), null, this, player.getClass()));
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
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL is treated as on, so the toggle always lands on
				// one of the two modes.
				String t;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					t = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					t = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(shuffleMode, t);
			} else if (id == R.id.indicator_repeat) {
				String t;
				Playlist.RepeatMode repeatMode = this.getRepeatMode();

				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving each step and
				// showing it as a toast.
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						t = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, t);
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						t = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, t);
						return;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						t = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, t);
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemIndex = item.getItemId();

		AudioItem track;
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}

		Context context = this;
		Intent intent;

		switch (item.getGroupId()) {
			// Stores the item and shows the progress dialog; onPrepareDialog then starts the
			// lookup for pendingItem.
			case 6:
				if (playlist != null) {
					track = playlist.getItem(itemIndex);
					if (track != null) {
						pendingItem = track;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// The ringtone, notification and alarm groups share one flow: with WRITE_SETTINGS
			// already granted, go straight to the storage check; otherwise first send the user to
			// the system screen, remembering the type and the row.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(SETTINGS_PERMISSION_REQUEST_RINGTONE, itemIndex);
					} else {
						requestWriteSettingsThenSet(SETTINGS_PERMISSION_REQUEST_RINGTONE, itemIndex);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(SETTINGS_PERMISSION_REQUEST_NOTIFICATION, itemIndex);
					} else {
						requestWriteSettingsThenSet(SETTINGS_PERMISSION_REQUEST_NOTIFICATION, itemIndex);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(SETTINGS_PERMISSION_REQUEST_ALARM, itemIndex);
					} else {
						requestWriteSettingsThenSet(SETTINGS_PERMISSION_REQUEST_ALARM, itemIndex);
					}
				}
				break;
			// Shares describeTrack's text as plain text, falling back to a line naming the app
			// when that text is empty.
			case 4:
				if (shareAllowed) {
					intent = null;

					if (playlist != null) {
						track = playlist.getItem(itemIndex);

						if (track != null) {
							String s = describeTrack(track);

							if (s.length() == 0) {
								s = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, s);
						} else {
							Toast.makeText(context, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(context, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Downloads the track and plays it afterwards. A play intent with the row, playlist
			// id, manager prefix and title is wrapped in a PendingIntent that the cache service
			// fires once the download finishes. A second PendingIntent lets the service reload the
			// saved playlist first.
			case 11:
				if (playlist != null) {
					track = playlist.getItem(itemIndex);

					if (track != null) {
						if (track.isCacheable()) {
							if (!track.type.isLiveStream()) {
								// Each PendingIntent gets a new request code; with flags 0 an
								// existing matching PendingIntent would be reused with its old
								// extras, so a fresh code keeps the track index current.
								int code = RequestCodes.next();
								Playlist list = playlist;
								String title = track.title;

								intent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", itemIndex);
								intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
								if (list != null) {
									intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", list.id);
								}
								String prefix = Audio266206_PlaylistManager.getActionPrefix();
								intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", prefix);
								if (title != null && !title.isEmpty()) {
									intent.putExtra("com.evretec.ringtones.extra.TITLE", title);
								}

								// Create a pending intent for reloading the playlist
								Intent reloadIntent = Audio266206_PlaylistManager.newLoadIntent(this, SERIALIZATION_FILENAME);
								PendingIntent pendingReloadIntent = PendingIntent.getService(this,
										RequestCodes.next(), reloadIntent, 0);

								intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", pendingReloadIntent);

								PendingIntent autoPlay = PendingIntent.getService(this, code, intent, 0);
								if (autoPlay != null) {
									if (cacheService != null) {
										// Uses the bound cache service when present, and otherwise
										// starts it with an explicit download intent carrying the
										// same autoplay PendingIntent.
										cacheService.download(track.uri, false, true, autoPlay);
									} else {
										// Use explicit intent
										String uri = track.uri;
										intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.evretec.ringtones.extra.FROM_URI", uri);
										intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
										intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", autoPlay);
										startService(intent);
									}

									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				break;
			// Download only, with no autoplay; live streams and non-cacheable tracks are skipped.
			case 12:
				if (playlist != null) {
					track = playlist.getItem(itemIndex);

					if (track != null) {
						if (track.isCacheable()) {
							if (!track.type.isLiveStream()) {
								String cacheUri = track.uri;
								if (cacheService != null) {
									cacheService.downloadFile(cacheUri);
								} else {
									intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.evretec.ringtones.extra.FROM_URI", cacheUri);
									intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
				}
				break;
			// Cancelling needs a bound cache service; without one the selection does nothing.
			case 13:
				if (playlist != null) {
					if (cacheService != null) {
						track = playlist.getItem(itemIndex);
						if (track != null) {
							cacheService.cancelDownload(track.uri);
						}
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the selected row is the current track of the playlist
			// the player holds; selecting them on any other row does nothing.
			case 16:
				if (player != null && playlist != null) {
					boolean isPlaylistPlaying = playlist.isSamePlaylist(player.getPlaylist());
					if (isPlaylistPlaying) {
						if (playlist.isCurrentIndex(itemIndex)) {
							player.playerType = 1;
							player.setAutoPlay(false);
							startService(new Intent(player.getPauseAction(), null, this, player.getClass()));
						}
					}
				}
				break;
			case 17:
				if (player != null && playlist != null) {
					boolean isPlaylistPlaying = playlist.isSamePlaylist(player.getPlaylist());
					if (isPlaylistPlaying) {
						if (playlist.isCurrentIndex(itemIndex)) {
							player.playerType = 1;
							player.setAutoPlay(false);
							startService(new Intent(player.getStopAction(), null, this, player.getClass()));
						}
					}
				}
				break;
			// For the current track of the playing list the player is reset and the cached size
			// zeroed; for any other row only the size is zeroed, and only when the cache service
			// is bound.
			case 18:
				if (player != null && playlist != null) {
					boolean isPlaylistPlaying = playlist.isSamePlaylist(player.getPlaylist());
					boolean listChanged = false;

					if (isPlaylistPlaying && playlist.isCurrentIndex(itemIndex)) {
						player.playerType = 1;
						player.setAutoPlay(false);
						player.reset();

						if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(itemIndex), 0);
						}

						listChanged = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(itemIndex), 0);
						listChanged = true;
					}

					if (listChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file directly through the bound service, or through an explicit
			// delete intent when not bound.
			case 19:
				if (playlist != null) {
					track = playlist.getItem(itemIndex);

					if (track != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(track.uri);
						} else {
							String uri = track.uri;
							intent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evretec.ringtones.extra.FROM_URI", uri);
							startService(intent);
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set action bar title
		setToolbarTitle(R.string.Audio266206_activity_title);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = ThemeHelper.getThemeColor(this);
		}

		// Status var(s)
		boolean playlistIsLoaded = false;

		// A restored info dialog or a pending lookup marks the playlist as already loaded, so
		// loadPlaylist below gets a maximum age of 0 instead of 24 hours.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			playlistIsLoaded = showingTrackInfo;
			// The key must stay identical to the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				playlistIsLoaded = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore the UI

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// The activity may open in response to the user tapping on a notification
		Intent incomingIntent = getIntent();
		// Extras are read only on a fresh start, so recreating the activity does not start
		// auto-play again.
		if (incomingIntent != null && savedInstanceState == null) {
			// Check for intent extras
			autoPlayIndex = incomingIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			incomingIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION,
					false);
		}

		this.autoPlayPending = false;

		// If the manager is already loading, for example after a rotation, no second load is
		// started; flags are recomputed only on a fresh start, and the refresh animation resumes
		// if an expansion is running.
		if (Audio266206_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio266206_track_types, R.array.Audio266206_track_files);
				needsRefresh = playlistExpandable;
			}

			if (Audio266206_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio266206_track_types, R.array.Audio266206_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				// The result arrives later through PlaylistManagerReceiver, which also refreshes
				// the list.
				loadPlaylist((showingTrackInfo || playlistIsLoaded) ? 0 : DEFAULT_LIFETIME_IN_MILLISECS);
			} else {
				// Build the playlist from the bundled resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio266206/playlist_6";
				Playlist.PlaylistExpander builder = expander.addTracks(this, R.array.Audio266206_track_files,
						R.array.Audio266206_track_titles,
						R.array.Audio266206_track_descriptions,
						R.array.Audio266206_track_types);
				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();

				// This path has the playlist right away, so the adapter is built here instead of
				// waiting for a broadcast.
				this.playlist = builder.build();
				refreshList();
			}
		}

		// Volume control - we will control the volume of the player
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ad
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the display rotation for later use so that we know when to stop the audio service item when the user rotates the device
		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			// Stored for onPause, which keeps playback running when the rotation has changed since
			// creation.
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Context context = this;
		Dialog alert;

		switch(id) {
			case DIALOG_TRACK_INFO:
				{
					trackInfoView = LayoutInflater.from(context).inflate(R.layout.audio_track_info, null);
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
					alert = builder.setTitle(R.string.track_info_dialog_title)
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
					return alert;
				}
			case DIALOG_GETTING_TRACK_INFO:
				{
					ProgressDialog dialog = new ProgressDialog(context);
					dialog.setMessage(getString(R.string.getting_track_info));
					dialog.setIndeterminate(true);
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (pendingTask != null) {
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
					return dialog;
				}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			if (!retainingInstance && player.isPlaying()) {
				startService(new Intent(player.getStopAction(), null, this, player.getClass()));
			}
		}

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		player = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				{
					// Save the list position and restore it when the load is complete
					saveListPosition();

					expandPlaylist();

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.shuffle_mode_off:
				{
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					if (playlist != null) {
						setShuffleMode(shuffleMode, null);
					} else {
						handled = false;
					}
				}
				break;
			case R.id.shuffle_mode_on:
				{
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					if (playlist != null) {
						setShuffleMode(shuffleMode, null);
					} else {
						handled = false;
					}
				}
				break;
			case R.id.share: {
				String s;

				s = "";
				if (player != null && player.hasCurrentTrack()) {
					String title = player.getNowPlayingText();
					if (title != null && title.length() > 0) {
						// The placeholder text for no track is not shared as a title.
						if (!title.equals(getString(R.string.no_track))) {
							s = getString(R.string.listening_to, title);
						}
					}

					AudioItem item2 = player.getCurrentItem();
					if (item2 != null) {
						if (item2.isRemote()) {
							if (s.length() > 0) {
								s += " ";
							}
							s += item2.uri;
						}
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem track = playlist.getCurrent();
						s = describeTrack(track);
					}
				}

				if (s.length() == 0) {
					s = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
				}

				// Share as a single string
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, s);
				startActivity(intent);
			}
			break;
			case R.id.stop:
				if (player != null) {
					startService(new Intent(player.getStopAction(), null, this, player.getClass()));
				}
				break;
			default:
				handled = false;
				break;
		}

		// Anything unhandled, including the repeat and shuffle entries without a playlist, goes to
		// the base class.
		return (handled == true) ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		if (player != null) {
			if (player.isPlaying()) {
				boolean stop = false;

				// Stop only if the pause is not caused by a rotation
				WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
				Display display = windowManager.getDefaultDisplay();

				if (display != null) {
					int rotation = display.getRotation();
					if (displayRotation == rotation) {
						stop = true;
					}
				}

				if (stop) {
					startService(new Intent(player.getStopAction(), null, this, player.getClass()));
				}
			}
		}

		saveListPosition();

		// Reset the state variable for the next pause/stop
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView textView;

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				// Populate the view
				final View current = trackInfoView;
				if (current != null) {
					textView = current.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty title gets a placeholder; each other field shows its heading,
						// rule and text only when non-empty, and all three are hidden otherwise.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = current.findViewById(R.id.artist_heading);
					View artistLine = current.findViewById(R.id.artist_line);
					textView = current.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View albumHeading = current.findViewById(R.id.album_heading);
					View albumLine = current.findViewById(R.id.album_line);
					textView = current.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View yearHeading = current.findViewById(R.id.year_heading);
					View yearLine = current.findViewById(R.id.year_line);
					textView = current.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = current.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = current.findViewById(R.id.shoutcast_line);
					textView = current.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = current.findViewById(R.id.description_heading);
					View descriptionLine = current.findViewById(R.id.description_line);
					textView = current.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Scroll to the saved position
							final ScrollView scrollView = current.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll happens after the dialog is laid out;
								// scrolling at once would have no content height to scroll
								// through.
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
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			if (pendingItem != null) {
				// Live streams use the stream metadata task unless their URI equals the one stored
				// by the last failed lookup, in which case the dialog opens with empty metadata
				// instead.
				if (pendingItem.type.isLiveStream()) {
					if (isNewBadHtml(pendingItem.uri)) {
						// Start a stream info task
						final AudioItem trackBeingSearched = pendingItem;
						StreamInfoTask.MetadataCallback c = new StreamInfoTask.MetadataCallback() {
							@Override
							public void onMetadata(TrackInfo2 info) {
								showTrackInfo(trackBeingSearched, info);
							}

							@Override
							public void onError(String html, int errorType) {
								// Only error types -3 and -1 are stored for isNewBadHtml; other
								// errors leave the stored value unchanged.
								if (errorType == -3 || errorType == -1) {
									lastBadHtml = html;
								}
							}
						};

						StreamInfoTask t = new StreamInfoTask(c);
						pendingTask = t;
						t.execute(pendingItem.uri);
					} else {
						showTrackInfo(pendingItem, TrackInfo2.empty());
					}
				} else {
					// Start the task that will search for track info, asynchronously
					final AudioItem trackBeingSearched = pendingItem;
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// Shared by the asset and remote tasks: it closes the progress dialog,
							// copies artist, album and year (empty when info is null), takes title
							// and description from the item, and opens the info dialog.
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							pendingItem = null;

							trackInfoTitle = trackBeingSearched.title;

							if (info != null) {
								trackInfoArtist = info.artist;
								trackInfoAlbum = info.album;
								trackInfoYear = info.year;
							} else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}

							trackInfoShoutcast = "";
							trackInfoDescription = trackBeingSearched.description;
							trackInfoScrollY = 0;

							showingTrackInfo = true;
							pendingTask = null;

							showDialog(DIALOG_TRACK_INFO);
						}
					};

					if (pendingItem.isAsset()) {
						AssetInfoTask t = new AssetInfoTask(callback);
						pendingTask = t;

						try {
							String uri = pendingItem.uri;
							if (playlist != null) {
								String directory = playlist.folder;
								// The playlist folder is prefixed to asset paths; for example,
								// folder "sounds" and item "a.mp3" open "sounds/a.mp3".
								if (directory != null && !"".equals(directory)) {
									uri = directory + "/" + uri;
								}
							}

							AssetFileDescriptor afd = getAssets().openFd(uri);
							t.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();

							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										pendingItem = null;

										pendingTask = null;

										trackInfoTitle = trackBeingSearched.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = trackBeingSearched.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;

										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						RemoteInfoTask t = new RemoteInfoTask(callback);
						pendingTask = t;
						t.execute(pendingItem.uri);
					}
				}
			} else {
				// With no item to look up, the progress dialog is closed on a later pass of the
				// message loop and a toast is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio266206.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem submenuItem = subMenu.findItem(id);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case SETTINGS_PERMISSION_REQUEST_RINGTONE:
				// If the permission request is canceled, the results array is empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SETTINGS_PERMISSION_REQUEST_NOTIFICATION:
				// If the permission request is canceled, the results array is empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SETTINGS_PERMISSION_REQUEST_ALARM:
				// If the permission request is canceled, the results array is empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingRequestType = -1;
		this.pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (this.playlistExpandable) {
			AdManager.reset();

			PlaylistStatus status = Audio266206_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DEFAULT_LIFETIME_IN_MILLISECS);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;

			Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);

			// Bind to the service
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.evretec.ringtones.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.Audio266206.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.evretec.ringtones.Audio266206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.evretec.ringtones.Audio266206.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.evretec.ringtones.Audio266206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.evretec.ringtones.Audio266206.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (this.playlistExpandable) {
			if (!Audio266206_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		progressBar = null;

		stopRefreshAnimation();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int ignore) {
		if (color != 0xFFFFFFFF) {
			toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {
		if (player != null) {
			if (!retainingInstance && player.isPlaying()) {
				startService(new Intent(player.getStopAction(), null, this, player.getClass()));
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Below Android 6.0 (API 23) the permission is granted at install time, so this is always true
	 * there; from 6.0 on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean granted = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				granted = false;
			}
		}

		return granted;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Second stage of setting a sound: records what is pending, then checks
	 * WRITE_EXTERNAL_STORAGE. If a rationale is due, a dialog comes first; if not granted, the
	 * permission is requested with the sound type as request code and onRequestPermissionsResult
	 * finishes the job. If already granted, the sound is set right away.
	 */
	private void setSoundWithPermission(int requestType, int itemIndex) {
		this.pendingRequestType = requestType;
		this.pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio266206.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
										break;
									default:
										pendingRequestType = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingItemIndex = -1;
							}
						});
				return;
			}

			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
			return;
		}

		switch (requestType) {
			case SETTINGS_PERMISSION_REQUEST_RINGTONE:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case SETTINGS_PERMISSION_REQUEST_NOTIFICATION:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SETTINGS_PERMISSION_REQUEST_ALARM:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		this.pendingRequestType = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * First stage when WRITE_SETTINGS is missing: after the user agrees, opens the system screen
	 * for this package, and onActivityResult resumes with code 50. Declining or cancelling clears
	 * the pending request.
	 */
	private void requestWriteSettingsThenSet(int requestType, int itemIndex) {
		this.pendingRequestType = requestType;
		this.pendingItemIndex = itemIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.evretec.ringtones"));
								startActivityForResult(intent, SETTINGS_REQUEST_WRITE_SETTINGS);
								break;
							default:
								pendingRequestType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * The stored preference wins; loadShuffleMode supplies a default, so the playlist, player and
	 * SEQUENTIAL fallbacks apply only if no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (player != null) {
				shuffleMode = player.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = this.loadRepeatMode();

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (player != null) {
				repeatMode = player.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException if the stored string is not the name of a
	 * constant.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPref = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			// Default to off
			repeatMode = Playlist.RepeatMode.valueOf(sharedPref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sharedPref = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPref.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return shuffleMode;
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, adding the URI for remote
	 * items. For example, title "Bell" with only album "Tones" gives "Bell (Tones)". Without a
	 * title only the URI is used. The result is always formatted into the listening_to string.
	 */
	private String describeTrack(AudioItem track) {
		String s = "";

		if (track != null) {
			s = track.title;
			if (s == null || s.length() == 0) {
				s = track.uri;
				if (s != null && s.length() > 0) {
					s = track.uri;
				} else {
					s = "";
				}
			} else {
				String trackArtist = track.artist;
				String trackAlbum = track.album;
				String trackYear = track.year;

				boolean useArtist = trackArtist != null && trackArtist.length() > 0;
				boolean useAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean useYear = trackYear != null && trackYear.length() > 0;

				if (useArtist || useAlbum || useYear) {
					s += " (";

					if (useArtist) {
						s += trackArtist;
						if (useAlbum) {
							s += ", " + trackAlbum;
						}

						if (useYear) {
							s += ", " + trackYear;
						}
					} else if (useAlbum) {
						s += trackAlbum;
						if (useYear) {
							s += ", " + trackYear;
						}
					} else if (useYear) {
						s += trackYear;
					}

					s += ")";
				}

				if (track.isRemote()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += track.uri;
				}
			}
		}

		return getString(R.string.listening_to, s);
	}

	/**
	 * Validates before handing off: external storage must be mounted, the index valid, the track
	 * not a live stream, and a ringtone needs a phone radio. SetRingtoneService then gets the
	 * item, playlist folder and type, and reports back through the SetRingtoneReceiver broadcasts.
	 */
	private void setAsRingtone(int index, int type) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem track = null;

				if (playlist.isValidIndex(index)) {
					track = playlist.getItem(index);
				}

				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, describeRingtoneType(type)), Toast.LENGTH_LONG).show();
					} else {
						boolean isCellPhone = hasPhoneService();

						if (!isCellPhone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// Start the service that will save the track
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", track);
							intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, describeRingtoneType(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Any type other than the three RingtoneManager constants throws, so callers must pass one of
	 * those.
	 */
	private String describeRingtoneType(int type) {
		int id;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	/**
	 * Hands the manager a playlist carrying only name, source, modes and owner, through the static
	 * setLoadedPlaylist. The track resource arrays go in the intent for the manager to read. The
	 * result arrives as PLAYLIST_EXPANDED, and SAVE_AFTER_EXPANDING asks the manager to write the
	 * file too.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.evretec.ringtones.Audio266206.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio266206_PlaylistManager.class);

		Activity activity = this;

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
		expander.name =		"Audio266206/playlist_6";
		expander.source = 	Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = 			this.getShuffleMode();
		expander.repeatMode =			this.getRepeatMode();
		expander.ownerClassName =			this.getClass().getName();

		Playlist list = expander.build();

		Audio266206_PlaylistManager.setLoadedPlaylist(list);

		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID",		R.array.Audio266206_track_files);

		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID",				R.array.Audio266206_track_titles);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",			R.array.Audio266206_track_descriptions);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",				R.array.Audio266206_track_types);

		// The filename to load and/or save for caching purposes
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", SERIALIZATION_FILENAME);

		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Without the menu item the request is only remembered in refreshAnimating;
	 * onCreateOptionsMenu replays it.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			this.refreshAnimating = false;
		} else {
			this.refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		this.refreshAnimating = false;
	}

	/**
	 * The playlist travels to the manager through the static field rather than as an intent extra.
	 */
	private void savePlaylist() {
		//  Save the current playlist to a file
		Intent intent = new Intent("com.evretec.ringtones.Audio266206.PlaylistManager.action.SAVE", null,
				this, Audio266206_PlaylistManager.class);

		// The filename to load and/or save for caching purposes
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", SERIALIZATION_FILENAME);
		Audio266206_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Reads from the activity's own private preferences, defaulting to the top row.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * The first fully visible row is saved; -1, which comes back when no row is fully visible, is
	 * stored as 0.
	 */
	private void saveListPosition() {
		int index = -1;

		if (layoutManager != null) {
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the player holds the same playlist, whether or not audio is currently playing.
	 */
	private boolean isPlaylistPlaying() {
		return (player != null) && (playlist != null) && playlist.isSamePlaylist(player.getPlaylist());
	}

	/**
	 * Moves the local cursor, then confirms through the adapter that the row exists before handing
	 * the playlist to the player and sending the play intent. If the player has not connected yet,
	 * nothing plays; onServiceConnected handles auto-play instead.
	 */
	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = null;

		if (adapter != null) {
			track = (AudioItem) adapter.getItem(trackIndex);
		}

		if (track != null && player != null) {
			player.setPlaylist(playlist);
			player.playerType = 1;
			player.setAutoPlay(false);

			Intent intent = new Intent(player.getPlayAction(), null, this, player.getClass());
			intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Forces setStatusText to look the title view up again.
			titleView = null;
			if (!serviceBound) {
				serviceStarted = true;

				// Bind to the service
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Applies the mode to the player and the playlist and persists it so getRepeatMode returns it
	 * later; commit writes synchronously. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (player != null) {
			player.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * Same sequence as setRepeatMode, for the shuffle preference.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (player != null) {
			player.setShuffleMode(shuffleMode);
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * PHONE_TYPE_NONE, as on a device without a phone radio, means false; a missing telephony
	 * manager is treated as a phone.
	 */
	private boolean hasPhoneService() {
		boolean isPhone = false;
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				isPhone = false;
			} else {
				isPhone = true;
			}
		} else {
			// No telephony manager, so assume it's a phone
			isPhone = true;
		}

		return isPhone;
	}

	/**
	 * Asks the manager to load the serialized file, passing the age limit along; the answer is
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
	 */
	private void loadPlaylist(long maxLifetime) {
		Intent intent = new Intent("com.evretec.ringtones.Audio266206.PlaylistManager.action.LOAD", null,
				this, Audio266206_PlaylistManager.class);

		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", SERIALIZATION_FILENAME);

		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLifetime);
		startService(intent);
	}

	/**
	 * Kept in statusText so the text survives recreation even while no title view exists.
	 */
	private void setStatusText(String text) {
		statusText = text;

		if (this.titleView == null) {
			titleView = findViewById(R.id.track_title);
		}

		TextView view = titleView;

		if (view != null) {
			view.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Pending state is cleared at once, and the dialog work is posted to the UI thread. With
	 * metadata, the title becomes the item title, two line separators and the song title, and the
	 * stream block lists status, listeners, peak, maximum and bitrate, one per line. Without
	 * metadata only title and description are shown.
	 */
	private void showTrackInfo(final AudioItem trackBeingSearched, final TrackInfo2 info) {
		// Drop the finished task and show the item details dialog

		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String separator = System.getProperty("line.separator");

					// Compared by reference with the instance returned by TrackInfo2.empty().
					if (info != null && info != TrackInfo2.empty()) {
						trackInfoTitle = info.getSongTitle();
						if (trackInfoTitle.length() > 0) {
							trackInfoTitle = trackBeingSearched.title + separator + separator + info.getSongTitle();
						} else {
							trackInfoTitle = trackBeingSearched.title;
						}

						trackInfoShoutcast = getString((info.status != 0) ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) + separator;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + separator;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + separator;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = trackBeingSearched.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackBeingSearched.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(trackBeingSearched.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null string that differs from the one stored by the last failed stream
	 * lookup.
	 */
	private boolean isNewBadHtml(String htmlString) {
		return htmlString != null && (!htmlString.equals(lastBadHtml));
	}

	// Hands the new playlist to the player, keeping the player's current track selected
	private void updatePlayerPlaylist(Playlist newPlaylist) {
		if (player != null && newPlaylist != null) {
			Playlist playerList = player.getPlaylist();

			if (playerList != null) {
				Playlist.prepare();
				if (!playerList.matches((Object) playlist)) {
					if (!playerList.isSamePlaylist(newPlaylist)) {
						return;
					}

					int playerIndex = playerList.getCurrentIndex();
					if (playerIndex == -1 || (!AudioItem.areSame(newPlaylist.getItem(playerIndex), player.getCurrentItem()))) {
						AudioItem oldItem = player.getCurrentItem();
						playerIndex = -1;
						if (oldItem != null) {
							// Look the track up in the new list
							playerIndex = newPlaylist.indexOf(oldItem);
							if (playerIndex == -1) {
								// Try to find the track by URI
								playerIndex = newPlaylist.indexOfUri(oldItem.uri);
							}
						}
					}

					if (newPlaylist.isValidIndex(playerIndex)) {
						newPlaylist.setCurrentIndex(playerIndex);
					}
				}

				// The player's playback state is copied so the new list reports the same state.
				newPlaylist.playbackState = player.getPlaybackState();
			}

			player.setPlaylist(newPlaylist);
			player.playerType = 1;
		}
	}

	/**
	 * Its onReceive ignores every intent.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores everything while the player holds another playlist. State changes redraw the list,
	 * position changes move the bar and time text when the bar exists, errors become the status
	 * text, and the now-playing and track-changed actions are accepted without action.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlaylistPlaying()) {
				if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.evretec.ringtones.extra.STATE");
					int playerType = intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
					if (progressBar != null) {
						int seekPosition = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
						progressBar.setProgress(seekPosition);

						String text = TimeFormatter.format(seekPosition);

						if (currentTimeView == null) {
							currentTimeView = findViewById(R.id.time_current);
						}

						if (currentTimeView != null) {
							currentTimeView.setText(text);
						}
					}
				} else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
					if (message != null) {
						setStatusText(message);
					}
				}
			}
		}
	}

	/**
	 * Both actions have empty branches, so a finished or failed assignment shows nothing here.
	 */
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
	 * Loaded and expanded results replace the playlist, reapply the stored repeat and shuffle
	 * modes, re-sync the player and rebuild the list. adjustPlayer is computed before the
	 * replacement, so it compares the player with the old list. Only a load is saved again, since
	 * expandPlaylist already asked the manager to save. A failed load triggers an expansion, and
	 * an expansion result or expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evretec.ringtones.Audio266206.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean adjustPlayer = (player != null) && (player.getPlaylist() == null || player.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio266206_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updatePlayerPlaylist(playlist);

					// Refresh the list and save the playlist
					refreshList();
					savePlaylist();

					if (adjustPlayer) {
						player.setPlaylist(playlist);
						player.playerType = 1;
					}
				}
			} else if ("com.evretec.ringtones.Audio266206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.evretec.ringtones.Audio266206.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean adjustPlayer = player != null && (player.getPlaylist() == null || player.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio266206_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updatePlayerPlaylist(playlist);

					// Refresh the list
					refreshList();

					if (adjustPlayer) {
						player.setPlaylist(playlist);
						player.playerType = 1;
					}
				}

				stopRefreshAnimation();
			} else if ("com.evretec.ringtones.Audio266206.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.evretec.ringtones.Audio266206.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
				if (status != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException if the status string
					// is not the name of a constant.
					PlaylistStatus type = PlaylistStatus.valueOf(status);

					switch (type) {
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
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
	 * the saved scroll position. A requested index plays only if the player is stopped, or paused
	 * on another playlist, and is cleared either way. Without an index the pending flag asks for
	 * track 0; if that flag is not set, the method returns early.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();

		if (adapter == null) {
			// Create and set the adapter
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266206);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = recyclerView.getAdapter();

			if (adapter != null) {
				((PlaylistAdapter) adapter).setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && player != null) {
			if (autoPlayIndex >= 0) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(player.getPlaylist());
				if (player.isStopped() || (player.isPaused() && !isPlaylistPlaying)) {
					playTrack(autoPlayIndex);
				}

				autoPlayIndex = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}

				boolean isPlaylistPlaying = playlist.isSamePlaylist(player.getPlaylist());
				if (player.isStopped() || (player.isPaused() && !isPlaylistPlaying)) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}
}
