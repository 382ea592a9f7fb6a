/*
 * A list screen that plays a fixed set of sound tracks and lets the user set any of them as
 * ringtone, notification or alarm sound. The track list comes either straight from string array
 * resources or from a playlist manager service, which loads it from a JSON file or expands it from
 * those arrays and reports back through local broadcasts. Playback runs in a bound audio service:
 * the activity hands it the playlist, sends it play, pause, stop, next and previous actions as
 * intents, and redraws rows when the service broadcasts a change. Setting a sound first needs the
 * write-settings grant and then the external storage grant, remembered in pendingRequestType and
 * pendingItemIndex across the system dialogs. Track details come from background tasks into a
 * progress dialog and then an info dialog whose contents survive rotation through the saved
 * bundle.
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
 * Receives row clicks and row context menu requests from PlaylistAdapter, and toolbar button
 * clicks through onClick; all of these act on the playlist field and, when bound, on audioService.
 */
public class Audio266213 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// GUI fields
	protected RecyclerView recyclerView;
	/**
	 * Used to scroll back to the saved first visible row and to read that row before saving it to
	 * activity preferences.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * The playlist shown in the list; replaced by the manager's playlist on load or expand
	 * broadcasts, and by the service's own object when onServiceConnected finds both are the same
	 * playlist.
	 */
	private Playlist playlist;

	// Audio service
	private boolean serviceBound;
	/**
	 * Set true and false only by cacheConnection's callbacks.
	 */
	private boolean cacheBound;
	private AudioService audioService;
	/**
	 * Null until cacheConnection connects; while null, download and delete actions fall back to
	 * starting AudioCacheService with an intent carrying the item uri.
	 */
	private AudioCacheService cacheService;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoader playlistLoader;
	/**
	 * Cancelled and cleared in onStop so a background sync does not outlive the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * True when the track arrays must be expanded by the playlist manager; decides whether
	 * onCreate loads through the manager or builds the list directly, and whether onStop and
	 * onRestart talk to the manager at all.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, updateList and onServiceConnected start track 0 once the service and list are
	 * ready, then clear it; autoPlayTrack takes precedence over it.
	 */
	private boolean autoPlayPending;

	// Track info state
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's scroll view, captured on save and reapplied after
	 * layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched; non-null means a fetch is in progress, and it is
	 * stored as a parcelable so onCreate can tell a fetch was interrupted.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the text passed to the stream task's error callback for results -3 or -1; isNewBadHtml
	 * compares an item's uri against it and an equal value skips the network request. Volatile so
	 * a write from the callback is seen by later reads.
	 */
	volatile String lastBadHtml;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private static boolean isFirstLaunch = true;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static checker whether the parent screen named "material" can be
		// navigated to from here.
		return parentNavigator.isReachable(this, "material");
	}

	private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent screens, read from the resource array
		// activity_000_classes.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Records a refresh-animation request made before the menu item existed; onCreateOptionsMenu
	 * replays it once refreshMenuItem is set. Saved in the bundle under
	 * START_PROGRESS_WHEN_ACTION_READY.
	 */
	private boolean refreshStarted;
	/**
	 * Null until onCreateOptionsMenu runs, and left null when the refresh item is removed, so both
	 * animation methods check it first.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Keeps the refresh item in the options menu; set when the playlist is expandable.
	 */
	private boolean needsRefresh;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int titleColor) {
		// A swatch of -1 means none was produced, so the current toolbarSwatch is kept.
		if (swatch != -1) {
			toolbarSwatch = swatch;
		}
	}

	// Activity save/restore data
	private static final String LAST_BAD_7HTML = "LastBad7Html";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; a key changed on one
	 * side only makes that value come back as null, false or 0.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String NEEDS_REFRESH_ACTION = "NeedRefreshAction";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * -1 means the theme color has not been read yet; onCreate fills it from ThemeHelper before it
	 * is used for the app name in share text.
	 */
	int accentColor = -1;

	/**
	 * Lower-cases the activity type and appends a suffix, giving "soundboard_event".
	 */
	private static String getAnalyticsEvent() {
		return "Soundboard".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio266213_activity_title);
	}

	/**
	 * Both stay -1 when no sound-setting request is outstanding; while a permission dialog or the
	 * system settings screen is open they hold the request code (1, 2 or 3) and the list position
	 * to resume with.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;

	/**
	 * Second step of setting a sound, after the write-settings grant: with the storage grant
	 * already held it calls setTrackAs at once; otherwise it asks for the grant and
	 * onRequestPermissionsResult resumes with pendingItemIndex. The type is passed as the
	 * permission request code, so the result handler knows which sound type was wanted.
	 */
	private void setSoundWithPermission(int typeToSet, int contextIndex) {
		pendingRequestType = typeToSet;
		pendingItemIndex = contextIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the request is asked for only
			// after the user confirms the explanation dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showMessageDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the pendingRequestType field rather than the parameter
									// because this runs later, from the dialog's button; both hold
									// the same code unless another request replaced it meanwhile.
									ActivityCompat
											.requestPermissions(
													Audio266213.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingRequestType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Clearing the pending values stops a later onActivityResult
									// from resuming a request the user declined.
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
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								typeToSet);
			}
		} else {
			// Request codes 1, 2, 3 map to ringtone types 1, 2, 4
			switch (typeToSet) {
			case 1:
				setTrackAs(contextIndex, 1);
				break;
			case 2:
				setTrackAs(contextIndex, 2);
				break;
			case 3:
				setTrackAs(contextIndex, 4);
				break;
			default:
				break;
			}
			// Cleared after a direct set so no stale request is resumed later.
			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, accepting a saved copy up to
	 * maxAgeMillis old; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver. onCreate passes one day, or 0 when track info state was
	 * restored.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.evretec.ringtones.Audio266213.PlaylistManager.action.LOAD",
				null, this, Audio266213_PlaylistManager.class);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",
				"Audio266213_playlist.json");
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Dispatches the transport and mode buttons by view id; unknown ids and a null view do
	 * nothing. Play, pause and stop need the service bound and are otherwise ignored silently.
	 */
	@Override
	public void onClick(View v) {
		// Audio service ui controls
		if (v != null) {
			int viewId = v.getId();
			// Hands the current playlist to the service before sending play, so the service plays
			// the list shown here starting at its current index, or at 0 when there is no
			// playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService
									.getClass());
					intent.putExtra(
							"com.evretec.ringtones.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex()
									: 0);
					intent.putExtra(
							"com.evretec.ringtones.extra.PLAYER_TYPE",
							1);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService
									.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService
									.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// If the service is already playing this playlist it moves tracks itself;
				// otherwise only the local current index moves and the list is redrawn to show the
				// new selection. A duration of 1 is Toast.LENGTH_LONG.
				if (isPlayingPlaylist()) {
					startService(new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService
									.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist, 1).show();
				}
			} else if (viewId == R.id.next) {
				// Same split as previous: the service advances when it owns this playlist, else
				// the local index advances with a MANUAL reason.
				if (isPlayingPlaylist()) {
					startService(new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService
									.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist, 1).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between the two modes: SEQUENTIAL turns into SHUFFLE and any other mode
				// turns into SEQUENTIAL, with a toast naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(newMode, message);
				} else {
					Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(newMode, message);
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step shown in a
				// toast.
				switch (mode) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Found lazily with findViewById and cached; the progress runnable and position broadcasts
	 * write the current time into it.
	 */
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private String statusText;
	private int toolbarSwatch;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause, so onUserLeaveHint
	 * and onDestroy skip stopping playback during a configuration change.
	 */
	private boolean retainingInstance;

	/**
	 * Keeps the text in statusText so it can be saved and restored, then writes it to the title
	 * view, looking the view up again after onStop or playTrack cleared the cached reference.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		// Create context menu to set item as ringtone, notification or alarm sound
		// (or share)
		AudioItem item = null;
		if (playlist != null && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneOption && isPhone()) {
				contextMenu.add(1, position,
						0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				contextMenu.add(2,
						position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				contextMenu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				contextMenu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		AudioItem item = null;
		int groupId = menuItem.getGroupId();
		switch (groupId) {
		case 1:
			if (showRingtoneOption) {
				// Without the write-settings grant the user is sent to the system screen first;
				// onActivityResult then continues with setSoundWithPermission using the stored
				// pending values.
				if (canWriteSettings()) {
					setSoundWithPermission(1, position);
				} else {
					requestWriteSettings(1, position);
				}
			}
			break;
		case 2:
			if (showNotificationOption) {
				if (canWriteSettings()) {
					setSoundWithPermission(2, position);
				} else {
					requestWriteSettings(2, position);
				}
			}
			break;
		case 3:
			if (showAlarmOption) {
				if (canWriteSettings()) {
					setSoundWithPermission(3, position);
				} else {
					requestWriteSettings(3, position);
				}
			}
			break;
		case 4:
			if (showShareOption) {
				String textToShare = null;
				Intent shareIntent = null;
				if (playlist != null) {
					item = playlist.getItem(position);
					if (item != null) {
						String title = describeTrack(item);
						// An empty description falls back to a "listening to" line built from the
						// app name.
						if (title.length() == 0) {
							title = getString(R.string.listening_to,
									ThemeHelper.getAppName(this, accentColor));
						}
						textToShare = title;
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								1).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case 6: {
			// Show track info: create progress dialog and start task
			if (playlist != null) {
				item = playlist.getItem(position);
				if (item != null) {
					pendingItem = item;
					showDialog(3);
				}
			}
			break;
		}
		case 11: {
			// Download and play when done
			if (playlist != null) {
				item = playlist.getItem(position);
				if (item != null && item.isRemote() && !item.type.isLiveStream()) {
					// Distinct request codes from RequestCodes.next keep PendingIntent.getService
					// from returning one shared pending intent for the play and reload intents.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = item.title;
					Intent autoPlayIntent = new Intent(
							"com.evretec.ringtones.audio.action.PLAY", null,
							this, AudioService.class);
					autoPlayIntent.putExtra(
							"com.evretec.ringtones.extra.TRACK_INDEX",
							position);
					autoPlayIntent.putExtra(
							"com.evretec.ringtones.extra.PLAYER_TYPE",
							1);
					if (currentPlaylist != null) {
						autoPlayIntent
								.putExtra(
										"com.evretec.ringtones.extra.PLAYLIST_ID",
										currentPlaylist.id);
					}
					autoPlayIntent
							.putExtra(
									"com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
									Audio266213_PlaylistManager
											.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						autoPlayIntent.putExtra(
								"com.evretec.ringtones.extra.TITLE", title);
					}
					Intent playlistLoadIntent = Audio266213_PlaylistManager
							.createLoadIntent(
									this,
									"Audio266213_playlist.json");
					autoPlayIntent.putExtra(
							"com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this,
									RequestCodes.next(),
									playlistLoadIntent, 0));
					PendingIntent autoPlayPendingIntent = PendingIntent
							.getService(this, requestCode,
									autoPlayIntent, 0);
					if (autoPlayPendingIntent != null) {
						// A bound cache service takes the download directly; otherwise the service
						// is started with a DOWNLOAD intent carrying the same uri, autoplay flag
						// and pending play intent.
						if (cacheService != null) {
							cacheService.download(item.uri, false, true,
									autoPlayPendingIntent);
						} else {
							// Start audio cache service and request download
							Intent downloadIntent = new Intent(
									"com.evretec.ringtones.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.evretec.ringtones.extra.FROM_URI",
									item.uri);
							downloadIntent.putExtra(
									"com.evretec.ringtones.extra.AUTOPLAY", true);
							downloadIntent.putExtra(
									"com.evretec.ringtones.extra.AUTOPLAY_INTENT",
									autoPlayPendingIntent);
							startService(downloadIntent);
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								1).show();
					}
				}
			}
			break;
		}
		case 12: {
			// Download without playing
			if (playlist != null) {
				item = playlist.getItem(position);
				if (item != null && item.isRemote() && !item.type.isLiveStream()) {
					if (cacheService == null) {
						Intent downloadIntent = new Intent(
								"com.evretec.ringtones.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra(
								"com.evretec.ringtones.extra.FROM_URI",
								item.uri);
						downloadIntent.putExtra(
								"com.evretec.ringtones.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						cacheService.downloadFile(item.uri);
					}
				}
			}
			break;
		}
		case 13: {
			// Cancel download
			if (playlist != null && cacheService != null) {
				item = playlist.getItem(position);
				if (item != null) {
					cacheService.cancelDownload(item.uri);
				}
			}
			break;
		}
		case 14:
		case 15:
			// Both entries play the row through the same path as a row click.
			playTrack(position);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			break;
		case 16: {
			// Pause
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.playerType = 1;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
			}
			break;
		}
		case 17: {
			// Stop
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.playerType = 1;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			break;
		}
		case 18: {
			// Resets the row: if it is the service's current track the player is reset too. Either
			// way its cached size is set to 0 when the cache service is bound, and the list is
			// redrawn only when something changed.
			if (audioService != null && playlist != null) {
				boolean update = false;
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = 1;
					audioService.setAutoStart(false);
					audioService.reset();
					if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(position), 0);
					}
					update = true;
				} else if (cacheService != null) {
					cacheService.setItemSize(playlist.getUri(position), 0);
					update = true;
				}
				if (update) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		case 19: {
			// Delete file from cache
			if (playlist != null) {
				item = playlist.getItem(position);
				if (item != null) {
					if (cacheService == null) {
						Intent deleteIntent = new Intent(
								"com.evretec.ringtones.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						deleteIntent.putExtra(
								"com.evretec.ringtones.extra.FROM_URI",
								item.uri);
						startService(deleteIntent);
					} else {
						cacheService.deleteCachedFile(item.uri);
					}
				}
			}
			break;
		}
		default:
			return super.onContextItemSelected(menuItem);
		}
		// Every handled group reports true, even when a guard above skipped the action.
		return true;
	}

	/** Broadcast receiver for playlist manager */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED adopts the manager's playlist and saves it; NOT_LOADED falls back to
			// expanding from the resource arrays; EXPANDED adopts without saving and stops the
			// refresh animation; ERROR stops the animation only for ERROR_EXPANDING; SAVED changes
			// nothing.
			String action = intent.getAction();
			if ("com.evretec.ringtones.Audio266213.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Worked out before playlist is replaced, since it compares the service's list
				// with the old one: the service receives the new list if it has none or was on
				// this one.
				boolean reloadPlaylistRequired = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSameAs(playlist));
				// Modes are read before the swap and copied onto the new playlist so the user's
				// shuffle and repeat choices carry over.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist updatedPlaylist = Audio266213_PlaylistManager
						.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					updateList();
					savePlaylist();
					if (reloadPlaylistRequired) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.evretec.ringtones.Audio266213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.evretec.ringtones.Audio266213.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean reloadPlaylistRequired = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist updatedPlaylist = Audio266213_PlaylistManager
						.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					updateList();
					if (reloadPlaylistRequired) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.evretec.ringtones.Audio266213.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.evretec.ringtones.Audio266213.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				String statusValue = intent
						.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// Enum valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus lastStatus = PlaylistStatus
							.valueOf(statusValue);
					switch (lastStatus) {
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
	 * Hands a newly loaded playlist to the audio service, keeping the track
	 * that the service is currently on.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		// With no playlist on the service the new one is handed over as is. Otherwise, when the
		// service's list does not match this activity's list, the new list is handed over only if
		// it is the same playlist, and its current index is moved to the track the service is
		// playing. Example: the service is on index 3 playing B, and B sits at index 5 in the new
		// list; index 5 is set. If B cannot be found by item or by uri, the index is left as it
		// was.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					if (-1 == currentTrackIndex
							|| !AudioItem.areSame(
									newPlaylist.getItem(currentTrackIndex),
									audioService.getCurrentItem())) {
						AudioItem currentlyPlayingTrack = audioService
								.getCurrentItem();
						if (currentlyPlayingTrack != null) {
							currentTrackIndex = newPlaylist
									.indexOf(currentlyPlayingTrack);
							if (-1 == currentTrackIndex) {
								currentTrackIndex = newPlaylist
										.indexOf(currentlyPlayingTrack.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// Copying the service's playback state lets the new list show the same playing or
				// paused state on its rows.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps its playlist, then scrolls to the
	 * saved row. With a playlist and a bound service it handles a pending auto-play: playback
	 * starts only if the service is stopped, or paused on another playlist, so it never interrupts
	 * playback of this list.
	 */
	private void updateList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist,
					R.layout.audio_list_row_audio266213));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Reset list position
		restoreListPosition();

		if (playlist != null && audioService != null) {
			// Auto-play track could be set to start play action
			boolean isPlayingPlaylist;
			// A negative autoPlayTrack means no track was requested by the launch intent; only
			// autoPlayPending can then start track 0.
			if (autoPlayTrack < 0) {
				if (!autoPlayPending) {
					return;
				}
				isPlayingPlaylist = playlist.isSameAs(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingPlaylist)) {
					playTrack(0);
				}
			} else {
				isPlayingPlaylist = playlist.isSameAs(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingPlaylist)) {
					playTrack(autoPlayTrack);
				}
				// Cleared after one use so a later list update does not start the track again.
				autoPlayTrack = -1;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Order is saved preference, then playlist, then service, then SEQUENTIAL. Because
	 * loadShuffleMode gives a default for a missing key, the later fallbacks apply only when no
	 * preferences object is returned.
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

	/**
	 * Same order as getShuffleMode, ending at OFF; the fallbacks likewise apply only when
	 * loadRepeatMode gets no preferences object.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * A missing key yields OFF; a stored name that is not a RepeatMode constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getSharedPreferences(
				"com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		Playlist.RepeatMode loadedRepeatMode = null;
		if (prefs != null) {
			String loadedRepeatModeName = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			loadedRepeatMode = Playlist.RepeatMode
					.valueOf(loadedRepeatModeName);
		}
		return loadedRepeatMode;
	}

	/**
	 * A missing key yields SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		// Uses the same named preferences file that setShuffleMode writes, shared with the repeat
		// mode keys.
		SharedPreferences prefs = getSharedPreferences(
				"com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		Playlist.ShuffleMode loadedShuffleMode = null;
		if (prefs != null) {
			String loadedShuffleModeName = prefs.getString("SHUFFLE_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			loadedShuffleMode = Playlist.ShuffleMode
					.valueOf(loadedShuffleModeName);
		}
		return loadedShuffleMode;
	}

	/**
	 * Reads from this activity's private preferences, defaulting to row 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first completely visible row; -1 (no row fully visible) is stored as 0. commit
	 * writes synchronously, so the value is on disk before the activity goes on pausing.
	 */
	private void saveListPosition() {
		int firstVisibleItemIndex = 0;
		if (layoutManager != null) {
			firstVisibleItemIndex = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemIndex == -1) {
				firstVisibleItemIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItemIndex);
					editor.commit();
				}
			}
		}
	}

	/**
	 * On connect, takes the service from the binder. A non-empty service playlist that is the same
	 * playlist replaces the local object so the list shows the service's index and state; an empty
	 * or missing one receives the local playlist. A requested autoPlayTrack then plays and wins
	 * over autoPlayPending.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef
					.get();
			serviceBound = true;

			// Restore playlist state
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService
						.getPlaylist();
				if (servicePlaylist != null
						&& servicePlaylist.size() != 0) {
					// Adopt the service's playlist when it is the same one
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 1;
						// Auto-start is turned off on the service so that connecting alone does
						// not begin playback.
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Use current playlist loaded from file
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoStart(false);
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag changes; audioService keeps its last reference until onDestroy clears
			// it.
			serviceBound = false;
		}
	};

	/**
	 * On connect, takes the cache service from the binder, selects the shared cache file and then
	 * merges this screen's own cache file into it; the calls run in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef
					.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio266213_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Each tick flips the current time view between visible and invisible, giving a blinking time
	 * display.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						currentTimeView
								.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
						timeVisible = !timeVisible;
					}
				}
			});

	private boolean timeVisible = false;

	/**
	 * Shows the service's position on the seek bar and time view, and reposts itself every 1000 ms
	 * while the service is playing, so it stops once playback ends or the seek bar is cleared in
	 * onStop.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (-1 != position) {
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter
								.format(position));
					}
				} else {
					// Reset progress
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private int lastSeekPosition = -0x20000001;
	private int lastDurationMs = -0x20000001;

	/**
	 * Created on the thread that constructs the activity, the main thread, so runnables posted
	 * from task callbacks touch views there.
	 */
	private final Handler handler = new Handler();

	/** Broadcast receiver for audio service */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this screen's playlist, so
			// another list's playback does not redraw these rows.
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.evretec.ringtones.extra.STATE");
				int playerType = intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE",
						0);

				// A state change can alter any row's play or pause indicator, so the whole list is
				// redrawn.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
				// Position broadcasts keep the seek bar and elapsed time in step; the seek bar is
				// null after onStop, which skips the update.
				if (seekBar != null) {
					int currentMs = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentMs);
					if (currentTimeView == null) {
						currentTimeView = findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter
								.format(currentMs));
					}
				}
			} else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
				// A service error message replaces the text in the title view and is kept in
				// statusText for saving.
				String errorMessage = intent
						.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view to show progress; when the menu has not been created
	 * yet, refreshStarted remembers the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshStarted = false;
		} else {
			refreshStarted = true;
		}

	}

	/**
	 * Always clears refreshStarted, so a stop before the menu exists also cancels a queued start.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshStarted = false;
	}

	/**
	 * The intent carries only the file name; the playlist itself goes to the manager through its
	 * static setCurrentPlaylist before the service is started. Completion arrives as a
	 * PLAYLIST_SAVED broadcast, which this screen does not act on.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.evretec.ringtones.Audio266213.PlaylistManager.action.SAVE",
				null, this, Audio266213_PlaylistManager.class);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",
				"Audio266213_playlist.json");
		Audio266213_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Registers a playlist builder with the path, source, current modes and this class name as the
	 * manager's current playlist, then asks the manager to fill it from the four resource arrays
	 * and save the result to the JSON file. The result arrives as PLAYLIST_EXPANDED or ERROR, and
	 * the refresh animation runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.evretec.ringtones.Audio266213.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio266213_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
				this);
		builder.path = "Audio266213/playlist_13";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio266213_PlaylistManager
				.setCurrentPlaylist(builder.build());
		intent.putExtra(
				"com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio266213_track_files);
		intent.putExtra(
				"com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio266213_track_titles);
		intent.putExtra(
				"com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio266213_track_descriptions);
		intent.putExtra(
				"com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio266213_track_types);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME",
				"Audio266213_playlist.json");
		intent.putExtra(
				"com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Sets the current index before looking up the row, so the list shows the new selection even
	 * if playback cannot start. It needs recyclerView to exist, and does nothing more without an
	 * adapter item or a bound service.
	 */
	private void playTrack(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoStart(false);
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService
							.getClass());
			intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
			startService(intent);
			// Cleared so the next setStatusText looks the title view up again.
			trackTitleView = null;
			// The play intent doubles as the bind intent when the service is not yet bound.
			if (!serviceBound) {
				serviceBindRequested = true; // serviceBindRequested is set
												// to false when unbound in
												// onStop()
				bindService(intent, playlistConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Prevents onStart and playTrack from binding twice before the connection callback has set
	 * serviceBound.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * Each option flag gates both its context menu entry and the handling of that entry.
	 */
	private boolean showRingtoneOption = true;

	private boolean showNotificationOption = true;

	private boolean showAlarmOption = true;

	private boolean showShareOption = false;

	/**
	 * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
	 */
	private boolean showShareAction = false;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Updates the service, the playlist and the shared preferences so getRepeatMode returns the
	 * new mode from every source. Menu items pass null and show no toast; the toast object is
	 * reused so quick taps replace its text rather than stacking toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String statusText) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		SharedPreferences prefs = getSharedPreferences(
				"com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (statusText != null && statusText.length() > 0) {
			if (statusText != null && statusText.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(statusText);
					toast.show();
				}
			}
		}
	}

	/**
	 * Same steps as setRepeatMode for the shuffle mode, writing SHUFFLE_MODE in the shared
	 * preferences.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String statusText) {
		if (audioService != null) {
			audioService.setShuffleMode(newMode);
		}
		if (playlist != null) {
			playlist.shuffleMode = newMode;
		}
		SharedPreferences prefs = getSharedPreferences(
				"com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("SHUFFLE_MODE", newMode.name());
				editor.commit();
			}
		}
		if (statusText != null && statusText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(statusText);
				toast.show();
			}
		}
	}

	/**
	 * Row to play once the service and list are ready; -1 means none. Read from the launch intent
	 * only on a fresh start, then reset to -1 after use.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Counts the device as a phone when there is no telephony manager or its phone type is
	 * anything but PHONE_TYPE_NONE.
	 */
	private boolean isPhone() {
		boolean isPhone = false;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			isPhone = true;
		}
		return isPhone;
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
	 * for the ringtone type a phone device; each failure shows its own toast. Then
	 * SetRingtoneService receives the item, the playlist folder and the type. typeToSet must be 1,
	 * 2 or 4, or getTypeLabel throws while building an error message.
	 */
	private void setTrackAs(final int contextItemIndex, int typeToSet) {
		if (isStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(contextItemIndex)) {
					item = playlist.getItem(contextItemIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getTypeLabel(typeToSet)),
								Toast.LENGTH_LONG).show();
						return;
					}

					if (!isPhone() && 1 == typeToSet) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
					serviceIntent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					serviceIntent.putExtra(
							"com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", typeToSet);
					startService(serviceIntent);

				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeLabel(typeToSet)), Toast.LENGTH_LONG).show();
		}
	}

	/** Broadcast receiver for audio cache service */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Maps the sound types 1, 2 and 4 to their labels; any other value throws, so a new type must
	 * be added here as well.
	 */
	private String getTypeLabel(final int typeToSet) {
		int labelResId = 0;
		switch (typeToSet) {
		case 1:
			labelResId = R.string.ringtone;
			break;
		case 2:
			labelResId = R.string.notification_sound;
			break;
		case 4:
			labelResId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + typeToSet);
		}
		return getString(labelResId);
	}

	/** Broadcast receiver for ringtone service */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.evretec.ringtones.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	@Override
	public void onItemClick(int index) {
		// Negative indices, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (index < 0) {
			return;
		}

		// Play sound
		playTrack(index);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to the screen, refreshes ads and, for an expandable playlist, re-expands if
		// the manager last expanded or reloads a saved copy up to one day old; other statuses
		// leave the list as is.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio266213_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {

		case 2: {
			// Show track information
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// Both closing paths clear showingTrackInfo so the dialog is not
							// reopened after the next rotation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();

			break;
		}
		case 3: {
			// Show progress dialog
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling the progress dialog cancels the running fetch and removes the
					// dialog so the next request builds a fresh one; with no task stored, nothing
					// is cleared.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}
		return dialog;
	}

	/**
	 * Before API 23 there is no runtime check for writing system settings, so it reports true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(this)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Stores the pending request and explains why the grant is needed; OK opens the system
	 * write-settings screen for this package with request code 50, which onActivityResult handles.
	 * Cancel or dismissal clears the pending values.
	 */
	private void requestWriteSettings(final int typeToSet, final int contextItemIndex) {
		pendingRequestType = typeToSet;
		pendingItemIndex = contextItemIndex;
		showMessageDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.evretec.ringtones"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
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
	 * Called from the stream task's callback; clears the task and pending item at once, then posts
	 * the dialog swap to the main thread. Live stream details become lines of online status,
	 * current and unique listeners, peak listeners, maximum listeners and bitrate, joined by the
	 * system line separator; artist, album and year stay empty.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 streamMetadata) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String data = "";
					// TrackInfo2.empty() is compared by reference, and with it or null only the
					// item title is used. A non-empty song title follows two line separators, so
					// "Station" and "Song" become "Station", a blank line, then "Song".
					if (streamMetadata == null || streamMetadata == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
					} else {
						String newLine = System.getProperty("line.separator");
						String title = streamMetadata.getSongTitle();
						if (title.length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + streamMetadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero server status reads as online.
						data = getString(streamMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						data += newLine + getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners);
						data += newLine + getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners);
						data += newLine + getString(R.string.metadata_max_listeners, streamMetadata.maxListeners);
						data += newLine + getString(R.string.metadata_bitrate, streamMetadata.bitrate);
					}
					trackInfoShoutcast = data;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The same click listener serves OK and Cancel, so callers tell the buttons apart by the which
	 * argument.
	 */
	private void showMessageDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingItemIndex != -1) {
						setSoundWithPermission(pendingRequestType, pendingItemIndex);
					}
				} else {
					pendingRequestType = -1;
					pendingItemIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * True for a non-null url that differs from the last recorded error text; a null url gives
	 * false.
	 */
	private boolean isNewBadHtml(String url) {
		if (url != null && !url.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {

		case 2: {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Scroll to saved position
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the description text has been laid
							// out.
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;

		}
		case 3: {
			// Live streams query the stream server unless their uri equals the last recorded error
			// text, in which case the dialog opens with empty metadata. Asset items read tags from
			// the packaged file; any other item uses the remote task. Without a pending item the
			// progress dialog is removed and an error toast shown.
			if (pendingItem != null) {
				final AudioItem infoItem = pendingItem;
				if (infoItem.type.isLiveStream()) {
					// Live stream: read Shoutcast metadata from the server
					if (isNewBadHtml(infoItem.uri)) {
						pendingItem = infoItem;
						StreamInfoTask.MetadataCallback metadataCallback = new StreamInfoTask.MetadataCallback() {
							@Override
							public void onMetadata(TrackInfo2 streamMetadata) {
								showTrackInfo(infoItem, streamMetadata);
							}

							@Override
							public void onError(String html, int result) {
								// Only these two result codes are recorded, so other failures can
								// be retried on the next request.
								if (result == -3 || result == -1) {
									lastBadHtml = html;
								}
							}
						};
						StreamInfoTask htmlTask = new StreamInfoTask(metadataCallback);
						trackInfoTask = htmlTask;
						htmlTask.execute(new String[] { infoItem.uri });
					} else {
						showTrackInfo(infoItem, TrackInfo2.empty());
					}
				} else {
					// Retrieve metadata for item
					pendingItem = infoItem;
					TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							// Replaces the progress dialog with the info dialog, filling artist,
							// album and year from the tags or blanks when none were read.
							removeDialog(3);
							pendingItem = null;
							trackInfoTitle = infoItem.title;
							if (trackInfo != null) {
								trackInfoArtist = trackInfo.artist;
								trackInfoAlbum = trackInfo.album;
								trackInfoYear = trackInfo.year;
							} else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = infoItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							trackInfoTask = null;
							showDialog(2);
						}
					};
					if (infoItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
						trackInfoTask = assetTask;
						try {
							String fileName = infoItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder, so a folder "clips"
							// and a uri "a.mp3" open "clips/a.mp3".
							if (folder != null && !"".equals(folder)) {
								fileName = folder + '/' + fileName;
							}
							AssetFileDescriptor descriptor = getAssets()
									.openFd(fileName);
							assetTask.execute(new AssetFileDescriptor[] { descriptor });
						} catch (IOException ioe) {
							// Unable to open the asset; show what is known
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								// Posted so the progress dialog is swapped for the info dialog
								// after onPrepareDialog returns, showing whatever is known without
								// tags.
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										pendingItem = null;
										trackInfoTask = null;
										trackInfoTitle = infoItem.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = infoItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						RemoteInfoTask streamTask = new RemoteInfoTask(trackInfoCallback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { infoItem.uri });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Audio266213.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/** Called when activity is created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the list, restores track info and refresh state from the bundle, reads the
		// auto-play row from a fresh launch intent, then either asks the manager for the playlist
		// or builds it from the resource arrays, unless the manager is already busy, in which case
		// its broadcasts will deliver the list.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio266213_activity_title);
		recyclerView = findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = ThemeHelper.getThemeColor(this);
		}

		// True when the track info dialog is showing or its data is being fetched
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState
					.getBoolean(Audio266213.SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(Audio266213.LAST_BAD_7HTML);
			pendingItem = savedInstanceState.getParcelable(
					Audio266213.GETTING_TRACK_INFO);
			// A saved pending item means a fetch was interrupted, which counts as track info
			// pending even if no dialog was showing.
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState
					.getString(Audio266213.TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState
					.getString(Audio266213.TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState
					.getString(Audio266213.TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState
					.getString(Audio266213.TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(Audio266213.TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(Audio266213.TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState
					.getInt(Audio266213.TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState
					.getString(Audio266213.STATUS_TEXT);
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshStarted = savedInstanceState.getBoolean(
					Audio266213.START_PROGRESS_WHEN_ACTION_READY);
			needsRefresh = savedInstanceState
					.getBoolean(Audio266213.NEEDS_REFRESH_ACTION);
			playlistExpandable = savedInstanceState
					.getBoolean(Audio266213.PLAYLIST_IS_EXPANDABLE);
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// Read only on a fresh start, so a recreated activity does not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra(
					"fromNotification", false);
		}

		autoPlayPending = false;
		if (!Audio266213_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio266213_track_types, R.array.Audio266213_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				// Track info state forces a maximum age of 0; otherwise a saved playlist up to one
				// day old is accepted.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Without expandable tracks the playlist is built in place from the four resource
				// arrays and shown at once, with no manager round trip.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio266213/playlist_13";
				Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio266213_track_files, R.array.Audio266213_track_titles,
						R.array.Audio266213_track_descriptions, R.array.Audio266213_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				updateList();
			}
		} else {
			// While the manager is busy, expandability is recomputed only on a fresh start, since
			// a restored bundle already holds it; an expansion in progress restarts the refresh
			// animation.
			if (savedInstanceState == null) {
				needsRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio266213_track_types, R.array.Audio266213_track_files);
			}
			if (Audio266213_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume Control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ad Layout
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get initial rotation of device
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Stored so onPause can tell a rotation from leaving the screen.
		Display d = wm.getDefaultDisplay();
		if (d != null) {
			initialRotation = d.getRotation();
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onPause() {
		// Stops playback when the screen pauses at its starting rotation; if the display has
		// rotated, for example from 0 to ROTATION_90, playback continues through the recreation.
		// Then saves the list position and clears retainingInstance.
		super.onPause();
		if (audioService != null && audioService.isPlaying()) {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display d = wm.getDefaultDisplay();
			if (d != null) {
				int rotation = d.getRotation();
				// Stop playback unless the activity is only being rotated
				if (initialRotation == rotation) {
					startService(new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService
									.getClass()));
				}
			}
		}

		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
		// Stops playback when the user leaves for another app, except during a configuration
		// change.
		if (audioService != null && !retainingInstance && audioService.isPlaying()) {
			startService(new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService
							.getClass()));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Stops playback unless the activity is being recreated, cancels a running info fetch and
		// drops the service reference.
		if (audioService != null && !retainingInstance && audioService.isPlaying()) {
			startService(new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService
							.getClass()));
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	private Toast toast = null;

	@Override
	public void onStart() {
		// Binds the soundboard service once, guarded by serviceBound and serviceBindRequested, and
		// registers the three local receivers that are not yet registered; onStop undoes each of
		// these so start and stop stay paired.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Start audio service and bind listener
		if (!serviceBound) {
			if (!serviceBindRequested) {
				serviceBindRequested = true; // serviceBindRequested is set to
												// false when unbound in
												// onStop()
				Intent intent = new Intent(
						"com.evretec.ringtones.soundboard.action.START",
						null,
						this,
						SoundboardService.class);
				intent.putExtra(
						"com.evretec.ringtones.extra.PLAYER_TYPE",
						1);
				bindService(intent, playlistConnection,
						Context.BIND_AUTO_CREATE);
			}
		}

		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.evretec.ringtones.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
						ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.evretec.ringtones.Audio266213.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter
					.addAction("com.evretec.ringtones.Audio266213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter
					.addAction("com.evretec.ringtones.Audio266213.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter
					.addAction("com.evretec.ringtones.Audio266213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter
					.addAction("com.evretec.ringtones.Audio266213.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistReceiver, playlistFilter);
			}
		}

	}

	@Override
	public void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding, cancels
		// the cache sync, unbinds, unregisters every receiver and clears view references that the
		// broadcasts write to.
		super.onStop();

		if (playlistExpandable) {
			if (!Audio266213_PlaylistManager.isSavingOrExpanding(this)) {
				// Don't save if expanding or saving
				savePlaylist();
			}
		}

		// Cancel sync task if running
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playlistConnection);
			serviceBound = false;
			// Reset so the next onStart binds again.
			serviceBindRequested = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear object instance references
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/** Save an instance of the activity */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The scroll position is read from the live dialog only while it is showing; otherwise the
		// key is left out and onCreate reads 0.
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable(
					Audio266213.GETTING_TRACK_INFO, pendingItem);
		}

		outState.putString(Audio266213.LAST_BAD_7HTML, lastBadHtml);
		outState.putBoolean(Audio266213.SHOWING_TRACK_INFO,
				showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(Audio266213.TRACK_INFO_SCROLL_Y,
						trackInfoScrollY);
			}
		}
		outState.putString(Audio266213.TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(Audio266213.TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(Audio266213.TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(Audio266213.TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(Audio266213.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(Audio266213.TRACK_INFO_DESCRIPTION,
				trackInfoDescription);
		outState.putBoolean(Audio266213.START_PROGRESS_WHEN_ACTION_READY,
				refreshStarted);
		outState.putBoolean(Audio266213.NEEDS_REFRESH_ACTION,
				needsRefresh);
		outState.putBoolean(Audio266213.PLAYLIST_IS_EXPANDABLE,
				playlistExpandable);
		outState.putString(Audio266213.STATUS_TEXT, statusText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.soundboard_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshStarted) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(mi, menu, false);
	}

	/**
	 * Update check item states
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the repeat submenu item that matches getRepeatMode, falling back to the off item
		// for any mode other than ONE_TRACK or ALL_TRACKS.
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				// Determine current repeat mode from preferences, playlist,
				// audio service or default value (off)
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
				MenuItem menuItem = repeatMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Called when user selects an option menu item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Mode items count as handled only with a playlist present; unhandled items fall through
		// to the base class.
		Playlist.RepeatMode repeatMode = null;
		boolean handled = false;
		Intent shareIntent = null;
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this,
						audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			if (playlist != null) {
				setShuffleMode(shuffleMode, null);
				handled = true;
			}
			break;
		}
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			if (playlist != null) {
				setShuffleMode(shuffleMode, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.share:
			// With an active service, the share text is the "listening to" line for the
			// now-playing text (skipped when it equals the no-track string) followed by a space
			// and the uri of a web link item. Without one, the playlist's current item is
			// described; an empty result falls back to the app name.
			String textToShare = "";
			if (audioService != null
					&& audioService.isActive()) {
				String nowPlayingText = audioService
						.getNowPlayingText();
				if (nowPlayingText != null
						&& nowPlayingText.length() > 0
						&& !nowPlayingText.equals(getString(R.string.no_track))) {
					textToShare = getString(R.string.listening_to,
							nowPlayingText);
				}
				String url = null;
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isWebLink()) {
					url = item2.uri;
					if (textToShare.length() > 0) {
						textToShare += " ";
					}
					textToShare += url;
				}
			} else if (playlist != null
					&& playlist.getCurrentIndex() != -1) {
				String title = describeTrack(playlist.getCurrentItem());
				textToShare = title;
			}
			if (textToShare.length() == 0) {
				textToShare = getString(R.string.listening_to,
						ThemeHelper.getAppName(this, accentColor));
			}
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
			startActivity(shareIntent);

			handled = true;
			break;
		default:
			handled = false;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private int initialRotation = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * True only when the service is bound, a playlist exists and the service holds the same
	 * playlist.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Builds the share line. A titled item gets a bracketed list of the non-empty artist, album
	 * and year: title "Rain", artist "A", year "1999" gives "Rain (A, 1999)". Web links append a
	 * space and the uri; an untitled item uses its uri or an empty string. The result is wrapped
	 * in the "listening to" format.
	 */
	private String describeTrack(AudioItem item) {
		String title;
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean showArtist = (artist != null && artist.length() > 0);
				boolean showAlbum = (album != null && album.length() > 0);
				boolean showYear = (year != null && year.length() > 0);
				if (showArtist || showAlbum || showYear) {
					title += " (";
					if (showArtist) {
						title += artist;
						if (showAlbum) {
							title += ", " + album;
						}
						if (showYear) {
							title +=  ", " + year;
						}
					} else if (showAlbum) {
						title += album;
						if (showYear) {
							title += ", " + year;
						}
					} else if (showYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isWebLink()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			} else {
				title = item.uri;
				if (title == null || title.length() <= 0) {
					title = "";
				}
			}
		} else {
			title = "";
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Reconciles the cache state of every playlist item with the files on disk and the audio
	 * service, reading the activity's fields from a background thread. activity must be assigned
	 * before execute, since doInBackground dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio266213 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(final Object[] params) {
			// Bring the cache states of the playlist's items in line with the
			// cached files and the audio service
			boolean updated = false;
			// Pinned items whose file is missing, or whose file cannot be checked because caching
			// is off, are unpinned. Downloaded items become pinned when the file exists, else
			// their state becomes NONE. With auto-download, queued remote non-live items start
			// downloading.
			Playlist playlist = activity.playlist;
			AudioCacheService audioCacheService = activity.cacheService;
			if (playlist != null && audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					AudioService audioService = activity.audioService;
					boolean isPlayingPlaylist = activity.playlist
							.isSameAs(audioService
									.getPlaylist());
					// When the service is not on this playlist, AudioItem.empty() is compared
					// against, and isPlayingPlaylist false keeps the current-item steps below from
					// running.
					AudioItem currentItem = isPlayingPlaylist ? audioService
							.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int index = 0; index < itemCount; index++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist
								.getItem(index);
						if (item != null) {
							String itemSource = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (audioCacheService.hasItem(itemSource)) {
								CacheItem cacheItem = audioCacheService
										.getCacheItem(itemSource);
								if (cacheItem.pinned) {
									boolean fileExists = false;
									if (cacheEnabled && audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String fileName = audioCacheService.getFilePath(cacheItem.fileName);
										File file = new File(fileName);
										fileExists = file.exists();
									}
									if (!fileExists) {
										audioCacheService.setItemPinned(itemSource, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (cacheEnabled && audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String fileName = audioCacheService.getFilePath(cacheItem.fileName);
										File file = new File(fileName);
										fileExists = file.exists();
									}
									if (fileExists) {
										audioCacheService.setItemPinned(itemSource, true);
									} else {
										audioCacheService.setItemStatus(itemSource, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState cacheItemStatus = cacheItem.state;
								if (autoDownload && cacheItemStatus == CacheItem.CacheState.QUEUED) {
									if (item.isRemote()) {
										if (!item.type.isLiveStream()) {
											audioCacheService.downloadFile(item.uri);
										}
									}
								} else if (cacheItemStatus == CacheItem.CacheState.PLAYING ||
										cacheItemStatus == CacheItem.CacheState.STREAMING) {
									// Fix stuck playing/streaming state
									if (!isPlayingPlaylist || !isCurrentItem) {
										audioCacheService.setItemStatus(itemSource, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							if (isPlayingPlaylist && isCurrentItem) {
								CacheItem.CacheState state = null;
								// The current track's state follows the service: playing and
								// streaming gives STREAMING, playing gives PLAYING, paused gives
								// PAUSED, and any other state leaves it unchanged.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else if (audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								}
								if (state != null) {
									audioCacheService.setItemStatus(itemSource, state);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the pinned and downloaded file checks
					// run.
					int itemCount = activity.playlist.size();
					for (int index = 0; index < itemCount; index++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist
								.getItem(index);
						if (item != null) {
							String itemSource = item.uri;
							if (audioCacheService.hasItem(itemSource)) {
								CacheItem cacheItem = audioCacheService
										.getCacheItem(itemSource);
								if (cacheItem.pinned) {
									boolean fileExists = false;
									if (cacheEnabled && audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String fileName = audioCacheService.getFilePath(cacheItem.fileName);
										File file = new File(fileName);
										fileExists = file.exists();
									}
									if (fileExists) {
										// A pinned item whose file still exists needs no change.
										continue;
									}
									audioCacheService.setItemPinned(itemSource, false);
									updated = true;
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (cacheEnabled && audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String fileName = audioCacheService.getFilePath(cacheItem.fileName);
										File file = new File(fileName);
										fileExists = file.exists();
									}
									if (fileExists) {
										audioCacheService.setItemPinned(itemSource, true);
									} else {
										audioCacheService.setItemStatus(itemSource, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}

			return updated;
		}

		@Override
		protected final void onPostExecute(final Object result) {
			Boolean update = (Boolean) result;
			if (!isCancelled()) {
				if (update && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(pendingItemIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(pendingItemIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(pendingItemIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}
}
