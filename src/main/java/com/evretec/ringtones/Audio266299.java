/*
 * Shows a list of audio tracks defined by resource arrays, plays them through a bound audio
 * service, and lets the user set a track as ringtone, notification or alarm sound, share it, cache
 * it, or view its track info. When the arrays are expandable, the playlist comes from a playlist
 * manager service that loads a saved file or expands the arrays and replies with local broadcasts;
 * PlaylistManagerReceiver adopts the result, hands it to the audio service and refreshes the
 * adapter. Playback commands go to the service as startService intents built from action strings
 * the service supplies. Setting a sound passes through a write-settings check and then a
 * storage-permission check, with the choice carried in pendingType and pendingPosition across
 * dialogs and callbacks. Repeat and shuffle modes persist in shared preferences and take
 * precedence over playlist or service values.
 */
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

import com.evretec.ringtones.CacheItem.CacheState;
import com.evretec.ringtones.Playlist.AdvanceReason;
import com.evretec.ringtones.Playlist.PlaylistExpander;
import com.evretec.ringtones.Playlist.PlaylistSource;
import com.evretec.ringtones.Playlist.RepeatMode;
import com.evretec.ringtones.Playlist.ShuffleMode;
import com.evretec.ringtones.StreamInfoTask.MetadataCallback;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the transport buttons and as item-click and context-menu listener for
 * the playlist rows. Service binding and receiver registration follow the visible lifetime:
 * onStart binds and registers, onStop unbinds, unregisters and drops cached view references.
 */
public class Audio266299 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enableLogging = true;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * queries it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeHelper, and the share actions pass it
	 * to ThemeHelper.getAppName for the fallback text.
	 */
	int themeId = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Sound type waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, -1 none. The
	 * value doubles as the runtime-permission request code, so onRequestPermissionsResult can tell
	 * which type was asked for.
	 */
	private int pendingType = -1;
	/**
	 * List position paired with pendingType; -1 means nothing pending. Both are cleared together
	 * on every denial, cancel or completion path.
	 */
	private int pendingPosition = -1;
	/**
	 * Name given to playlists this activity builds, whether built directly or via the manager.
	 */
	private static final String PLAYLIST_STORAGE_KEY = "Audio266299/playlist_99";
	/**
	 * Saved-playlist file name sent to the manager for load, expand and save requests, and used
	 * for the reload PendingIntent in the download-and-play action.
	 */
	private static final String PLAYLIST_SAVE_FILENAME = "Audio266299_playlist.json";
	private static final String CACHE_FILENAME = "audio_cache.dat";
	/**
	 * Older cache file that the cache service merges into CACHE_FILENAME and deletes once
	 * connected.
	 */
	private static final String OLD_AUDIO_CACHE_FILENAME = "Audio266299_cache.dat";
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    /**
     * Current playlist shown in the list. It may be replaced by the service's own instance on
     * connect or by the manager's playlist on a LOADED or EXPANDED broadcast.
     */
    private Playlist playlist;
    /**
     * Whether the refresh menu item is kept; saved in instance state so the menu looks the same
     * after recreation.
     */
    private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation was requested before the menu item existed; onCreateOptionsMenu
	 * starts the animation once the item is found.
	 */
	private boolean startProgressWhenReady;
	private PlaylistLoader playlistLoader;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;

	/**
	 * Refreshed in onStart from PodcastPreferences.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	private AudioService audioService;

	private int defaultFlags = -536870913;
	private int defaultFlagsAlt = -536870913;
	/**
	 * True only between onServiceConnected and onStop or onServiceDisconnected.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called so onStart and playTrack do not issue a second bind
	 * while the first is still connecting; onStop resets it with serviceBound.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * Feature switches for the context menu. Each gates both adding the entry and acting on it in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	/**
	 * When true the share menu item is forced into the action bar; otherwise it is removed from
	 * the options menu.
	 */
	private boolean shareInActionBar = false;
    /**
     * Flipped on every blink tick to alternate the visibility of the current-time text.
     */
    private boolean titleVisible = false;
	private SeekBar seekBar;
	private View trackInfoView;
	private TextView trackTitleView, currentTimeView;
	/**
	 * The track* strings hold the content of track-info dialog 2. They are filled before
	 * showDialog(2), read in onPrepareDialog, and saved in instance state so the dialog can be
	 * rebuilt after recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog; reset to 0 for each newly fetched track.
	 */
	int trackInfoScrollY;
	
    /**
     * Item whose info progress dialog 3 is fetching. onPrepareDialog(3) reads it to pick the fetch
     * task, and it is saved in instance state so onCreate can ask for a fresh playlist load.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it is written from the stream-info error callback and read on the main
     * thread; isNewError compares against it.
     */
    volatile String lastErrorHtml;
    /**
     * True while dialog 2 should show content; the dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;

	/**
	 * Bound to the thread that constructs the activity; the track-info paths post UI work through
	 * it.
	 */
	private final Handler handler = new Handler();
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private int toolbarSwatch;
	/**
	 * Set during a configuration change and cleared in onPause, so onDestroy and onUserLeaveHint
	 * skip stopping playback only while the activity is being recreated.
	 */
	private boolean retainingConfiguration;
	/**
	 * Display rotation at onCreate; onPause compares against it to tell a rotation apart from
	 * leaving the screen.
	 */
	private int startRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none. It is consumed,
	 * and reset to -1, either on service connect or in refreshListAdapter.
	 */
	private int autoPlayTrack = -1;
	private String statusText;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cache reconciliation task; onStop cancels it.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Reconciles the activity's playlist with the one the service already holds, then runs any
	 * pending auto-play request.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder exposes the service through a reference whose get() can return null; the
			// check below skips all playlist work in that case.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already plays the same list, the activity takes the
					// service's instance so the adapter shows the service's current index and
					// state. A different non-empty list is left alone, and the service keeps
					// playing it.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 1;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no tracks yet, so it receives this activity's playlist with
					// auto-start off.
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoStart(false);
				}
				// A specific auto-play track takes precedence over auto-play-first. Both flags are
				// cleared so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
					return;
				}
				if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, selects CACHE_FILENAME as the active cache file and then has the service merge
	 * the older per-activity file into it and delete that file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			cacheService.selectFile(CACHE_FILENAME);
			cacheService.mergeAndDelete(OLD_AUDIO_CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The loader depends on the cache service, so it is dropped when the connection is
			// lost.
			playlistLoader = null;
		}
	};

	// Toggles the visibility of the current time text
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Visibility is applied from the current flag before the flag flips, so successive
				// ticks alternate between visible and invisible.
				if (titleVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and time text to the service's position, then reschedules itself after
	 * 1000 ms. It keeps running only while the service reports playing, so a pause or stop ends
	 * the loop until it is posted again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 is still passed to the seek bar, but the time text shows
					// "0:00" instead of a formatted -1.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio266299.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
    /**
     * Builds the share text for an item: the title with any non-empty artist, album and year in
     * parentheses, joined by ", ", plus the URL for web links; without a title, the URL alone is
     * used. Example: title "Bell", no artist, album "Tones", no year gives "Bell (Tones)". A null
     * item or one with neither title nor URL still passes an empty description through the
     * listening_to format.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
	        String title = item.title;
	        if (title != null && title.length() > 0) {
	            String artist = item.artist;
	            String album = item.album;
	            String year = item.year;
	            boolean hasArtist = artist != null && artist.length() > 0;
	            boolean hasAlbum = album != null && album.length() > 0;
	            boolean hasYear = year != null && year.length() > 0;
	            // Parentheses are added only when at least one of the three parts is present, so a
	            // bare title is used unchanged.
	            if (hasArtist || hasAlbum || hasYear) {
		            StringBuilder sb = new StringBuilder();
		            sb.append(title);
		            sb.append(" (");
		            if (hasArtist) {
		                sb.append(artist);
		                if (hasAlbum) {
		                    sb.append(", ");
		                    sb.append(album);
		                    if (hasYear) {
		                        sb.append(", ");
		                        sb.append(year);
		                    }
		                } else if (hasYear) {
		                    sb.append(", ");
		                    sb.append(year);
		                }
		            } else if (hasAlbum) {
		                sb.append(album);
		                if (hasYear) {
		                    sb.append(", ");
		                    sb.append(year);
		                }
		            } else if (hasYear) {
		                sb.append(year);
		            }
		            sb.append(")");
		            title = sb.toString();
	            }
	            String url = item.url;
	            // Inside this branch the title is non-empty, so the URL is always joined to it
	            // with a single space.
	            if (item.isWebLink()) {
	                if (title.length() > 0) {
	                    title += " ";
	                }
	                title += url;
	            }
	            description = title;
	        } else {
	            String url = item.url;
	            if (url != null && url.length() > 0) {
	                description = item.url;
	            }
	        }
        }
		// The result always goes through the listening_to format, so its length depends on that
		// resource even when the description is empty.
		return getString(R.string.listening_to, description);
    }

	/**
	 * Second step of setting a sound, reached after write-settings access is confirmed. Without
	 * storage permission it either shows a rationale dialog whose OK button requests permission,
	 * or requests it directly, using the type as request code; onRequestPermissionsResult then
	 * finishes the job. With permission already granted it maps types 1, 2 and 3 to the matching
	 * RingtoneManager constant and calls setTrackAs right away.
	 */
	private void requestPermissionAndSet(final int type, final int position) {
		pendingType = type;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Whichever button is pressed, the dialog delivers it here. Only the positive
				// button continues to the permission request; any other button drops the pending
				// request.
				DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio266299.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				};
				// Dismissing the rationale without pressing a button also drops the pending
				// request.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				};
				showAlertDialog(getString(R.string.file_save_permission_request), cl, cancelListener);
			} else {
				ActivityCompat.requestPermissions(Audio266299.this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
            // Types outside 1 to 3 set nothing, but the pending fields are still cleared below.
            switch (type) {
	            case 1:
	                setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
	                break;
	            case 2:
	                setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
	                break;
	            case 3:
	                setTrackAs(position, RingtoneManager.TYPE_ALARM);
	                break;
            }
			pendingType = -1;
			pendingPosition = -1;
		}
	}
	
	/**
	 * Asks the playlist manager to load the saved playlist file, passing the age limit in
	 * milliseconds. The reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
	 * PlaylistManagerReceiver handles it, and NOT_LOADED triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent req = new Intent("com.evretec.ringtones.Audio266299.PlaylistManager.action.LOAD", null,
				this, Audio266299_PlaylistManager.class);
		req.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILENAME);
		req.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(req);
	}

    /**
     * Finishes a live-stream info fetch. It clears the task fields, then on the handler removes
     * progress dialog 3, fills the track* fields and shows dialog 2, which onPrepareDialog
     * populates. With data, the title becomes the item title, a blank line and the stream's song
     * title, and the station statistics go into trackShoutcast. Without data, only the item title
     * and description are shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(3);
					String description;
					// The shared TrackInfo2.empty() instance is matched by identity and treated
					// like no data at all.
					if (info == null || info == TrackInfo2.empty()) {
                        trackTitle = item.title;
                        description = "";
					} else {
                        String eol = System.getProperty("line.separator");
                        StringBuilder sb;
                        String descr = info.getSongTitle();
                        // An empty song title leaves the dialog title as the plain item title.
                        if (descr.length() > 0) {
                            sb = new StringBuilder();
                            sb.append(item.title);
                            sb.append(eol);
                            sb.append(eol);
                            sb.append(descr); trackTitle = sb.toString();
                        } else {
                            trackTitle = item.title;
                        }
                        sb = new StringBuilder();
                        // A non-zero status selects the online text and zero selects the offline
                        // text; the listener, peak, maximum and bitrate lines follow, separated by
                        // the platform line separator.
                        sb.append(getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline));
                        sb.append(eol);
                    	sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                    	sb.append(eol);
                    	sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                    	sb.append(eol);
                    	sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                    	sb.append(eol);
                    	sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                    	description = sb.toString();
					}
                    trackShoutcast = description;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for streams.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
					showDialog(2);
					isNewError(item.url);
				}
			});
		}
    }

	/**
	 * Builds an OK/Cancel dialog that routes both buttons to the same listener; callers switch on
	 * the button id to tell them apart.
	 */
	private void showAlertDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

    /**
     * True only when the key is non-null and differs from the last recorded error. A null key
     * gives false, and so does a key equal to lastErrorHtml, which sends onPrepareDialog straight
     * to an empty info dialog.
     */
    private boolean isNewError(String html) {
		return (html != null && !html.equals(lastErrorHtml));
    }

	/**
	 * Applies the repeat mode to the service and playlist when present and persists its name under
	 * REPEAT_MODE. getRepeatMode reads that value before any other source. One Toast is created
	 * lazily and reused, so repeated taps replace its text instead of stacking toasts.
	 */
	private void setRepeatMode(final RepeatMode mode, final String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor= prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so a getRepeatMode call right after sees the new
				// value.
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Same flow as setRepeatMode for the shuffle mode, persisted under SHUFFLE_MODE in the same
	 * preferences file.
	 */
	private void setShuffleMode(final ShuffleMode mode, final String msg) {
		if (audioService != null) {
			audioService.setShuffleMode(mode);
		}
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor= prefs.edit();
			if (editor != null) {
				editor.putString("SHUFFLE_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * First step of setting a sound when system-settings write access is missing. OK opens the
	 * system write-settings screen for this package with request code 50; onActivityResult then
	 * continues into requestPermissionAndSet if access was granted. Cancel or dismiss drops the
	 * pending request.
	 */
	private void requestWriteSettings(final int type, final int position) {
		pendingType = type;
		pendingPosition = position;
		DialogInterface.OnClickListener oc = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				Intent intent;
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	        			intent.setData(Uri.parse("package:com.evretec.ringtones"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingPosition = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener c = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingType = -1;
				pendingPosition = -1;
			}
		};
		showAlertDialog(getString(R.string.write_settings_permission_request), oc, c);
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service without losing its place. If the
	 * service holds a list matching neither the current one nor the new one, nothing is handed
	 * over. Otherwise the service's current item is located in the new list: its old index is kept
	 * when the item there is the same, and otherwise the item is searched by identity, then by
	 * URL. Example: the service plays "Bell" at index 3 and the new list has it at 5, so areSame
	 * fails at 3, indexOf returns 5, and the new list starts at 5.
	 */
	private void adoptPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list matches the activity's current playlist, the remapping
				// is skipped and only the playback state is copied.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new list's own
					// current index untouched.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// A service with no playlist also ends up here and receives the new list directly.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}
   
    /**
     * The text is kept in statusText so onSaveInstanceState can restore it. The view is looked up
     * lazily because onStop and playTrack drop the cached reference.
     */
    private void setStatusText(String statusText) {
    	this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
    	if (trackTitleView != null) {
    		trackTitleView.setText(statusText);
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
	 * Marks the track as current and, when the adapter has an item at that position and the
	 * service is known, hands over the playlist and sends the service's play action with the
	 * index. Before the service connects only the index changes; the connection callback performs
	 * pending auto-plays. recyclerView must already be set, because it is read without a null
	 * check.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(
					audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
			startService(playIntent);
            // Dropping the cached view makes the next setStatusText look it up again.
            trackTitleView = null;
			// If the service reference exists but the connection is not bound, a bind is issued
			// with the same play intent so state broadcasts and later commands reach this
			// activity.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
    }

	/**
	 * Final step of setting a sound. It needs mounted external storage, a playlist and a valid
	 * position. Live streams are refused for every type, and ringtones are refused on devices
	 * without telephony. The item, the playlist folder and the RingtoneManager type are then
	 * passed to SetRingtoneService, which reports back through the RINGTONE_SET or ERROR
	 * broadcasts. An invalid position leaves item null and shows the could-not-get-item toast.
	 */
	private void setTrackAs(int position, int type) {
		if (isStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					String sType = getRingtoneTypeName(type);
					String msg = getString(R.string.unable_to_set_live_stream, sType);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			String sType = getRingtoneTypeName(type);
			String msg = getString(R.string.unable_to_set_no_external_storage, sType);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its display string for error messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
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
	 * Lower-cases the activity type and appends "_event", giving "soundboard_event".
	 */
	private static String getAnalyticsEvent() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
	 * afterwards. The manager's current playlist is first set to an empty one carrying this
	 * activity's name, source, modes and class-name id, so the expansion is tagged with them. The
	 * refresh animation starts here and stops on a PLAYLIST_EXPANDED broadcast or an ERROR with
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent req = new Intent("com.evretec.ringtones.Audio266299.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio266299_PlaylistManager.class);
		PlaylistExpander builder = new PlaylistExpander(this);
		builder.name = PLAYLIST_STORAGE_KEY;
		builder.source = PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// The current playlist is published before startService so it is in place when the manager
		// handles the EXPAND request.
		Audio266299_PlaylistManager.setCurrentPlaylist(builder.build());
		req.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266299_track_files);
		req.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266299_track_titles);
	    req.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266299_track_descriptions);
		req.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266299_track_types);
		req.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILENAME);
		req.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(req);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. A requested
	 * auto-play starts only when the service is stopped, or paused on a different playlist, so a
	 * track already playing or paused on this list is not interrupted. The request is consumed
	 * even when no playback starts.
	 */
	private void refreshListAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio266299));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The saved scroll index is applied after the adapter is attached or updated, so it refers
		// to the rows now shown.
		restoreListScroll();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSame = playlist.isSamePlaylist(servicePlaylist);
				// Example: service stopped gives a play; paused on another list gives a play;
				// paused or playing on this same list leaves playback alone.
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSame = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}
   
   @Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}
   
   @Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    	}
        if (alarmEnabled) {
        	menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio266299_activity_title);
    }

    @Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether the parent screen can be reached under the "material"
		// key.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1) {
					requestPermissionAndSet(pendingType, pendingPosition);
				}
			} else {
				pendingType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

   @Override
	public void onBackPressed() {
		super.onBackPressed();
	}
   
	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					Intent playIntent = new Intent(
							audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
					startService(playIntent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
	        } else if (id == R.id.prev) {
	            // With the service on another list, or not connected, only the local current index
	            // moves; nothing is sent to the service.
	            if (isPlaylistActive()) {
					Intent prevIntent = new Intent(
							audioService.getRewindAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	        } else if (id == R.id.next) {
	            if (isPlaylistActive()) {
					Intent prevIntent = new Intent(
							audioService.getSkipAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	        } else if (id == R.id.indicator_shuffle) {
	            ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
	            	shuffleMode = ShuffleMode.SHUFFLE;
                    String text = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(shuffleMode, text);
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
	            	String text = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(shuffleMode, text);
				}
	        } else if (id == R.id.indicator_repeat) {
	            RepeatMode repeatMode = getRepeatMode();
	            switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
	            }
	        }
		}
	}
   
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
            int groupId = item.getGroupId();
			switch (groupId) {
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
			        		requestPermissionAndSet(1, position);
		        		} else {
		        			requestWriteSettings(1, position);
		        		}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
			        		requestPermissionAndSet(2, position);
		        		} else {
		        			requestWriteSettings(2, position);
		        		}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
			        		requestPermissionAndSet(3, position);
		        		} else {
		        			requestWriteSettings(3, position);
		        		}
					}
					break;
				case 4:
					if (shareEnabled) {
						// The share text is the item's description. The app name is used only if
						// that text comes out empty.
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String description = describeTrack(audioItem);
								if (description.length() == 0) {
	                                description = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, description);
							} else {
	                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
	                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Only records the item and shows progress dialog 3; onPrepareDialog(3) starts the
				// actual info fetch for pendingTrackItem.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							pendingTrackItem = audioItem;
			                showDialog(3);
						}
					}
					break;
				// Download and then play. A PendingIntent for the audio service's PLAY action
				// carries the index, player type, playlist id, manager prefix, title and a nested
				// PendingIntent that reloads the saved playlist, and it is handed to the cache
				// download. Separate RequestCodes.next() values keep the two PendingIntents from
				// matching existing ones, which would keep the old extras.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null
								&& audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							int pendingIntentId = RequestCodes.next();
							Playlist playlist = this.playlist;
							String title = audioItem.title;
							Intent intent = new Intent("com.evretec.ringtones.audio.action.PLAY", null,
									this, AudioService.class);
							intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
							intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
							if (playlist != null) {
								intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", playlist.playlistId);
							}
							intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
									Audio266299_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.evretec.ringtones.extra.TITLE", title);
							}
							Intent reloadPlaylistIntent = Audio266299_PlaylistManager
									.createLoadIntent(this, PLAYLIST_SAVE_FILENAME);
							intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(),
											reloadPlaylistIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this,
									pendingIntentId, intent, 0);
							// With the cache service bound, the download is requested directly;
							// otherwise a DOWNLOAD intent with the autoplay extras is sent to
							// start it.
							if (autoplayIntent != null) {
								if (cacheService != null) {
									cacheService.download(audioItem.url, false, true, autoplayIntent);
								} else {
									Intent cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.url);
									cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(cacheIntent);
								}
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							} else {
	                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null
								&& audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							Intent cmdIntent = null;
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.url);
							} else {
								cmdIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cmdIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.url);
								cmdIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
								startService(cmdIntent);
							}
						}
					}
					break;
				// Cancelling works only while the cache service is bound; there is no intent
				// fallback here.
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(position);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the service plays this same list and the chosen row
				// is its current track; other rows are ignored.
				case 16:
					if (audioService != null && playlist != null) {
						boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isSameList && playlist.isCurrentIndex(position)) {
							audioService.playerType = 1;
							audioService.setAutoStart(false);
							Intent pauseIntent = new Intent(
									audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isSameList && playlist.isCurrentIndex(position)) {
							audioService.playerType = 1;
							audioService.setAutoStart(false);
							Intent stopIntent = new Intent(
									audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				// Reset: for the current track of the active list, playback is reset and its
				// cached size zeroed. For any other row only the cached size is zeroed, and that
				// requires the cache service. Rows are redrawn only if something changed.
				case 18: {
					boolean notifyRows = false;
					if (audioService != null && playlist != null) {
						boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isSameList && playlist.isCurrentIndex(position)) {
							audioService.playerType = 1;
							audioService.setAutoStart(false);
							audioService.resetPlayback();
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getUri(position), 0);
							}
							notifyRows = true;
						} else {
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getUri(position), 0);
								notifyRows = true;
							}
						}
						if (notifyRows) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the cached file, directly through the bound cache service or through a
				// DELETE intent when it is not bound.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							Intent cmdIntent = null;
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.url);
							} else {
								cmdIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								cmdIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.url);
								startService(cmdIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio266299_activity_title);
		recyclerView = findViewById(R.id.recycler);

		// use a linear layout manager
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeColor(this);
        }
		boolean needPopulate = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The keys read here must match the ones written in onSaveInstanceState.
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A track-info fetch was in progress when the state was saved, so the playlist is
			// loaded with no age allowance below.
			if (pendingTrackItem != null) {
				needPopulate = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);                        
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// On recreation the extra is ignored, so rotating does not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		if (!Audio266299_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio266299_track_types, R.array.Audio266299_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
			    if (!showingTrackInfo && !needPopulate) {
		        	// The saved playlist may be up to 24 hours old (86,400,000 ms). While
		        	// restoring a track-info dialog or pending fetch, a limit of 0 is passed
		        	// instead.
		        	loadPlaylist(DateUtils.HOUR_IN_MILLIS * 24);
			    } else {
		        	loadPlaylist(0);
			    }
			} else {
				// Built synchronously, so the list shows immediately with the stored repeat and
				// shuffle modes and no manager round trip.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.name = PLAYLIST_STORAGE_KEY;
				PlaylistExpander resourceExpander = expander.addTracks(this,
						R.array.Audio266299_track_files, R.array.Audio266299_track_titles,
						R.array.Audio266299_track_descriptions, R.array.Audio266299_track_types);
				resourceExpander.source = PlaylistSource.MANUAL;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshListAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio266299_track_types, R.array.Audio266299_track_files);
				// Fields are recomputed only on a fresh launch; after recreation they come from
				// the saved instance state.
				needRefreshAction = playlistExpandable;
			}
			if (Audio266299_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display dsp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (dsp != null) {
			startRotation = dsp.getRotation();
		}
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog pdialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                            	showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                            	showingTrackInfo = false;
                            }
                        })
                    .create();
                return dialog;
            case 3:
			    pdialog = new ProgressDialog(this);
			    pdialog.setMessage(getString(R.string.getting_track_info));
			    pdialog.setIndeterminate(true);
			    pdialog.setOnCancelListener(
			            new DialogInterface.OnCancelListener() {
			                public final void onCancel(DialogInterface dialog) {
			                    if (trackInfoTask != null) {
			                        trackInfoTask.cancel(true);
			                        trackInfoTask = null;
			                        pendingTrackItem = null;
			                        removeDialog(3);
			                    }
			                }
			            });
                return pdialog;
            default:
        }
        return super.onCreateDialog(id);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		if (shareInActionBar) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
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
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
    
	@Override
	public void onDestroy() {
		if (audioService != null) {
			if (!retainingConfiguration) {
				if (audioService.isPlaying()) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
			}
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        	case R.id.refresh:
				saveListScroll();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
            case R.id.stop:
    			if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
    			}
                handled = true;
                break;
            case R.id.goto_current_track:
	               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
            	String actionText = "";
    			if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						actionText = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null) {
						if (item1.isWebLink()) {
		                    if (actionText.length() > 0) {
		                    	actionText += " ";
		                    }
		                    actionText += item1.url;
	                    }
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						actionText = describeTrack(playlist.getCurrentItem());
					}
				}
				if (actionText.length() == 0) {
					actionText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
	            }
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, actionText);
		        startActivity(intent);
                handled = true;
                break;
            case R.id.repeat_mode_off:
            	if (playlist != null) {
	        		setRepeatMode(RepeatMode.OFF, null);
                	handled = true;
            	}
        		break;
            case R.id.repeat_mode_single:
            	if (playlist != null) {
	            	setRepeatMode(RepeatMode.ONE_TRACK, null);
	            	handled = true;
            	}
                break;
            case R.id.repeat_mode_all:
            	if (playlist != null) {
                	setRepeatMode(RepeatMode.ALL_TRACKS, null);
                	handled = true;
            	}
                break;
            case R.id.shuffle_mode_off:
            	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					setShuffleMode(shuffleMode, null);
					handled = true;
				}
                break;
            case R.id.shuffle_mode_on:
            	shuffleMode = ShuffleMode.SHUFFLE;
				if (playlist != null) {
					setShuffleMode(shuffleMode, null);
					handled = true;
				}
            	break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
	        Display dsp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (dsp != null) {
				int rot = dsp.getRotation();
				if (startRotation == rot) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
        }
		saveListScroll();
        retainingConfiguration = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String title;
        TextView tv;
        ScrollView scroll;
        View header, divider;
		AudioItem pending;
        switch (id) {
            case 2:
            	if (showingTrackInfo && trackInfoView != null) {
		            tv = trackInfoView.findViewById(R.id.title_text);
		            if (tv != null) {
		                title = trackTitle;
		                if (title == null || title.length() <= 0) {
		                    title = getString(R.string.track_has_no_title);
		                }
		                tv.setText(title);
		            }
		            header = trackInfoView.findViewById(R.id.artist_heading);
		            divider = trackInfoView.findViewById(R.id.artist_line);
		            tv = trackInfoView.findViewById(R.id.artist_text);
		            if (trackArtist == null || trackArtist.length() <= 0) {
				        if (header != null) {
				            header.setVisibility(View.GONE);
				        }
				        if (divider != null) {
				            divider.setVisibility(View.GONE);
				        }
				        if (tv != null) {
				            tv.setVisibility(View.GONE);
				        }
		            } else {
				        if (header != null) {
				            header.setVisibility(View.VISIBLE);
				        }
				        if (divider != null) {
				            divider.setVisibility(View.VISIBLE);
				        }
				        if (tv != null) {
				            tv.setText(trackArtist);
				            tv.setVisibility(View.VISIBLE);
				        }
		            }
		            header = trackInfoView.findViewById(R.id.album_heading);
		            divider = trackInfoView.findViewById(R.id.album_line);
		            tv = trackInfoView.findViewById(R.id.album_text);
		            if (trackAlbum == null || trackAlbum.length() <= 0) {
				        if (header != null) {
				            header.setVisibility(View.GONE);
				        }
				        if (divider != null) {
				            divider.setVisibility(View.GONE);
				        }
				        if (tv != null) {
				            tv.setVisibility(View.GONE);
				        }
		            } else {
				        if (header != null) {
				            header.setVisibility(View.VISIBLE);
				        }
				        if (divider != null) {
				            divider.setVisibility(View.VISIBLE);
				        }
				        if (tv != null) {
				            tv.setText(trackAlbum);
				            tv.setVisibility(View.VISIBLE);
				        }
		            }
		            header = trackInfoView.findViewById(R.id.year_heading);
		            divider = trackInfoView.findViewById(R.id.year_line);
		            tv = trackInfoView.findViewById(R.id.year_text);
		            if (trackYear == null || trackYear.length() <= 0) {
				        if (header != null) {
				            header.setVisibility(View.GONE);
				        }
				        if (divider != null) {
				            divider.setVisibility(View.GONE);
				        }
				        if (tv != null) {
				            tv.setVisibility(View.GONE);
				        }
		            } else {
				        if (header != null) {
				            header.setVisibility(View.VISIBLE);
				        }
				        if (divider != null) {
				            divider.setVisibility(View.VISIBLE);
				        }
				        if (tv != null) {
				            tv.setText(trackYear);
				            tv.setVisibility(View.VISIBLE);
				        }
		            }
		            header = trackInfoView.findViewById(R.id.shoutcast_heading);
		            divider = trackInfoView.findViewById(R.id.shoutcast_line);
		            tv = trackInfoView.findViewById(R.id.shoutcast_text);
		            if (trackShoutcast == null || trackShoutcast.length() <= 0) {
				        if (header != null) {
				            header.setVisibility(View.GONE);
				        }
				        if (divider != null) {
				            divider.setVisibility(View.GONE);
				        }
				        if (tv != null) {
				            tv.setVisibility(View.GONE);
				        }
		            } else {
				        if (header != null) {
				            header.setVisibility(View.VISIBLE);
				        }
				        if (divider != null) {
				            divider.setVisibility(View.VISIBLE);
				        }
				        if (tv != null) {
				            tv.setText(trackShoutcast);
				            tv.setVisibility(View.VISIBLE);
				        }
		            }
		            header = trackInfoView.findViewById(R.id.description_heading);
		            divider = trackInfoView.findViewById(R.id.description_line);
		            tv = trackInfoView.findViewById(R.id.description_text);
		            if (trackDescription == null || trackDescription.length() <= 0) {
				        if (header != null) {
				            header.setVisibility(View.GONE);
				        }
				        if (divider != null) {
				            divider.setVisibility(View.GONE);
				        }
				        if (tv != null) {
				            tv.setVisibility(View.GONE);
				        }
				        break;
		            }
			        if (header != null) {
			            header.setVisibility(View.VISIBLE);
			        }
			        if (divider != null) {
			            divider.setVisibility(View.VISIBLE);
			        }
			        if (tv != null) {
			            tv.setText(trackDescription);
			            tv.setVisibility(View.VISIBLE);
			            scroll = trackInfoView.findViewById(R.id.scrollview);
			            if (scroll != null) {
			                // Posted so the scroll runs after the dialog has laid out its content.
			                scroll.post(new Runnable() {
			                    public void run() {
			                        scroll.scrollTo(0, trackInfoScrollY);
			                    }
			                });
			            }
			        }
            	}
                break;
            case 3:
				if ((pending = pendingTrackItem) != null) {
					if (pending.type.isLiveStream()) {
                        // A live stream whose key equals the last recorded error skips the network
                        // fetch and shows the dialog with the item title only.
                        if (isNewError(pending.url)) {
                            pendingTrackItem = pending;
                            MetadataCallback callback = new MetadataCallback() {
                                public final void onMetadata(TrackInfo2 info) {
                                    showTrackInfo(pending, info);
                                }

                                public final void onError(String html, int code) {
                                    // Only error codes -3 and -1 are recorded; other errors leave
                                    // lastErrorHtml unchanged.
                                    if (code == -3 || code == -1) {
                                        lastErrorHtml = html;
                                    }
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(pending.url);
                            break;
                        }
                        showTrackInfo(pending, TrackInfo2.empty());
                    } else {
						pendingTrackItem = pending;
						TrackInfoCallback callback = new TrackInfoCallback() {
							public final void onTrackInfo(TrackInfo trackInfo) {
								removeDialog(3);
								pendingTrackItem = null;
								trackTitle = pending.title;
								if (trackInfo != null) {
									trackArtist = trackInfo.artist;
									trackAlbum = trackInfo.album;
									trackYear = trackInfo.year;
								} else {
									trackArtist = "";
									trackAlbum = "";
									trackYear = "";
								}
								trackShoutcast = "";
								trackDescription = pending.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								trackInfoTask = null;
				                showDialog(2);
							}
						};
						if (pending.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try {
								String filename = pending.url;
								String folder = playlist != null ? playlist.folder : null;
								// A non-empty playlist folder is prefixed to the asset name, so
								// "a.mp3" in folder "tones" opens "tones/a.mp3".
								if (folder != null && !"".equals(folder)) {
									filename = folder + "/" + filename;
								}
								AssetFileDescriptor assetFd = getAssets().openFd(filename);
								task.execute(assetFd);
								break;
							} catch (IOException ex) {
								ex.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
				                if (handler != null) {
									handler.post(new Runnable() {
										public final void run() {
											removeDialog(3);
											pendingTrackItem = null;
											trackInfoTask = null;
											trackTitle = pending.title;
											trackArtist = "";
											trackAlbum = "";
											trackYear = "";
											trackShoutcast = "";
											trackDescription = pending.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
							                showDialog(2);
										}
									});
                				}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(callback);
							trackInfoTask = task;
							task.execute(pending.url);
						}
					}
	            } else {
	            	// Without a pending item, for example after a restore that lost it, the
	            	// progress dialog is removed and an error toast shown.
	            	if (handler != null) {
						handler.post(new Runnable() {
							public final void run() {
	            				removeDialog(3);
			                	Toast.makeText(Audio266299.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
                	}
	            }
                break;
            case 0:
            case 1:
            default:
                break;
        }
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single; break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all; break;
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
					}
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
    @Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingPosition = -1;
	}

    @Override
    protected void onRestart() {
        super.onRestart();
    	if (playlistExpandable) {
    		AdManager.refresh();
			PlaylistStatus status = Audio266299_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.HOUR_IN_MILLIS * 24);
			}
		}
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

	}
	
    @Override
    public void onStart() {
        super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
        // Bind to SoundboardService
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.evretec.ringtones.soundboard.action.START", null,
					this, SoundboardService.class);
			serviceIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
    		filter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		filter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
    		filter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
    		filter.addAction("com.evretec.ringtones.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
	    }
		if (setRingtoneReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
    		filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
	    }
		if (playlistManagerReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266299.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("com.evretec.ringtones.Audio266299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("com.evretec.ringtones.Audio266299.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("com.evretec.ringtones.Audio266299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("com.evretec.ringtones.Audio266299.PlaylistManager.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
    }

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio266299_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistState();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady(int primary, int primaryDark) {
		if (primary != -1) {
			toolbarSwatch = primary;
		}
	}

	@Override
	protected void onUserLeaveHint() {
		if (audioService != null) {
			if (!retainingConfiguration) {
				if (audioService.isPlaying()) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * The playlist is published to the manager before the SAVE request is sent, so the manager
	 * saves this instance; the PLAYLIST_SAVED reply needs no handling.
	 */
	private void savePlaylistState() {
		Intent req = new Intent("com.evretec.ringtones.Audio266299.PlaylistManager.action.SAVE", null,
				this, Audio266299_PlaylistManager.class);
		req.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILENAME);
		Audio266299_PlaylistManager.setCurrentPlaylist(playlist);
		startService(req);
	}
	
	/**
	 * Stores the first fully visible row in this activity's private preferences. When none is
	 * fully visible, including an empty list, the -1 result is stored as 0.
	 */
	private void saveListScroll() {
		int index = 0;
		if (layoutManager != null) {
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor= prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the stored row, or row 0 when nothing was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * The stored preference comes first. The playlist's mode, then the service's, then SEQUENTIAL
	 * are used only when that lookup returns null, which happens only when no preferences object
	 * is available.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = loadShuffleModePref();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same precedence as getShuffleMode, ending at OFF.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = loadRepeatModePref();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private RepeatMode loadRepeatModePref() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
			// constant.
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * A missing key yields SEQUENTIAL.
	 */
	private ShuffleMode loadShuffleModePref() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
			// constant.
			shuffleMode = ShuffleMode.valueOf(prefs.getString("SHUFFLE_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * True when the service is known and holds the same playlist as this activity, the condition
	 * for sending track commands and for reacting to service broadcasts.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Before API 23 write access needs no runtime grant and is reported as true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = android.provider.Settings.System.canWrite(this);
		}
		return canWrite;
	}
	
	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephony = (telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasTelephony;
	}
	
	private static boolean isStorageMounted() {
		String externalStorageState = Environment.getExternalStorageState();
		boolean mounted = Environment.MEDIA_MOUNTED.equals(externalStorageState);
		return mounted;
	}

    /**
     * If the refresh menu item does not exist yet, the request is stored in startProgressWhenReady
     * and onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
    	boolean retry = true;
    	if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            retry = false;
        }
    	startProgressWhenReady = retry;	
    }

    /**
     * Also clears any deferred start so a later menu creation does not restart the spinner.
     */
    private void stopRefreshAnimation() {
    	if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	startProgressWhenReady = false;	
    }

	/**
	 * Matches the two SetRingtoneService result actions; neither branch takes any action.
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
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service plays this activity's playlist. STATE_CHANGED
	 * redraws all rows, POSITION_CHANGED moves the seek bar and time text, and ERROR shows the
	 * message in the status text; the now-playing and track-changed actions are accepted without
	 * effect.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistActive()) {
				return;
			}
		    if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
		    	String state = intent.getStringExtra("com.evretec.ringtones.extra.STATE");
				int playerType = intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
		    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    	if (adapter != null) {
		    		adapter.notifyDataSetChanged();
		    	}
		    } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
	    		if (seekBar != null) {
			        int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
	    			seekBar.setProgress(position);
	    			setCurrentTimeText(TimeFormatter.format(position));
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
	
	/**
	 * LOADED and EXPANDED both take the manager's current playlist, apply the repeat and shuffle
	 * modes, adopt it into the service and refresh the list; LOADED also saves it again.
	 * NOT_LOADED falls back to expanding the arrays. An ERROR broadcast stops the spinner only for
	 * ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evretec.ringtones.Audio266299.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        		// Computed before playlist is replaced, so it compares the service's list with the
        		// old playlist. It is false when the service is not connected.
        		boolean firstLoad = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist sourcePlaylist = Audio266299_PlaylistManager.getCurrentPlaylist();
				if (sourcePlaylist != null) {
					playlist = sourcePlaylist;
					// The modes come from preferences first, so they override whatever the loaded
					// file carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshListAdapter();
					savePlaylistState();
					// The service gets this playlist when it had none or had the previous one,
					// even if adoptPlaylist returned early without handing it over.
					if (firstLoad) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.evretec.ringtones.Audio266299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.evretec.ringtones.Audio266299.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	    		boolean firstLoad = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist sourcePlaylist = Audio266299_PlaylistManager.getCurrentPlaylist();
				if (sourcePlaylist != null) {
					playlist = sourcePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshListAdapter();
					if (firstLoad) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				stopRefreshAnimation();
			} else if ("com.evretec.ringtones.Audio266299.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.evretec.ringtones.Audio266299.PlaylistManager.broadcast.ERROR".equals(action)) {
				String strStatus = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
				if (strStatus != null) {
					// valueOf throws IllegalArgumentException for a status name that matches no
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
					switch (status) {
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
	 * Background pass that reconciles cache entries with files on disk and with playback, then
	 * redraws rows if anything changed. host must be set before execute. Pinned entries whose file
	 * is gone, or all pinned entries when caching is off, are unpinned. DOWNLOADED entries are
	 * pinned if their file exists and caching is on, and reset to NONE otherwise. With a service,
	 * QUEUED entries are downloaded when auto-download is on, stale PLAYING or STREAMING marks are
	 * set to STOPPED, and the current track gets PLAYING, STREAMING or PAUSED.
	 */
	final class CacheSyncTask extends AsyncTask {
        Audio266299 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = host.playlist;
            String url;
            CacheItem cacheItem;
            CacheState cacheState;
            boolean retainPinned, autoDownload, isCurrent, changed = false;
			if (playlist != null && host.cacheService != null) {
	    		retainPinned = CacheSettings.isCacheEnabled();
	    		autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (host.audioService != null) {
					boolean isSamePlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					// When the service plays another list, items are compared against
					// AudioItem.empty() instead of the service's current item.
					AudioItem audioItem = (isSamePlaylist ? host.audioService.getCurrentItem() : AudioItem.empty());
					boolean exists;
					int count = host.playlist.size();
					AudioItem item;
					for (int index = 0; index < count && !isCancelled(); index++) {
						item = host.playlist.getItem(index);
						if (item != null) {
							url = item.url;
	    					isCurrent = item.isSameAs(audioItem);
							if (host.cacheService.hasItem(url)) {
								cacheItem = host.cacheService.getCacheItem(url);
								if (cacheItem.pinned) {
									exists = false;
									if (retainPinned && host.cacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
										exists = (new File(host.cacheService.getFilePath(cacheItem.fileName))).exists();
									}
									if (!exists) {
										host.cacheService.setItemPinned(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean autoPinned = false;
									if (retainPinned && host.cacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
										autoPinned = (new File(host.cacheService.getFilePath(cacheItem.fileName))).exists();
									}
									if (autoPinned) {
										host.cacheService.setItemPinned(url, true);
									}
									else {
										host.cacheService.setItemStatus(url, CacheState.NONE);
									}
									changed = true;
								}
								// cacheState is taken from the entry as fetched before the updates
								// above.
								cacheState = cacheItem.state;
								if (autoDownload && cacheState == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										host.cacheService.downloadFile(item.url);
									}
								}
								else if (cacheState == CacheState.PLAYING
										|| cacheState == CacheState.STREAMING) {
									// Only the current item of the active list may keep a PLAYING
									// or STREAMING mark; every other item is set to STOPPED.
									if (!isSamePlaylist || !isCurrent) {
										host.cacheService.setItemStatus(url, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							if (isSamePlaylist && isCurrent) {
								if (host.audioService.isPlaying()) {
									if (host.audioService.isStreaming()) {
										host.cacheService.setItemStatus(url, CacheState.STREAMING);
									} else {
										host.cacheService.setItemStatus(url, CacheState.PLAYING);
									}
									changed = true;
								}
								else if (host.audioService.isPaused()) {
									host.cacheService.setItemStatus(url, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only pinning is reconciled. continue skips the changed
					// flag for entries left as they were.
					int count = host.playlist.size();
					AudioItem item;
					for (int index = 0; index < count && !isCancelled(); index++) {
						item = host.playlist.getItem(index);
						if (item != null) {
							url = item.url;
							if (host.cacheService.hasItem(url)) {
								cacheItem = host.cacheService.getCacheItem(url);
								if (cacheItem.pinned) {
									if (!(retainPinned && host.cacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& (new File(host.cacheService.getFilePath(cacheItem.fileName))).exists())) {
										host.cacheService.setItemPinned(url, false);
									}
									else {
										continue;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (retainPinned && host.cacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& (new File(host.cacheService.getFilePath(cacheItem.fileName))).exists()) {
										host.cacheService.setItemPinned(url, true);
									}
									else {
										host.cacheService.setItemStatus(url, CacheState.NONE);
									}
								}
								else {
									continue;
								}
								changed = true;
							}
						}
					}
				}
			}
            else if (host.playlist != null) {
				AudioCacheService service = host.cacheService;
			}
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is the boxed changed flag; rows are redrawn only when
            // something changed and the task was not cancelled.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
            	if (host.recyclerView != null) {
            		RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
            		if (adapter != null) {
            			adapter.notifyDataSetChanged();
            		}
            	}
            }
        }
    }

}
