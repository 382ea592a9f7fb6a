/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file
 * and publishes it if its timestamp is recent enough, EXPAND rebuilds the loaded playlist with
 * tracks from four string-array resources, and SAVE writes the loaded playlist to a file. Jobs
 * hand results to each other through the static loadedPlaylist field, so EXPAND and SAVE act only
 * on what an earlier LOAD, EXPAND or setLoadedPlaylist left there. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, which the static helpers read,
 * and each outcome goes out as a local broadcast. CANCEL is handled in onStartCommand on the main
 * thread, so it can flag a loader or expander while a job is still running.
 */
package com.evretec.ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 *
 */
public class Audio266246_PlaylistManager extends IntentService {

	/**
	 * Actions accepted by onStartCommand and onHandleIntent; each begins with the string
	 * getActionPrefix returns.
	 */
	public static final String ACTION_LOAD = "com.evretec.ringtones.Audio266246.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.evretec.ringtones.Audio266246.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.evretec.ringtones.Audio266246.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.evretec.ringtones.Audio266246.PlaylistManager.action.SAVE";

	/**
	 * Extra keys use one shared prefix without the numbered part, so receivers read the same keys
	 * from every broadcast of this class.
	 */
	private static final String EXTRA_FILENAME = "com.evretec.ringtones.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Resource ids of the string arrays read by EXPAND; each defaults to 0 when absent, and all
	 * four arrays go to the expander together.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Maximum playlist age for LOAD in milliseconds; zero or less accepts any age, and one day is
	 * used when the extra is missing.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Read only when the EXPAND filename is not the empty string; when true, the expanded playlist
	 * is saved under that filename.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.evretec.ringtones.Audio266246.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.evretec.ringtones.Audio266246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.evretec.ringtones.Audio266246.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = "com.evretec.ringtones.Audio266246.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_PLAYLIST_SAVED = "com.evretec.ringtones.Audio266246.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Carries the status name on ERROR and PLAYLIST_NOT_LOADED broadcasts, so receivers can tell
	 * NOT_FOUND, STALE, cancelled and error cases apart.
	 */
	private static final String EXTRA_STATUS = "com.evretec.ringtones.PlaylistManager.extra.STATUS";
	
	/**
	 * Preferences file holding the last status under KEY_STATUS, so readStatus can report progress
	 * without a reference to the service instance.
	 */
	private static final String PREFS_NAME = "com.evretec.ringtones.Audio266246.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set in onCreate; every broadcast helper uses it, so none of them may run before onCreate.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio266246_PlaylistManager() {
		super("Audio266246_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent with a max age of 0, so the file is accepted however old its
	 * timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {		
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio266246_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this class, so later LOAD and
	 * EXPAND jobs on the same instance also report a cancel.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile so that onStartCommand and onDestroy on the main thread see the loader or expander
	 * the worker is using and can flag it cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Reads the file with a new loader and returns the playlist only when the load was not
	 * cancelled, did not fail and passes the age test; otherwise it returns null after setting
	 * NOT_FOUND, ERROR_LOADING or STALE, or leaves LOADING if the loader was cancelled or failed
	 * without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			
			try {
				// The clock is read before load, so the age is measured from the start of the
				// read.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					//loader has been cancelled or paused
				} else {					
					
					long age = now - playlistLoader.timestamp;
					
					// Example: a maxAge of one day (86,400,000 ms) and a timestamp two hours old
					// give an age of 7,200,000, which passes and yields FRESH; a timestamp later
					// than now gives a negative age and STALE, unless maxAge is zero or less.
					if (maxAge <= 0L || age >= 0L && age <= maxAge) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The service is told about the playlist before onHandleIntent sends the
						// LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				
			} catch(FileNotFoundException fe) {
				// A missing file gets its own NOT_FOUND status; this catch comes before the
				// IOException one, which would otherwise take it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever written; stored values come only from putStatus via
	 * name(), so valueOf maps them back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sharedPreferences = 
			context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Matches the start of every ACTION_ constant of this class, so callers can test an action by
	 * its prefix.
	 */
	public static String getActionPrefix() {
		return "com.evretec.ringtones.Audio266246.PlaylistManager.";
	}
	
	/**
	 * Shared across jobs and service instances: LOAD and EXPAND replace it on success, EXPAND and
	 * SAVE read it, and setLoadedPlaylist lets other code set it.
	 */
	private static Playlist loadedPlaylist;
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * On success sets SAVED and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty
	 * filename, or an IOException falls through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// Kept in the shared field so onDestroy sees it, and the SAVING status set above stops
			// onDestroy from cancelling this write.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader == null) {
				return;
			}
				
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);

		sendError(filename, null);
	}

	/**
	 * Keeps the field and the preferences in step: the field feeds broadcast extras, and the
	 * preferences feed the static is-queries.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(KEY_STATUS, status);
	}
	
	private void sendPlaylistSaved(String filename) {
		Intent loadIntent = new Intent();
		loadIntent.setAction(ACTION_PLAYLIST_SAVED);
		loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(loadIntent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		final SharedPreferences sharedPreferences = 
			this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a readStatus call made
				// afterwards sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * A null filename or id is left out of the intent; the status extra is whatever setStatus
	 * stored last, so callers set the failure status first.
	 */
	private void sendError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as busy both here and in isSaving, as well as in isExpanding.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while SAVING, so a write in progress is not cancelled; otherwise
		// a running or pending loader and a running or pending expander are cancelled as the
		// service stops.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// An empty or missing filename fails at once with ERROR_LOADING; otherwise the result
			// is checked for cancellation before LOADED or NOT_LOADED is sent.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}
				
				// A cancel takes precedence over a result: even with a playlist in hand,
				// CANCELLED_LOADING is reported and loadedPlaylist is left unchanged.
				if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					return;
				}
				
				if (playlist != null) {		
					if (playlist != null) {
						Intent loadIntent = new Intent();
						loadIntent.setAction(ACTION_PLAYLIST_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast, so receivers calling getLoadedPlaylist
						// see the new playlist.
						loadedPlaylist = playlist;
						loadIntent.putExtra(EXTRA_FILENAME, filename);
						loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadIntent);
					}			
				} else {
					Intent loadIntent = new Intent();
					loadIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
					// the loader failed without throwing.
					loadIntent.putExtra(EXTRA_STATUS, status.name());
					loadIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(loadIntent);
					
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND needs a loaded playlist and otherwise ends in ERROR_EXPANDING with no
				// ids; the new playlist keeps the loaded one's id and name.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				final Resources res = getResources();
				
				final Playlist loadedPlaylist = getLoadedPlaylist();
				if (loadedPlaylist != null) {
					
					String playlistId = loadedPlaylist.id;
					
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					boolean saveAfterExpanding = false;
					// A missing filename is null rather than empty, so the flag is still read;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist == null) {
					} else if (res != null) {
						
						playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
						
						if (playlistExpander != null) {
							
							// Each of the four ids must name a string-array resource; 0 is not a
							// valid resource id, so getStringArray throws
							// Resources.NotFoundException for any id left out.
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// carry the loaded playlist's attributes over to the expanded one
							playlistExpander.description = loadedPlaylist.description;
							playlistExpander.author = loadedPlaylist.author;
							playlistExpander.category = loadedPlaylist.category;
							playlistExpander.artwork = loadedPlaylist.artwork;
							
						    playlist = playlistExpander
									.addTracks(
											files, 
											titles, 
											descriptions, 
											trackTypes
									)
									.build();
						}
					}
					
					// A cancel that arrived during addTracks or build is checked first, so a built
					// playlist is dropped in that case.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					} else if (playlist != null){
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist; the static field is
						// replaced below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent expandIntent = new Intent();
							expandIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, so a later SAVE writes the expanded
							// tracks.
							Audio266246_PlaylistManager.loadedPlaylist = playlist;
							expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandIntent);
							
						} 
						// Runs after the EXPANDED broadcast, so the SAVED or ERROR broadcast from
						// savePlaylist follows it.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
				

			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before any check; savePlaylist sets it again and then moves to
				// SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = getLoadedPlaylist();
				
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				//this should be handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread because onHandleIntent only reaches it
			// after the current job ends; it flags the loader and expander and then stops the
			// service, whose onDestroy cancels them again if they are still running.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// super still queues the intent, so a CANCEL also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
