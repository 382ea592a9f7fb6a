/*
 * Runs queued playlist jobs on a worker thread. LOAD reads a file into the static currentPlaylist,
 * EXPAND rebuilds that playlist from string-array resources named by four resource ids, and SAVE
 * writes currentPlaylist back to a file. Each transition is stored as a PlaylistStatus in the
 * status field and in this class's SharedPreferences file, which the static isLoading, isExpanding
 * and isSavingOrExpanding helpers read from any ContextWrapper. Results go out through
 * LocalBroadcastManager, with error broadcasts naming the status. A CANCEL intent is intercepted
 * in onStartCommand, which sets a flag and cancels the current loader and expander.
 */
package com.evretec.ringtones;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio266276_PlaylistManager extends IntentService {

	/**
	 * Holds the status last given to setStatus. It is read by sendError, the not-loaded broadcast
	 * and onDestroy, so it must be updated before any of them runs.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker assigns loader and expander while main-thread callbacks
	 * (onStartCommand, onDestroy) inspect and cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Raised only when onStartCommand sees CANCEL. onHandleIntent tests it after a load and before
	 * an expansion.
	 */
	private volatile boolean cancelled;

	/**
	 * Actions are built from this class's prefix. Extras instead share a common prefix.
	 */
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	public static final String EXTRA_FILENAME = "com.evretec.ringtones.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Kept private because only this class's broadcasts put the status name under this key.
	 */
	private static final String EXTRA_STATUS = "com.evretec.ringtones.PlaylistManager.extra.STATUS";

	/**
	 * Because these use the class prefix, receivers for these actions get only this class's
	 * broadcasts and not same-named ones under a different prefix.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	/**
	 * Preference file used only for the status under KEY_STATUS.
	 */
	private static final String PREFERENCES_NAME = "com.evretec.ringtones.Audio266276.PlaylistManager";

	private static final String KEY_STATUS = "STATUS";

	/**
	 * Static, so it survives past one service instance. LOAD and EXPAND overwrite it, EXPAND and
	 * SAVE read it, and setCurrentPlaylist can set it directly.
	 */
	private static Playlist currentPlaylist;

	public Audio266276_PlaylistManager() {
		super("Audio266276_PlaylistManager");
	}

	/**
	 * Creates an intent for action Load that loads the given playlist file
	 * regardless of its age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent;
		intent = new Intent(ACTION_LOAD, null, context, Audio266276_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check in loadPlaylistFile, which compares ages only when the limit
		// is positive.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Gives back the playlist, or null when the loader is cancelled or failed, the file is stale,
	 * or an I/O exception occurs. FRESH, STALE, NOT_FOUND or ERROR_LOADING is stored, but cancel
	 * and failure keep the LOADING set by the caller.
	 */
	private Playlist loadPlaylistFile(final String filename, final long maxAgeMillis) {
		Playlist result = null;
		PlaylistStatus resultStatus = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return result;
		}

		try {
			{
				long fileAge;
				final long now;

				// The clock is read before loading, so the time spent loading is not added to the
				// file's age.
				now = System.currentTimeMillis();

				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					return result;
				}

				// If the limit is 86,400,000 ms (one day) and the file was written 36 hours ago,
				// fileAge is 129,600,000, above the limit, so the file is STALE. A negative age
				// from a future timestamp is treated as stale too.
				fileAge = now - loader.timestamp;
				if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
					// file is stale - not loaded
					setStatus(PlaylistStatus.STALE);
					return result;
				}
			}
			result = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// AudioService is told before the caller broadcasts the load and sets currentPlaylist.
			AudioService.onPlaylistLoaded(result);
			return result;
		} catch (FileNotFoundException e) {
			resultStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			resultStatus = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(resultStatus);
		return result;
	}

	/**
	 * Falls back to UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences;
		preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME,
			MODE_PRIVATE);
		if (preferences != null && preferences.contains(KEY_STATUS)) {
			final String statusName;
			statusName = preferences.getString(KEY_STATUS,
				PlaylistStatus.UNKNOWN.name());
			// Enum.valueOf throws IllegalArgumentException if the stored name is not a
			// PlaylistStatus constant.
			result = Enum.valueOf(PlaylistStatus.class, statusName);
		}
		return result;
	}

	public static String getPrefix() {
		return "com.evretec.ringtones.Audio266276.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio266276_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Missing input, meaning a null playlist or a null or empty filename, is reported as
	 * ERROR_SAVING without building a loader.
	 */
	private void savePlaylistFile(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Saving goes through the shared loader field, so a CANCEL marks it cancelled. onDestroy
		// skips it while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}

	/**
	 * Updating the field first keeps sendError's reported status equal to what readStatus returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		writeStatus(KEY_STATUS, this.status);
	}

	private void sendPlaylistSaved(final String filename) {
		final Intent intent;
		intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	@SuppressWarnings("SameParameterValue")
	private void writeStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences preferences;
		preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor;
			editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit blocks until the write completes, so the stored status is current before
				// the next step.
				editor.commit();
			}
		}
	}

	/**
	 * Always puts the current status name. It adds filename and playlist id only when they are not
	 * null.
	 */
	private void sendError(final String filename, final String playlistId) {
		final Intent intent;
		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(Audio266276_PlaylistManager.EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(Audio266276_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Treats EXPANDING as loading too, so either phase reads as busy.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set up once here. All broadcasts depend on it, and onCreate runs before any intent is
		// handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Leaves a saving loader running so the file write can complete. Loads and expansions
		// still pending or running are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread.
	 *
	 * @param intent The value passed to {@link Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			final String filename;
			final long maxAgeMillis;

			setStatus(PlaylistStatus.LOADING);

			filename = intent.getStringExtra(EXTRA_FILENAME);
			// The max age is one day (AlarmManager.INTERVAL_DAY) when the intent does not set it.
			maxAgeMillis = intent.getLongExtra(
				EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);

			// After the load, the flag, the loader and the expander are each checked for
			// cancellation. Any hit is reported as CANCELLED_LOADING.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendError(filename, null);
				return;
			}

			if (loader != null && loader.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendError(filename, null);
				return;
			}

			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendError(filename, null);
				return;
			}

			if (playlist != null) {
				final Intent resultIntent;
				resultIntent = new Intent();
				resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored as currentPlaylist so that later EXPAND and SAVE intents operate on it.
				currentPlaylist = playlist;
				resultIntent.putExtra(EXTRA_FILENAME, filename);
				resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				localBroadcastManager.sendBroadcast(resultIntent);
			} else {
				final Intent failedIntent;
				failedIntent = new Intent();
				failedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers the reason, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				failedIntent.putExtra(EXTRA_STATUS, status.name());
				failedIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(failedIntent);
			}

		} else if (ACTION_EXPAND.equals(action)) {

			String filename = null;
			Boolean saveAfter = false;

			setStatus(PlaylistStatus.EXPANDING);

			{ // block to scope local variables

				// Needs a playlist from LOAD or setCurrentPlaylist. Without one, it sets
				// ERROR_EXPANDING and broadcasts an error with neither filename nor id.
				final Playlist playlist = currentPlaylist;

				String playlistId = null;

				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;

				if (playlist != null) {
					playlistId = playlist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off regardless of the extra. A null filename
					// with the extra set still goes to savePlaylistFile, which answers
					// ERROR_SAVING.
					saveAfter = "".equals(filename)
						? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}

				Playlist expandedPlaylist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources res;
					res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id,
							playlist.name);
						if (expander != null) {
							final String[] files;
							final String[] titles;
							final String[] descriptions;
							final String[] trackTypes;

							// Each resource id names a string array. addTracks joins the arrays
							// into tracks, and description, category, version and repeat mode are
							// carried over from the source playlist.
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);

							expander.description = playlist.description;
							expander.category = playlist.category;
							expander.version = playlist.version;
							expander.repeatMode = playlist.repeatMode;
							expandedPlaylist = expander.addTracks(files, titles,
								descriptions, trackTypes).build();
						}
					}
				}

				// A cancel during addTracks or build is visible only through the expander, and it
				// takes priority over a built playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						final Intent resultIntent;
						resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before broadcasting, so receivers calling
						// getCurrentPlaylist get the expanded playlist.
						currentPlaylist = expandedPlaylist;
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(resultIntent);
					}

					// The optional save follows the EXPANDED broadcast, so listeners get the
					// expansion result first.
					if (saveAfter) {
						savePlaylistFile(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);
				}
			}

		} else if (ACTION_SAVE.equals(action)) {
			String filename = null;

			// SAVING is set here, and savePlaylistFile may replace it with ERROR_SAVING straight
			// away.
			setStatus(PlaylistStatus.SAVING);

			filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylistFile(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * Handles cancellation right away, before queued intents reach the
	 * worker thread.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Executes on the main thread as the intent arrives, ahead of the queue, so a
				// running job observes the flag and the cancelled loader or expander.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Requests a stop. The CANCEL intent still goes to super and reaches
				// onHandleIntent, where its branch is empty.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
