/*
 * Shows a soundboard list of audio tracks, plays them through a bound audio service and lets the
 * user set a track as ringtone, notification or alarm sound. On creation the playlist is either
 * built at once from resource arrays or requested from Audio266268_PlaylistManager, whose answer
 * comes back as a local broadcast to PlaylistManagerReceiver. onStart binds the soundboard service
 * and registers the broadcast receivers, and onStop undoes both, so the service and its broadcasts
 * are only linked to the activity while it is started. Setting a sound passes through the
 * write-settings screen and the storage permission in turn, with pendingType and pendingIndex
 * carrying the request across dialogs, activity results and permission callbacks. Track details
 * use two managed dialogs: DIALOG_PROGRESS starts an async fetch in onPrepareDialog, and the
 * fetch's callback fills the trackInfo fields and shows DIALOG_TRACK_INFO.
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
 * Acts as the click listener for the transport buttons and as the row click and row context menu
 * listener that PlaylistAdapter calls back into.
 */
public class Audio266268 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Context menu group ids: the group picks the action in onContextItemSelected, while each
	 * item's id carries the list position. onCreateItemContextMenu here adds groups 1 to 4, and
	 * onContextItemSelected also dispatches the other groups.
	 */
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int MENU_GROUP_SET_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
	private static final int MENU_GROUP_STREAM_AUDIO = 11;
	private static final int MENU_GROUP_DOWNLOAD_TRACK = 12;
	private static final int MENU_GROUP_STOP_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_TRACK = 14;
	private static final int MENU_GROUP_LIVE_STREAM = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET_TRACK = 18;
	private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * The three ask codes serve as pendingType values and as permission request codes, so
     * onRequestPermissionsResult can map a code straight back to a RingtoneManager type.
     * REQUEST_CODE_OPEN_SETTINGS is kept apart (50) for the write-settings activity result.
     */
    private static final int REQUEST_CODE_ASK_AUDIO = 1;
    private static final int REQUEST_CODE_ASK_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ASK_ALARM = 3;
    private static final int REQUEST_CODE_OPEN_SETTINGS = 50;

    /**
     * Set when cacheConnection connects; while it is null, the download and delete actions fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
	/**
	 * Obtained in audioConnection and cleared in onDestroy; nearly every caller null-checks it
	 * because playback commands are only sent once the binding has completed.
	 */
	private AudioService audioService;
	/**
	 * The list shown in the UI. It can be replaced by the manager's playlist on a broadcast or by
	 * the service's own instance when both describe the same list.
	 */
	private Playlist playlist;

	private static boolean startupDone = true;
	/**
	 * Together with serviceStarting this prevents a second bind: onStart binds only when neither
	 * is set, playTrack binds only when not bound, and onStop clears both after unbinding.
	 */
	private boolean serviceBound;
	
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Last text passed to showTitle, saved under "StatusText" so a recreated activity shows it
	 * again.
	 */
	private String statusText;
    private TextView titleView;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private SeekBar seekBar;
	private TextView currentTimeView;

    /**
     * A pending auto-play request; autoPlayTrack is read from the "AutoPlayTrack" extra only on a
     * fresh start, -1 means none, and whichever of onServiceConnected or refreshList first has
     * both a playlist and a service consumes it once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
	private boolean serviceStarting;
	
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is expected to be a ServiceBinder; the referenced service may come back
			// null, which the check below covers.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
	        	// A service with no playlist or an empty one simply takes over this activity's
	        	// list.
	        	if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoAdvance(false);
	        	} else if (playlist.isSame(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 1;
					audioService.setAutoAdvance(false);
					PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
	            	if (adapter != null) {
	            		adapter.setPlaylist(servicePlaylist);
	            	}
	           	}
	           	// An explicit track from the launching intent wins over a generic auto-play of
	           	// track 0; both flags are reset so the request runs only once.
	           	if (autoPlayTrack >= 0) {
	           		playTrack(autoPlayTrack);
	           		autoPlayTrack = -1;
					autoPlayPending = false;
	           	} else if (autoPlayPending) {
	           		playTrack(0);
					autoPlayPending = false;
	           	}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cache service first selects the shared cache file and then merges this
			// activity's own cache file name into it, in that order.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio266268_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
            // Losing the cache service also drops the playlist loader.
            playlistLoader = null;
        }
	};
	
    private boolean playlistExpandable;

	final private Handler handler = new Handler();
	/**
	 * Each run flips the time label between visible and invisible; blinkVisible holds the state to
	 * apply on the next run.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	/**
	 * Polls the service position into the seek bar and time label. A position of -1 is written to
	 * the seek bar as is but shown as "0:00". The runnable reposts itself every 1000 ms only while
	 * the service reports playing, so pausing or stopping ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						if (currentTimeView == null) {
							// The time label is looked up lazily because onStop clears view
							// references.
							currentTimeView = findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
			        		currentTimeView.setText(TimeFormatter.format(position));
			        	}
					} else {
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
		}
	};

	/**
	 * -1 means not yet resolved; onCreate fills it from the theme, and it is used when looking up
	 * the app name for share text.
	 */
	int swatchColor = -1;
	private int toolbarColor;
	private int highlightColor = -536870913;
	private int accentColor = -536870913;
	private MenuItem refreshItem;
	/**
	 * Decides in onCreateOptionsMenu whether the share item stays in the menu and is shown as an
	 * action.
	 */
	private boolean showShareAction = false;
    /**
     * True when the playlist can be expanded; onCreateOptionsMenu keeps the refresh item only
     * then. It is saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
	/**
	 * Records that a refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean progressPending;
	/**
	 * The item whose details are being fetched. It is saved as a parcelable, and onCreate then
	 * asks for a fresh playlist load with a zero max age.
	 */
	AudioItem pendingItem;
	
	/**
	 * The running details fetch; it is cancelled by cancelling the progress dialog or in
	 * onDestroy.
	 */
	TrackInfoTask infoTask;

	/**
	 * The trackInfo strings are what DIALOG_TRACK_INFO displays; an empty or null value hides that
	 * section, and all of them are saved and restored across recreation.
	 */
	String trackInfoArtist;

	String trackInfoAlbum;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	String trackInfoTitle;

	/**
	 * True while the details dialog is open; both dialog buttons reset it.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Declared volatile; written by the stream fetch's error callback, saved under "LastBad7Html",
	 * and compared by hasNewError.
	 */
	volatile String lastErrorHtml;

	private View trackInfoView;
	/**
	 * Scroll offset of the details dialog, captured in onSaveInstanceState and reapplied by a
	 * posted scroll in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * -1 in both means no pending request. They carry the chosen request code and list position
	 * through the settings screen, rationale dialog and permission result.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * Gates for the context menu entries and for their handling in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed  = true;
	private boolean alarmAllowed = true;
	/**
	 * Set in onRetainCustomNonConfigurationInstance so that onUserLeaveHint and onDestroy do not
	 * stop playback during a configuration change; onPause resets it.
	 */
	private boolean configChanging;
	private boolean shareAllowed = false;

	private PlaylistLoader playlistLoader;

    /**
     * Reconciles the cache entry of each playlist item with the files on disk and with the player
     * state on a background thread. It returns whether any entry changed, and onPostExecute then
     * redraws the list. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio266268 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
				// Cache settings are read once per pass, so a change during the pass takes effect
				// on the next one.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            	if (activity.audioService != null) {
					boolean isPlaylistPlaying = activity.playlist.isSame(activity.audioService.getPlaylist());
					// When another playlist is playing, each item is compared against
					// AudioItem.empty() as the playing item.
					AudioItem playingItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					// isCancelled is checked on every iteration, so cancel(true) from onStop stops
					// the pass between items.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String id = item.uri;
							boolean isPlayingItem = item.isSameAs(playingItem);
	            			if (activity.cacheService.hasItem(id)) {
	            				CacheItem cacheItem = activity.cacheService.getCacheItem(id);
	            				// fileExists is false whenever caching is disabled, so with the
	            				// cache turned off a pinned entry is unpinned even if its file is
	            				// still present.
	            				if (cacheItem.pinned) {
	            					// Already pinned, unpin if necessary
	            					boolean fileExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
	            					if (!fileExists) {
	            						// File doesn't exist, reset status
	            						activity.cacheService.setItemPinned(id, false);
	            						changed = true;
	            					}
	            				} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	            					// Not pinned and downloaded, pin if necessary
	            					boolean fileExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
	            					if (fileExists) {
	            						// File exists, pin it
	            						activity.cacheService.setItemPinned(id, true);
	            					} else {
	            						// File doesn't exist, reset status
	            						activity.cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
	            					}
	            					changed = true;
	            				}
	            				// State comes from the cacheItem fetched before the updates above.
	            				CacheItem.CacheState state = cacheItem.state;
	            				// Queued entries start downloading only with auto-download on, and
	            				// only for downloadable items that are not live streams.
	            				if (autoDownload && state == CacheItem.CacheState.QUEUED) {
	            					boolean isDownloadable = item.isDownloadable();
	            					boolean isLiveStream = item.type.isLiveStream();
	            					if (isDownloadable && !isLiveStream) {
	            						activity.cacheService.downloadFile(item.uri);
	            					}
	            				} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
	            					// An entry still marked playing or streaming that is not the
	            					// service's current item of this playlist is set to STOPPED.
	            					if (!isPlaylistPlaying || !isPlayingItem) {
	            						// No longer playing, set stopped
	            						activity.cacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
	            						changed = true;
	            					}
	            				}
	            			}
	            			// The current item takes its state from the service: STREAMING or
	            			// PLAYING while playing, PAUSED while paused, and no change otherwise.
	            			if (isPlaylistPlaying && isPlayingItem) {
	            				// Update state of currently playing item
	            				if (activity.audioService.isPlaying()) {
	            					if (activity.audioService.isStreaming()) {
	            						activity.cacheService.setItemStatus(id, CacheItem.CacheState.STREAMING);
	            						changed = true;
	            					} else {
	            						activity.cacheService.setItemStatus(id, CacheItem.CacheState.PLAYING);
	            						changed = true;
	            					}
	            				} else if (activity.audioService.isPaused()) {
	            					activity.cacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);
	            					changed = true;
	            				}
	            			}
						}
	        		}
            	} else {
					// Without the audio service only the pin and file checks run, because the play
					// states cannot be known.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String id = item.uri;
	            			if (activity.cacheService.hasItem(id)) {
	            				CacheItem cacheItem = activity.cacheService.getCacheItem(id);
	            				if (cacheItem.pinned) {
	            					// Already pinned, unpin if necessary
	            					boolean fileExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
	            					if (!fileExists) {
	            						// File doesn't exist, reset status
	            						activity.cacheService.setItemPinned(id, false);
	            						changed = true;
	            					}
	            				} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	            					// Not pinned and downloaded, pin it if necessary
	            					boolean fileExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
	            					if (fileExists) {
	            						// File exists, pin it
	            						activity.cacheService.setItemPinned(id, true);
	            					} else {
	            						// File doesn't exist, reset status
	            						activity.cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
	            					}
	            					changed = true;
	            				}
	            			}
						}
	        		}
            	}
            }
        	return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread, so touching the adapter here is allowed; a cancelled task
            // skips the refresh.
            boolean changed = (Boolean)result;
            if (!isCancelled()) {
            	if (changed) {
					if (activity.trackList != null) {
						RecyclerView.Adapter adapter = activity.trackList.getAdapter();
						if (adapter != null) {
			        		adapter.notifyDataSetChanged();
						}
					}
            	}
			}
        }
    }

    private CacheSyncTask cacheTask;

	/**
	 * Display rotation at creation; onPause compares it to tell a rotation from a real pause.
	 */
	private int startRotation = -1;

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.ringtones.Audio266268.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the service follows the new list when
				// it has none or is holding a list equivalent to the old one.
				boolean syncPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
				// Modes are read before replacing the playlist, because getRepeatMode and
				// getShuffleMode fall back to the old playlist's modes; the user's choice is then
				// copied onto the loaded list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
            	Playlist.ShuffleMode shuffleMode  = getShuffleMode();
                Playlist m = Audio266268_PlaylistManager.getCurrentPlaylist();
                if (m != null) {
		        	playlist = m;
		        	playlist.repeatMode = repeatMode;
		        	playlist.shuffleMode = shuffleMode;
		        	// The service is synced first, then the list is redrawn, and the loaded list
		        	// is saved back through the manager.
		        	syncServicePlaylist(playlist);
		        	refreshList();
		        	savePlaylist();
	                if (syncPlayer) {
				        audioService.setPlaylist(playlist);
				        audioService.playerType = 1;
	                }
                }
            } else if ("com.evretec.ringtones.Audio266268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// A failed load falls back to expanding the playlist from the resource arrays.
            	expandPlaylist();
            } else if ("com.evretec.ringtones.Audio266268.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
        		Playlist.RepeatMode repeatMode = getRepeatMode();
            	Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist m = Audio266268_PlaylistManager.getCurrentPlaylist();
                if (m != null) {
		        	playlist = m;
		        	playlist.repeatMode = repeatMode;
		        	playlist.shuffleMode = shuffleMode;
		        	syncServicePlaylist(playlist);
		        	refreshList();
	                if (syncPlayer) {
				        audioService.setPlaylist(playlist);
				        audioService.playerType = 1;
	                }
                }
				// The expand intent already requests saving after expansion, so this branch
				// redraws without saving and ends the refresh animation.
				stopRefreshAnim();
            } else if ("com.evretec.ringtones.Audio266268.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evretec.ringtones.Audio266268.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stringStatus = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
				if (stringStatus != null) {
					// valueOf throws IllegalArgumentException if the extra names no PlaylistStatus
					// constant.
					PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
					switch (status) {
						// Only an expansion error ends the refresh animation; other errors leave
						// the UI unchanged.
						case ERROR_EXPANDING:
							stopRefreshAnim();
							break;
						default:
							break;
					}
				}
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.evretec.ringtones.SetRingtoneService.ERROR".equals(action)) {
			}
		}
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are dropped unless this activity's playlist is the one the service holds,
			// so another screen's playback does not move this seek bar.
			if (!isPlaylistPlaying()) {
				// Don't process messages from a playlist that isn't the one we want to show
				return;
			}
			if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.evretec.ringtones.extra.STATE");
				intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
				// A state change redraws every row so the row state indicators follow the player.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
	        		adapter.notifyDataSetChanged();
				}
			} else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position updates drive the seek bar and time label directly, with 0 when the
					// extra is missing.
					int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
		        		currentTimeView.setText(TimeFormatter.format(position));
		        	}
				}
			} else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
				// Service errors replace the title text and are kept in statusText.
				String errorMessage = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					showTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}

	/**
	 * Builds share text from an item. Example: title "Bell", artist "Band", album "Live", no year
	 * gives "Bell (Band, Live)". A web link appends a space and its uri, and an item without a
	 * title uses the uri alone. The result is always passed through the listening_to format
	 * string.
	 */
	private String getTrackDescription(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album= item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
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

				description = title;
			} else {
				String string = item.uri;
				if (string != null && string.length() > 0) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}	

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Stores the text before touching the view so it can be restored even if the title view is not
	 * found.
	 */
	private void showTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/* Life Cycle */

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio266268_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
        // Checks reachability of the parent screen with the shared static checker.
        return parentChecker.isReachable(this, "material");
	}

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
	protected void onToolbarSwatchReady(int color, int titleColor) {
		// -1 means no swatch colour, in which case the previous toolbar colour is kept.
		if (color != -1) {
			toolbarColor = color;
		}
	}

    /**
     * Builds a descriptor for the list (path, manual source, current modes and owner class) and
     * sets it as the manager's current playlist before asking the manager service to expand it
     * from the resource arrays and save afterwards. The answer arrives as PLAYLIST_EXPANDED or
     * ERROR, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent initIntent = new Intent("com.evretec.ringtones.Audio266268.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266268_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio266268" +  "/" + "playlist_68";
        expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio266268_PlaylistManager.setCurrentPlaylist(expander.build());
        initIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266268_track_files);
        initIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266268_track_titles);
        initIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266268_track_descriptions);
        initIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266268_track_types);
        initIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266268_playlist.json");
        initIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(initIntent);
        startRefreshAnim();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, restores the
     * saved scroll position, and then consumes any pending auto-play once a service is bound.
     */
    private void refreshList() {
        if (trackList == null) {
        	return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266268));
        } else {
			final PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
        }
        restoreScrollPosition();
		if (playlist != null && audioService != null) {
           	if (autoPlayTrack >= 0) {
           		boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
           		// Playback starts only when the service is stopped, or is paused on a different
           		// playlist. Example: the service plays another list, so both negations are true
           		// and the request is dropped without playing; paused on this same list, it is also
           		// left alone.
           		if (!audioService.isStopped() && (!audioService.isPaused() || isSamePlaylist)) {
           			// Idle
           		} else {
               		playTrack(autoPlayTrack);
           		}
               	autoPlayTrack = -1;
				autoPlayPending = false;
           	} else if (autoPlayPending) {
           		boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
           		if (!audioService.isStopped() && (!audioService.isPaused() || isSamePlaylist)) {
           			// Idle
           		} else {
               		playTrack(0);
           		}
				autoPlayPending = false;
           	}
		}
    }

    /**
     * Adopts the given playlist in the audio service, keeping the service's current
     * track when the service already plays a matching playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// The comparison is against the activity's current playlist, not newPlaylist; when
				// they already match, only the playback state is copied.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// Different playlist, service takes precedence
					if (!servicePlaylist.isSame(newPlaylist)) {
						// Playlist doesn't match, leave it alone
						return;
					}
					// Recovers the service's track in the new list. Example: the service is at
					// index 3, but an item was inserted before it, so newPlaylist item 3 differs;
					// indexOf finds the same item at 4, falling back to a uri match, and the index
					// becomes 4.
					int pos = servicePlaylist.getCurrentIndex();
					if (pos == -1 || !AudioItem.areSame(newPlaylist.getItem(pos), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							pos = newPlaylist.indexOf(serviceItem);
							if (pos == -1) {
								pos = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							pos = -1;
						}
					}
					// An index that cannot be found (-1) leaves newPlaylist's own current index in
					// place.
					if (newPlaylist.isValidIndex(pos)) {
						newPlaylist.setCurrentIndex(pos);
					}
				}
				// Play state is copied whenever the service already has a playlist, so the rows
				// show the correct state straight away.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
	        audioService.setPlaylist(newPlaylist);
	        audioService.playerType = 1;
		}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Order matters: the broadcast manager and list views must exist before saved state is
    	// restored or a playlist is built, because showTitle and refreshList use them.
    	super.onCreate(savedInstanceState);
        
    	broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio266268_activity_title);
        trackList = findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
		if (swatchColor == -1) {
			swatchColor = ThemeHelper.getThemeColor(this);
		}

		boolean fetchMetadata = false;
		// Restores the dialog, title and menu state; a saved pendingItem means a details fetch was
		// in progress and marks fetchMetadata.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				fetchMetadata = true;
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
				showTitle(statusText);
			}
	        progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		

		Intent intent = getIntent();
		// The auto-play extra is honoured only on a fresh start, so a recreated activity does not
		// replay the track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
        // When the manager is idle, an expandable list is loaded asynchronously and a plain list
        // is built here from the resource arrays. When the manager is busy, no second request is
        // sent, and the result still reaches the receiver registered in onStart.
        if (!Audio266268_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Audio266268_track_types, R.array.Audio266268_track_files);
            if (playlistExpandable) {
            	refreshNeeded = true;
                // Passes a max age of 0 while track details are showing or being fetched, and
                // DateUtils.DAY_IN_MILLIS (86,400,000 ms) otherwise.
                long maxAge = showingTrackInfo || fetchMetadata ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio266268" + "/" + "playlist_68";
                Playlist.PlaylistExpander tracks = expander.addTracks(
                    this,
                    R.array.Audio266268_track_files,
                    R.array.Audio266268_track_titles,
                    R.array.Audio266268_track_descriptions,
                    R.array.Audio266268_track_types);
                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = this.getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // Expandability is only recomputed on a fresh start; after recreation the saved value
            // is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio266268_track_types, R.array.Audio266268_track_files);
				refreshNeeded = playlistExpandable;
            }
            if (Audio266268_PlaylistManager.isExpanding(this)) {
            	startRefreshAnim();
            }
        }

		// Makes the hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Recorded so onPause can tell a rotation from leaving the screen.
			startRotation = display.getRotation();
		}
    }

    /**
     * Asks the manager service to load the saved list file; the result arrives as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent initIntent = new Intent("com.evretec.ringtones.Audio266268.PlaylistManager.action.LOAD", null, this, Audio266268_PlaylistManager.class);
        initIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266268_playlist.json");
		initIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(initIntent);
    }

	/* Track info dialog */
	
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Clears the fetch state at once and posts the UI work to the handler, so the dialogs are
		// changed from the main thread whatever thread the callback ran on.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					// Without metadata only the item title is shown; otherwise the stream's song
					// title follows after a blank line, and the status, listeners, peak, max and
					// bitrate lines fill the stream section.
					if (info == null || info == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = info.getSongTitle().length() > 0 ? (item.title + lineSeparator + lineSeparator + info.getSongTitle()) : item.title;
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + 
							getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewError(item.uri);
				}
			});
		}
	}

	/* Play service binding and unbinding */
	
	private void playTrack(int index) {
		// Selects the index in the playlist, then looks the item up through the adapter; nothing
		// is sent unless both the item and the service exist.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			// The service takes this playlist with auto-advance off before the play action is sent
			// with the track index.
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoAdvance(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
            startService(playIntent);
            // The title view is looked up again on the next showTitle.
            titleView = null;
            if (!serviceBound) {
            	serviceStarting = true;
            	// Binding with the play intent guarantees a connection once the started service is
            	// running; serviceStarting stops onStart from binding a second time.
            	bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
	}
	
	/**
	 * Checks in this order: storage mounted, playlist present, valid index, not a live stream, and
	 * for the ringtone type only a device with a phone radio. Each failure shows its own toast. On
	 * success SetRingtoneService receives the item, playlist folder and type.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
				    item = playlist.getItem(index);
                }
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(i);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int ringtoneType) {
		int id = R.string.ringtone;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(id);
	}

	/* Analytics support */

    private static String getAnalyticsEventName() {
        // Yields "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }
	
	/* Audio Feature Callbacks */

	@Override
	public void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
		    AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires a phone radio, matching the check in setAsRingtone.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/* Audio Playlist progress */
	
	private void startRefreshAnim() {
		// When the refresh item does not exist yet, progressPending records the request and
		// onCreateOptionsMenu starts the animation later.
		boolean needsStart = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			needsStart = false;
		}
		progressPending = needsStart;
	}

	private void stopRefreshAnim() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/* Utility methods */

    private void savePlaylist() {
        // The manager's current playlist is set before the SAVE intent starts, because the intent
        // carries only the file name.
        Intent initIntent = new Intent("com.evretec.ringtones.Audio266268.PlaylistManager.action.SAVE", null, this, Audio266268_PlaylistManager.class);
        initIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266268_playlist.json");
        Audio266268_PlaylistManager.setCurrentPlaylist(playlist);
        startService(initIntent);
    }

    private boolean isPlaylistPlaying() {
		// True only when the service is bound and holds a list equivalent to this one.
		return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
	}
	
	/**
	 * The stored preference comes first; when loadRepeatMode returns null the fallbacks are the
	 * playlist's mode, then the service's, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
            	mode = audioService.getRepeatMode();
            } else {
            	mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
	}

	/**
	 * Same order as getRepeatMode, ending in SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
            	mode = audioService.getShuffleMode();
            } else {
            	mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
	}
	
	/**
	 * A missing key yields OFF; a stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String stringValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(stringValue);
		}
		return mode;
	}
	
	/**
	 * A missing key yields SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		// A stored name that matches no constant makes valueOf throw IllegalArgumentException.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String stringValue = prefs.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(stringValue);
		}
		return mode;
	}
	
	private boolean hasNewError(String html) {
		// True only for a non-null string that differs from lastErrorHtml; null always returns
		// false.
		return html != null && !html.equals(lastErrorHtml);
	}
	
	/**
	 * Uses this activity's private preferences, defaulting to the top row when nothing was saved.
	 */
	private void restoreScrollPosition() {
    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
    	    final int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
	        }
		}
    }

    private void saveScrollPosition() {
		if (layoutManager != null) {
			// -1 (no fully visible row) is stored as 0; commit writes synchronously so the value
			// is there before the activity goes away.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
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

    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument; the
		// cancel listener covers back presses and outside taps.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean canWriteSettings() {
		// From Android M, changing system sounds needs the separate write-settings grant; earlier
		// versions grant it with the manifest.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Stores the request first so the rationale dialog and the permission callback can finish it.
	 * Without the storage permission it either explains and then asks, or asks directly with the
	 * request code as type; with it, the sound is set at once. Example: REQUEST_CODE_ASK_ALARM (3)
	 * becomes TYPE_ALARM. The pending pair is cleared afterwards.
	 */
	private void requestStorageThenSet(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType is passed as the request code so
								// onRequestPermissionsResult can map it back to a sound type.
								ActivityCompat.requestPermissions(Audio266268.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}
		switch (type) {
			case REQUEST_CODE_ASK_AUDIO:
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_ASK_NOTIFICATION:
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_ASK_ALARM:
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Keeps the request pending and asks the user to open the system write-settings screen for
	 * this package; onActivityResult resumes with the storage step, and declining clears the
	 * request.
	 */
	private void requestWriteSettingsThenSet(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.evretec.ringtones"));
						startActivityForResult(intent, REQUEST_CODE_OPEN_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingType = -1;
						pendingIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	private static boolean isStorageMounted() {
		// Setting a sound is refused unless external storage is mounted read-write.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
        // as none.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Applies the mode to the service, the playlist and the stored preference, so getRepeatMode
     * reads the new value on later calls. One toast is reused so quick taps replace its text
     * instead of queueing messages.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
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
	 * Same steps as setRepeatMode, for the shuffle mode and its preference key.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (audioService != null) {
			audioService.setShuffleMode(shuffleMode);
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

    /* Android Callbacks */
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
    {
    	// Called only when the activity is being recreated for a configuration change, which is
    	// why it sets the flag that keeps playback running.
    	configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
    }
	
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
  		super.onSaveInstanceState(outState);

		// pendingItem is saved only while a fetch is in progress; onCreate then treats its
		// presence as a request to fetch again.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
        outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog view exists; otherwise the key is absent
		// and restores as 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}  
		}
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the settings screen the grant is checked again: when granted with a request
		// pending, the flow continues to the storage step, and when still denied the request is
		// dropped.
		if (requestCode == REQUEST_CODE_OPEN_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					requestStorageThenSet(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_ASK_AUDIO:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_CODE_ASK_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_CODE_ASK_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    public void onStop() {
    	super.onStop();
        // The expandable list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio266268_PlaylistManager.isSavingOrExpanding(this)) {
        	savePlaylist();
        }
		if (cacheTask != null) {
        	cacheTask.cancel(true);
        	cacheTask = null;
        }
		// Everything bound or registered in onStart is released here, so onStart can bind and
		// register again when the activity comes back.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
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
		
		// View references are dropped so they are looked up afresh after restart.
		titleView = null;
		seekBar = null;
		stopRefreshAnim();
    }
    
   @Override
	protected void onUserLeaveHint() {
       // Leaving with the home button stops playback unless a configuration change is in progress.
       if (audioService != null && !configChanging && audioService.isPlaying()) {
           startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
       }
	}
   
    @Override
    public void onDestroy() {
        // Stops playback on final destruction but not during a configuration change, and cancels
        // any details fetch.
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
        audioService = null;
		super.onDestroy();
    }

    @Override
    public void onPause() {
		super.onPause();

       // Stops playback only when the rotation matches the one at creation. Example: created at
       // ROTATION_0, paused after turning to ROTATION_90, playback continues; paused still at
       // ROTATION_0, the stop action is sent.
       if (audioService != null && audioService.isPlaying()) {
    	   Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	   if (display != null) {
    		   int currentRotation = display.getRotation();
    		   // Keep playing when the pause comes from a rotation
    		   if (startRotation == currentRotation) {
    			   startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    		   }
    	   }
       }
    	saveScrollPosition();

		// Resetting here means only the onRetain call that follows in the same change can set it
		// again.
		configChanging = false;
    }
    
    @Override
    public void onResume() {
		super.onResume();
    }
    
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are refreshed: a list last expanded is expanded again, one last
		// saved is loaded with a day's max age, and other statuses do nothing.
		if (playlistExpandable) {
        	AdManager.refresh();
		    PlaylistStatus status = Audio266268_PlaylistManager.readStatus(this);
		    if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
	}
	
	@Override
	public void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
		
		// Binds to the soundboard service with the START action and player type 1, once per start.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
		    Intent playIntent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
		    playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
		    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			// The audio, ringtone and playlist receivers each listen only to their own action set
			// with the default category, and each is registered once until onStop removes it.
			IntentFilter filter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
			filter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
			filter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
			filter.addAction("com.evretec.ringtones.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266268.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266268.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.ringtones.Audio266268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.ringtones.Audio266268.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
	}
	
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
        	SubMenu subMenu = repeatItem.getSubMenu();
        	if (subMenu != null) {
        		// Read on each menu display so the check follows changes made with the repeat
        		// indicator button.
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		int id = R.id.repeat_mode_off;
        		// ONE_TRACK checks the single item and ALL_TRACKS the all item; OFF checks the off item.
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
        		MenuItem item = subMenu.findItem(id); 
        		if (item != null) {
        			item.setChecked(true);
        		}
        	}
        }

		return super.onPrepareOptionsMenu(menu);
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu,  menu);
        // The share item is either shown as an always-visible action with its icon or removed.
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
        // The refresh item is kept only for expandable lists and stored so startRefreshAnim can
        // expand it; a pending animation request is replayed here.
        if (refreshNeeded) {
	    	refreshItem = menu.findItem(R.id.refresh);
	    	if (progressPending) {
	    		startRefreshAnim();
	    	}
        } else {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	switch (id) {
    	    // Each optional section (heading, divider line and text) is shown only when its field
    	    // is non-empty and hidden otherwise. The title falls back to the no-title string.
    	    case DIALOG_TRACK_INFO: {
    	    	if (showingTrackInfo && trackInfoView != null) {
	    	    	TextView titleText = trackInfoView.findViewById(R.id.title_text);
	    	    	if (titleText != null) {
	    	    		titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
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
	    	    	final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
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
	    	    			final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
	    	    			if (scrollView != null) {
	    	    				// The scroll is posted so it runs after the new text has been laid
	    	    				// out; otherwise the content would be too short to scroll to the
	    	    				// saved offset.
	    	    				scrollView.post(new Runnable()
	    	    				{
	    	    				@Override
	    	    				public void run()
	    	    				{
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
    	    // Preparing the progress dialog starts the fetch for pendingItem: stream metadata for
    	    // live streams, tag reading from the asset for bundled files, and a remote read for
    	    // anything else.
    	    case DIALOG_PROGRESS: {
    	    	if (pendingItem != null) {
    	    		final AudioItem item = pendingItem;
    	    		if (item.type.isLiveStream()) {
    					// Stream metadata is fetched only when the item's uri differs from
    					// lastErrorHtml; otherwise the dialog opens at once with empty info.
    					if (hasNewError(item.uri)) {
    						pendingItem = item;
    							StreamInfoTask.MetadataCallback fetchCallback = new StreamInfoTask.MetadataCallback() {
    								@Override
    								public void onMetadata(TrackInfo2 info) {
    									showTrackInfo(item, info);
    								}
    								
    								@Override
    								public void onError(String html, int statusCode) {
    	    							// Only status codes -3 and -1 are recorded in
    	    							// lastErrorHtml.
    	    							if (statusCode == -3 || statusCode == -1) {
    	    								lastErrorHtml = html;
    	    							}
    								}
    							};
    							infoTask = new StreamInfoTask(fetchCallback);
    							((StreamInfoTask)infoTask).execute(item.uri);
    					} else {
    						showTrackInfo(item, TrackInfo2.empty());
    					}
    	    		} else {
    					pendingItem = item;
    					// The callback removes the progress dialog and fills the fields, using
    					// empty strings when no tags came back, before showing the details dialog.
    					TrackInfoCallback fetchCallback = new TrackInfoCallback() {
    						@Override
    						public void onTrackInfo(TrackInfo info) {
    							removeDialog(DIALOG_PROGRESS);
    							pendingItem = null;
    							trackInfoTitle = item.title;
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
    							trackInfoDescription = item.description;
    							trackInfoScrollY = 0;
    							showingTrackInfo = true;
    							infoTask = null;
    							showDialog(DIALOG_TRACK_INFO);
    						}
    					};
    					
    					if (item.isAsset()) {
    						AssetInfoTask asyncTask = new AssetInfoTask(fetchCallback);
    						infoTask = asyncTask;
    						try {
    							// Build filename
    							String fileName = item.uri;
    							String folder = playlist != null ? playlist.folder : null;
    							AssetFileDescriptor afd = null;
    							if (folder != null && !"".equals(folder)) {
    								fileName = folder + "/" + fileName;
    							}
    							afd = getAssets().openFd(fileName);
								asyncTask.execute(afd);
    						} catch (IOException e) {
    							e.printStackTrace();
    							infoTask = null;
    							pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
	    	    							removeDialog(DIALOG_PROGRESS);
	    	    							pendingItem = null;
	    	    							infoTask = null;
	    	    							trackInfoTitle = item.title;
	    	    							trackInfoArtist = "";
	    	    							trackInfoAlbum = "";
	    	    							trackInfoYear = "";
	    									trackInfoShoutcast = "";
	    	    							trackInfoDescription = item.description;
	    	    							trackInfoScrollY = 0;
	    	    							showingTrackInfo = true;
	    	    							showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
    						}
    					} else {
							RemoteInfoTask remoteAsyncTask = new RemoteInfoTask(fetchCallback);
							infoTask = remoteAsyncTask;
							remoteAsyncTask.execute(item.uri);
    					}
    				} 
    	    	} else {
					// With no pending item the progress dialog is removed and a toast explains the
					// failure.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_PROGRESS);
    	    					Toast.makeText(Audio266268.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
				            }
	
						});
					}
    			}
    	    	break;
    	   }
    	}
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	switch (id) {
    		case DIALOG_PROGRESS: {
		    	ProgressDialog dialog = new ProgressDialog(this);
		    	dialog.setMessage(getString(R.string.getting_track_info));
			    dialog.setIndeterminate(true);

			    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the running fetch and forgets the
						// pending item, so a later recreation does not restart it.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				}); 
			    
		    	return dialog;
    		}
	    	case DIALOG_TRACK_INFO: {
	        	LayoutInflater factory = LayoutInflater.from(this);
	            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
	            // onSaveInstanceState can read its scroll offset.
	            trackInfoView = factory.inflate(R.layout.audio_track_info,  null);
	            
				Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both dismissal paths clear showingTrackInfo so the dialog is not
						// reopened after recreation.
						showingTrackInfo = false;
					}
				}) 
				.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}
				)
				.create();
								
				return dialog;
	    	}
    	}
		return super.onCreateDialog(id);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the list position set in onCreateItemContextMenu; -1 goes to the
        // superclass.
        int index = item.getItemId();
        if (index != -1) {
	        switch (item.getGroupId()) {
	        	case MENU_GROUP_SET_RINGTONE: {
		            if (ringtoneAllowed) {
		            	// Without the write-settings grant the settings screen comes first;
		            	// otherwise the flow goes straight to the storage permission.
		            	if (canWriteSettings()) {
		            		requestStorageThenSet(REQUEST_CODE_ASK_AUDIO, index);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_CODE_ASK_AUDIO, index);
                        }
                    }
                    break;
	        	}
	        	case MENU_GROUP_SET_NOTIFICATION: {
		            if (notificationAllowed) {
            			if (canWriteSettings()) {
            				requestStorageThenSet(REQUEST_CODE_ASK_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_CODE_ASK_NOTIFICATION, index);
                        }
                    }
                    break;
	        	}
	        	case MENU_GROUP_SET_ALARM: {
		            if (alarmAllowed) {
                        if (canWriteSettings()) {
                        	requestStorageThenSet(REQUEST_CODE_ASK_ALARM, index);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_CODE_ASK_ALARM, index);
                        }
                    }
                    break;
	        	}
	        	case MENU_GROUP_SHARE: {
		            if (shareAllowed) {
			        	AudioItem sharedAudio = null;
			        	if (playlist != null) {
				        	sharedAudio = playlist.getItem(index);
				        	if (sharedAudio != null) {
				        		String description = getTrackDescription(sharedAudio);
				        		// Falls back to a listening-to line with the app name if the item
				        		// gives no text.
				        		if (description.length() == 0) {
				        			description = getString(R.string.listening_to, ThemeHelper.getAppName(this, swatchColor));
				        		}
				        			        			
						        Intent shareIntent = new Intent(Intent.ACTION_SEND);
						        shareIntent.setType("text/plain");
						        shareIntent.putExtra(Intent.EXTRA_TEXT, description);
						        startActivity(shareIntent);
				        	} else {
				        		Toast.makeText(Audio266268.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				        	}
			        	} else {
			        		Toast.makeText(Audio266268.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			        	}
		            }
		            break;
	        	}
                case MENU_GROUP_STREAM_AUDIO: {
		            if (playlist != null) {
		            	AudioItem audio = playlist.getItem(index);
			            if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
		            		// The download is given a PendingIntent that plays the track through
		            		// AudioService once it finishes. Two separate RequestCodes.next()
		            		// values keep the load and play PendingIntents from matching each
		            		// other.
		            		int code =  RequestCodes.next();
		            		Playlist currentPlaylist = playlist;
				        	String title = audio.title;
				            Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
				            playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
				            playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
			                
	                		if (currentPlaylist != null) {
				                playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", currentPlaylist.id);
	                		}
			                playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266268_PlaylistManager.getActionPrefix());
			                
			                if (title != null && !title.isEmpty()) {
					            playIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
			                }
				            
			                Intent loadIntent = Audio266268_PlaylistManager.createLoadIntent(this, "Audio266268_playlist.json");
			                playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
				            PendingIntent autoPlayIntent = PendingIntent.getService(this, code, playIntent, 0);
				            if (autoPlayIntent != null) {
					            // A bound cache service is called directly; otherwise the same
					            // request is sent to AudioCacheService as a DOWNLOAD intent.
					            if (cacheService != null) {
					            	cacheService.download(audio.uri, false, true, autoPlayIntent);
					            } else {
					        	    Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					    	        downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audio.uri);
					    	        downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
					    	        downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", autoPlayIntent);
					        	    startService(downloadIntent);
					            }
							    getAnalyticsEventName();
				                getActivityTitleForAnalytics();
				            } else {
				        		Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				            }
				        }
				    }
		            break;
                }
				case MENU_GROUP_DOWNLOAD_TRACK: {
					if (playlist != null) {
		            	AudioItem audio = playlist.getItem(index);
		            	if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
				            // Downloads without auto-play, by direct call or by intent.
				            if (cacheService != null) {
				            	cacheService.downloadFile(audio.uri);
				            } else {
				        	    Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			    	        	downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audio.uri);
			    	        	downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
			        	    	startService(downloadIntent);
				        	}
		            	}
		            }
					break;
				}
				case MENU_GROUP_STOP_DOWNLOAD: {
		            // Cancelling needs the bound cache service; without it the request is ignored.
		            if (playlist != null && cacheService != null) {
		            	AudioItem audio = playlist.getItem(index);
		            	if (audio != null) {
			            	cacheService.cancelDownload(audio.uri);
		            	}
		            }
	                break;
                }
                case MENU_GROUP_PLAY_TRACK:
                case MENU_GROUP_LIVE_STREAM: {
		            playTrack(index);
				    getAnalyticsEventName();
	                getActivityTitleForAnalytics();
		            break;
                }
                case MENU_GROUP_PAUSE: {
		            // Pause
		            boolean isCurrentTrack = audioService != null && playlist != null && 
		            		(playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
			        if (isCurrentTrack) {
		                audioService.playerType = 1;
		                audioService.setAutoAdvance(false);
		        	    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			        }
		            break;
                }
                case MENU_GROUP_STOP: {
		            // Stop
		            boolean isCurrentTrack = audioService != null && playlist != null && 
		            		(playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
			        if (isCurrentTrack) {
		                audioService.playerType = 1;
		                audioService.setAutoAdvance(false);
		        	    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			        }
		            break;
                }
                case MENU_GROUP_RESET_TRACK: {
                	if (audioService != null && playlist != null) {
		            	boolean updated = false;
			            // The player is reset only for the current track of this list; in both
			            // branches the cache entry size is set to 0 when the cache service is
			            // bound, and the list is redrawn.
			            if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
			                audioService.playerType = 1;
			                audioService.setAutoAdvance(false);
			                audioService.reset();
			                if (cacheService != null) {
				        		cacheService.setItemSize(playlist.getUri(index), 0);
			                }
			                updated = true;
			            } else if (cacheService != null) {
			        		cacheService.setItemSize(playlist.getUri(index), 0);
			        		updated = true;
			            }
		            	if (updated) {
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
				        		adapter.notifyDataSetChanged();
							}
		            	}
                	}
	                break;
                }
                case MENU_GROUP_DELETE_DOWNLOAD: {
		            if (playlist != null) {
		            	AudioItem audio = playlist.getItem(index);
		            	if (audio != null) {
				            if (cacheService != null) {
				            	cacheService.deleteFile(audio.uri);
				            } else {
				        	    Intent deleteIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				        	    deleteIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audio.uri);
				        	    startService(deleteIntent);
				        	}
		            	}
		            }
	                break;
                }
                case MENU_GROUP_SHOW_TRACK_INFO: {
					// Show track info
		        	if (playlist != null) {
		            	AudioItem audio = playlist.getItem(index);
		            	if (audio != null) {
						   	// Setting pendingItem before showDialog is required, because
						   	// onPrepareDialog reads it to decide which fetch to start.
						   	pendingItem = audio;
							showDialog(DIALOG_PROGRESS);
			        	}
					}
	                break;
                }
	        	default: {
	        		return super.onContextItemSelected(item);
	        	}
	        }
	        // Known groups report handled even when their gate or null checks skipped the action.
	        return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
        switch (item.getItemId()) {
        	case R.id.goto_current_track: {
	        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        		handled = true;
	    		break;
        	}
	    	case R.id.refresh: {
	            saveScrollPosition();
	    		expandPlaylist();
	            getAnalyticsEventName();
	            getActivityTitleForAnalytics();
                handled = true;
                break;
	    	}
	    	case R.id.repeat_mode_all: {
	            // Repeat and shuffle options are applied only with a playlist; otherwise the item
	            // goes to the superclass.
	            if (playlist != null) {
	            	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	            	handled = true;
	        	}
	    		break;
	    	}
	    	case R.id.repeat_mode_off: {
	            if (playlist != null) {
	            	setRepeatMode(Playlist.RepeatMode.OFF, null);
	            	handled = true;
	        	}
	    		break;
	    	}
	    	case R.id.repeat_mode_single: {
	            if (playlist != null) {
	            	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	            	handled = true;
	        	}
	    		break;
	    	}
	    	case R.id.shuffle_mode_off: {
	            if (playlist != null) {
	            	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	            	handled = true;
	        	}
	    		break;
	    	}
	    	case R.id.shuffle_mode_on: {
	            if (playlist != null) {
	            	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	            	handled = true;
	        	}
	    		break;
	    	}
	    	case R.id.share: {
				String description = "";
		        Intent shareIntent = new Intent(Intent.ACTION_SEND);
		        shareIntent.setType("text/plain");
	        	// Prefers the service's now-playing text, skipping the no-track placeholder and
	        	// adding a web link's uri. Without an active service it uses the selected track of
	        	// this list, and as a last resort the app name.
	        	if (audioService != null && audioService.isActive()) {
				    String title = audioService.getNowPlayingText();
		        	if (title != null && title.length() > 0 && 
		        			!title.equals(getString(R.string.no_track))) {
		        		description = getString(R.string.listening_to, title);
		        	}
			        AudioItem item1 = audioService.getCurrentItem();
			        if (item1 != null && item1.isWebLink()) {
			        	if (description.length() > 0) {
			        		description += " ";
			        	}
			        	description += item1.uri;
			        }
	        	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
	        		description = getTrackDescription(playlist.getCurrentItem());
	        	}
	        	if (description.length() == 0) {
            		description = getString(R.string.listening_to, ThemeHelper.getAppName(this, swatchColor));
            	}
		        shareIntent.putExtra(Intent.EXTRA_TEXT, description);
		        startActivity(shareIntent);
	    		handled = true;
	        	break;
	    	}
			case R.id.stop: {
		        // Stop
				if (audioService != null) {
		    	    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
	    		handled = true;
	        	break;
	    	}
	    }
    	return handled ? true : super.onOptionsItemSelected(item);
    }

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.play: {
				if (audioService != null) {
					audioService.setPlaylist(playlist); 
		        	audioService.playerType = 1;
	                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	                // Plays the playlist's current index, or 0 when there is no playlist.
	                int index = playlist != null ? playlist.getCurrentIndex() : 0;
			        playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
			        playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
		            startService(playIntent);
		            getAnalyticsEventName();
		            getActivityTitleForAnalytics();
            	}
            	break;
        	}
			case R.id.pause: {
				// Pause
				if (audioService != null) {
		            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		        }
        		break;
			}
			case R.id.stop: {
				// Stop
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		            startService(stopIntent);
		        }
        		break;
			}
        	case R.id.prev: {
                // When the service holds this list it handles previous and next and the method
                // returns; otherwise only the local selection moves and the rows are redrawn.
                if (isPlaylistPlaying()) {
                	// Send message to service
	        	    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                	return;
                }
                // Update UI
	        	if (playlist != null) {
	        		playlist.moveToPrevious();
	        		RecyclerView.Adapter adapter = trackList.getAdapter();
	        		if (adapter != null) {
	        			adapter.notifyDataSetChanged();
	        		}
	        	} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
        		break;
        	}
        	case R.id.next: {
                if (isPlaylistPlaying()) {
                	// Send message to service
	        	    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                	return;
                }
                // Update UI
	        	if (playlist != null) {
	        		playlist.advance(Playlist.AdvanceReason.MANUAL);
	        		RecyclerView.Adapter adapter = trackList.getAdapter();
	        		if (adapter != null) {
	        			adapter.notifyDataSetChanged();
	        		}
	        	} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
        		break;
        	}
			case R.id.indicator_shuffle: {
				Playlist.ShuffleMode shuffleMode;
				String message;
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(shuffleMode, message);
		        break;
		    }
			case R.id.indicator_repeat: {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
				// step.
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
		        break;
		    }
		}
	}
    
    @Override
    protected void setContentView() {
        // The layout must provide the recycler, title, time and ad views that the rest of the
        // activity looks up.
        setContentView(R.layout.audio_main);
    }

	/**
	 * Managed dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	final static int DIALOG_TRACK_INFO = 2;

	final static int DIALOG_PROGRESS = 3;
   
}
