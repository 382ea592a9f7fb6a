package com.evretec.ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.evretec.ringtones.Playlist.PlaylistExpander;
import com.evretec.ringtones.Playlist.PlaylistLoader;
import com.evretec.ringtones.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Status is
 * kept in a private preferences file so that static queries can read it without a service
 * instance. Results go out as local broadcasts.
 */
public class Audio266251_PlaylistManager extends IntentService {
// Intent actions
// Load the specified playlist file
// The list of parameters must include:
// EXTRA_FILENAME	string	The filename
private static final String ACTION_LOAD =
        "com.evretec.ringtones.Audio266251.PlaylistManager.action.LOAD";
// Expand the playlist into all of the component audio tracks
private static final String ACTION_EXPAND =
        "com.evretec.ringtones.Audio266251.PlaylistManager.action.EXPAND";
// Save the currently loaded playlist to a file
private static final String ACTION_SAVE =
        "com.evretec.ringtones.Audio266251.PlaylistManager.action.SAVE";
// Cancel loading or expanding of the playlist
private static final String ACTION_CANCEL =
        "com.evretec.ringtones.Audio266251.PlaylistManager.action.CANCEL";
// The broadcast actions
private static final String PLAYLIST_LOADED =
        "com.evretec.ringtones.Audio266251.PlaylistManager.broadcast.PLAYLIST_LOADED";
private static final String PLAYLIST_NOT_LOADED =
        "com.evretec.ringtones.Audio266251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
private static final String PLAYLIST_EXPANDED =
        "com.evretec.ringtones.Audio266251.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
private static final String PLAYLIST_SAVED =
        "com.evretec.ringtones.Audio266251.PlaylistManager.broadcast.PLAYLIST_SAVED";
private static final String PLAYLIST_ERROR =
        "com.evretec.ringtones.Audio266251.PlaylistManager.broadcast.ERROR";
// The intent extras
private static final String EXTRA_FILENAME = "com.evretec.ringtones.PlaylistManager.extra.FILENAME";
/**
 * Extra keys carry no class number, so every manager class shares the same keys. Only the actions
 * and the preferences file are numbered.
 */
private static final String EXTRA_MAX_AGE_MILLISECS  = "com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
private static final String EXTRA_FILES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID";
private static final String EXTRA_TITLES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID";
private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
private static final String EXTRA_TRACK_TYPES_RES_ID  = "com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
private static final String EXTRA_STATUS = "com.evretec.ringtones.PlaylistManager.extra.STATUS";
private static final String EXTRA_PLAYLIST_ID = "com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID";
private static final String STATUS = "STATUS";

// Preferences
private static final String PLAYLIST_MANAGER_PREFERENCES = "com.evretec.ringtones.Audio266251.PlaylistManager";

// Fields
private volatile PlaylistLoader loader;
/**
 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
 * onHandleIntent reads and writes them on the worker thread.
 */
private volatile PlaylistExpander expander;
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
private volatile boolean cancelled;
private LocalBroadcastManager broadcaster;
// The most recently loaded or expanded playlist
private static Playlist currentPlaylist = null;

public Audio266251_PlaylistManager() {
	// The name is given to the worker thread.
	super("Audio266251_PlaylistManager");
}

/**
 * Builds a load request with a maximum age of 0, which turns the staleness check off. A request
 * without this extra gets 24 hours instead.
 */
static Intent newLoadIntent(Context context, String fileName) {
	Intent intent = new Intent(ACTION_LOAD, null, context, Audio266251_PlaylistManager.class);
	intent.putExtra(EXTRA_FILENAME, fileName);
	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	return intent;
}

/**
 * Returns a playlist only when loading finished, was not cancelled and the file is fresh enough.
 * Otherwise it returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING when those cases
 * occur.
 */
private Playlist loadPlaylist(String fileName, long maxAgeInMilliseconds) {
	Playlist playlist = null;
	loader = new PlaylistLoader();
	if (loader != null) {
		try {
			// Get the current time
			long currentTimeInMilliseconds = System.currentTimeMillis();

			// Load the playlist
			loader.load(this, fileName);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// See if the file is stale
				boolean isStale;
				// Age is measured from the time taken before loading began. Example: a timestamp
				// 1,000 ms before that time, with a maximum of 86,400,000, gives an age of 1,000,
				// which is fresh.
				long fileAgeInMilliseconds = currentTimeInMilliseconds - loader.timestamp;
				// Maximum age of 0 milliseconds means don't check staleness
				if (maxAgeInMilliseconds > 0 && (fileAgeInMilliseconds < 0 || fileAgeInMilliseconds > maxAgeInMilliseconds)) {
					// A negative age means the timestamp is later than now. It counts as stale
					// too, but only when a maximum age is set.
					isStale = true;
				} else {
					isStale = false;
				}
				// Return null if the file is stale
				if (isStale) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				// Create the playlist
				playlist = loader.getPlaylist(this);

				// AudioService is told here, before any broadcast. currentPlaylist is set later,
				// in onHandleIntent.
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
            }

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
			e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
    }
    return playlist;
}

/**
 * Returns the status last written by setStatus, or UNKNOWN if none is stored. The stored text must
 * be the name of a PlaylistStatus constant, because valueOf throws on anything else.
 */
static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
	SharedPreferences preferences =
			contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
	if (preferences != null) {
		if (preferences.contains(STATUS)) {
			String statusString = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(statusString);
		}
	}
	return playlistStatus;
}

/**
 * Matches the start of every action and broadcast string in this class, so receivers can filter on
 * it.
 */
public static String getActionPrefix() {
	return "com.evretec.ringtones.Audio266251.PlaylistManager.";
}

static void setCurrentPlaylist(Playlist playlist) {
	currentPlaylist = playlist;
}

/**
 * Every path that does not reach a successful save ends in ERROR_SAVING plus an error broadcast: a
 * null playlist, a null or empty filename, or an IOException.
 */
private void savePlaylist(Playlist playlist, String fileName) {
	boolean isSaved = false;
	if (playlist != null && fileName != null && !"".equals(fileName)) {
		setStatus(PlaylistStatus.SAVING);
		// Replacing loader lets onDestroy see the save. The SAVING status keeps onDestroy from
		// cancelling it.
		loader = new PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				isSaved = true;
				// Broadcast to notify the caller the playlist has been saved
				broadcastSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			return;
		}
	}
	if (!isSaved) {
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Broadcast to notify the caller there was an error saving the playlist
		broadcastError(fileName, null);
	}
}

/**
 * Keeps the field and the stored copy in step. broadcastError and PLAYLIST_NOT_LOADED read the
 * field, while the static queries read the stored copy.
 */
private void setStatus(PlaylistStatus playlistStatus) {
	status = playlistStatus;
	storeStatus(STATUS, status);
}

private void broadcastSaved(String fileName) {
	Intent broadcastIntent = new Intent();
	broadcastIntent.setAction(PLAYLIST_SAVED);
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
	broadcaster.sendBroadcast(broadcastIntent);
}

private void storeStatus(String key, PlaylistStatus playlistStatus) {
	SharedPreferences preferences =
			getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
	if (preferences != null) {
		SharedPreferences.Editor editor = preferences.edit();
		if (editor != null) {
			editor.putString(key, playlistStatus.name());
			// commit writes synchronously, so a readStatus call made right after this sees the new
			// value.
			editor.commit();
		}
	}
}

/**
 * Reports the current status field, so callers must call setStatus first.
 */
private void broadcastError(String fileName, String playlistId) {
	Intent broadcastIntent = new Intent();
	broadcastIntent.setAction(PLAYLIST_ERROR);
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	if (fileName != null) {
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
	}
	if (playlistId != null) {
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	}
	broadcaster.sendBroadcast(broadcastIntent);
}

static Playlist getCurrentPlaylist() {
	return currentPlaylist;
}

/**
 * These checks read the stored status, so they work from any context without a running service.
 */
static boolean isExpanding(ContextWrapper contextWrapper) {
	boolean expanding = false;
	PlaylistStatus status =
			readStatus(contextWrapper);
	if (status == PlaylistStatus.EXPANDING) {
		expanding = true;
	}
	return expanding;
}

static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
	boolean isLoadingOrExpanding = false;
	PlaylistStatus status =
			readStatus(contextWrapper);
	if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
		isLoadingOrExpanding = true;
	}
	return isLoadingOrExpanding;
}

static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
	boolean isSavingOrExpanding = false;
	PlaylistStatus status =
			readStatus(contextWrapper);
	if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
		isSavingOrExpanding = true;
	}
	return isSavingOrExpanding;
}

@Override
public void onCreate() {
	super.onCreate();
	broadcaster = LocalBroadcastManager.getInstance(this);
}

/**
 * Runs on the main thread and only marks the loader and expander as cancelled.
 */
@Override
public void onDestroy() {
	// Cancel the loader unless it is saving
	if (status != PlaylistStatus.SAVING &&
			loader != null && (loader.isRunning() || loader.isPending())) {
		loader.state = LoaderState.CANCELLED;
	}
	// Cancel the expander
	if (expander != null && (expander.isRunning() || expander.isPending())) {
		expander.cancel();
	}
	super.onDestroy();
}

@Override
protected void onHandleIntent(Intent intent) {
	// Each intent is handled in full before the next queued one starts.
	if (intent != null) {
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Without this extra the maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms. A value
			// of 0 turns the check off.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
			if (fileName != null && !"".equals(fileName)) {
				// loadPlaylist returns null both on cancel and on failure, so cancellation is
				// tested first. The cancelled flag may have been set from the main thread while
				// loading ran.
				final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
				// Check whether loading was cancelled
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// Broadcast to notify the caller the playlist loading has been cancelled
					broadcastError(fileName, null);
					// Return if the playlist loading was cancelled
					return;
				}
				if (playlist != null) {

					// Broadcast to notify the caller the playlist has been loaded
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending so that receivers calling getCurrentPlaylist see the
						// new playlist.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// EXTRA_STATUS tells the receiver why loading failed, for example STALE or
					// NOT_FOUND.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else {
				// Reached for a null or empty filename.
				setStatus(PlaylistStatus.ERROR_LOADING);
				// Broadcast to notify the caller there was an error loading the playlist
				broadcastError(fileName, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final String fileName;
			// Expansion always starts from the playlist last loaded or expanded. Without one it
			// ends in ERROR_EXPANDING.
			Playlist basePlaylist = currentPlaylist;
			// Execute only if the base playlist is not null
			if (basePlaylist != null) {
				final String playlistId = basePlaylist.id;
				// All four resource ids must be supplied, because getStringArray throws
				// Resources.NotFoundException for the default 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean save = false;
				// An empty filename turns saving off. A null one is left to savePlaylist, which
				// reports ERROR_SAVING.
				if (!"".equals(fileName)) {
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				// cancelled stays set for the life of this service instance, so later queued
				// requests see it too.
				Playlist playlist = null;
				// Check whether the manager was cancelled
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Broadcast to notify the caller the playlist expansion has been cancelled
					broadcastError(null, basePlaylist.id);
					return;
				}
				// Create and expand the playlist
				else if (basePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Create the expander
						expander = new PlaylistExpander(basePlaylist.id, basePlaylist.name);
						if (expander != null) {
							// Get the track resources named by the intent
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Copy the base playlist's metadata
							expander.description = basePlaylist.description;
							expander.category = basePlaylist.category;
							expander.version = basePlaylist.version;
							expander.author = basePlaylist.author;
							// Cancellation is checked again after this because a cancel can arrive
							// while expand runs.
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Check whether the expander was cancelled
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Broadcast to notify the caller the playlist expansion has been cancelled
					broadcastError(null, playlistId);
					// Return if the expander was cancelled
					return;
				}
				if (playlist != null) {
					// Set the status to expanded
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, which becomes
					// currentPlaylist just below.
					AudioService.onPlaylistExpanded(playlist);

					// Broadcast to notify the caller the playlist has been expanded
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// Save the expanded playlist if requested
					if (save) {
						// Runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
						// first and the save result afterward.
						savePlaylist(playlist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Broadcast to notify the caller there was an error expanding the playlist
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// Broadcast to notify the caller there was an error expanding the playlist
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds, whether loaded or expanded. A null playlist
			// gives ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, fileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
}

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
	if (intent != null) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread, so a cancel takes effect while the worker is busy instead
            // of waiting its turn in the queue.
            cancelled = true;
			// Ask the loader and expander to cancel
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stop the service
			stopSelf();
		}
	}
	// The cancel intent is still queued, and onHandleIntent ignores it.
	return super.onStartCommand(intent, flags, startId);
}
}
