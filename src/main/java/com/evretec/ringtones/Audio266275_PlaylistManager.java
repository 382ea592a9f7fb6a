/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a playlist file into the
 * static currentPlaylist, EXPAND rebuilds that playlist from four string-array resources, and SAVE
 * writes currentPlaylist to a file. Each step records a PlaylistStatus in the status field and in
 * a private SharedPreferences file, so the static isLoading, isExpanding and isSavingOrExpanding
 * helpers can query progress from any ContextWrapper. Outcomes go out as local broadcasts, and
 * error broadcasts carry the status name as the reason. CANCEL is caught in onStartCommand on the
 * main thread, which flags the worker and cancels the live loader and expander.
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

public class Audio266275_PlaylistManager extends IntentService {

	/**
	 * Holds the last status passed to setStatus. sendError and the not-loaded broadcast read it,
	 * so it must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread replaces loader and expander while onStartCommand and
	 * onDestroy read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set only by a CANCEL intent in onStartCommand. The worker checks it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * Actions carry this class's own prefix, while the extras below share one common prefix.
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
	 * Private: only broadcasts from this class put the status name under this key.
	 */
	private static final String EXTRA_STATUS = "com.evretec.ringtones.PlaylistManager.extra.STATUS";

	/**
	 * Broadcast actions use the class prefix, so a receiver matches only this class's broadcasts
	 * and not same-named ones built from a different prefix.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	/**
	 * Per-class preference file whose only entry is the status under KEY_STATUS.
	 */
	private static final String PREFERENCES_NAME = "com.evretec.ringtones.Audio266275.PlaylistManager";

	private static final String KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance. LOAD and EXPAND replace it, SAVE and
	 * EXPAND read it, and setCurrentPlaylist lets callers seed it.
	 */
	private static Playlist currentPlaylist;

	public Audio266275_PlaylistManager() {
		super("Audio266275_PlaylistManager");
	}

	/**
	 * Creates an intent for action Load that loads the given playlist file
	 * regardless of its age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent;
		intent = new Intent(ACTION_LOAD, null, context, Audio266275_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylistFile skip its age check, because that check runs only
		// when the max age is above zero.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the loaded playlist, or null on cancellation, failure, staleness or an I/O
	 * exception. It sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, except on cancel or failure,
	 * where the caller's LOADING status is kept.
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

				// now is taken before load, so the time spent reading the file does not count
				// toward its age.
				now = System.currentTimeMillis();

				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					return result;
				}

				// With the one-day default of 86,400,000 ms, a file stamped two days ago gives
				// fileAge 172,800,000, which exceeds the limit and is reported STALE. A timestamp
				// in the future gives a negative age and counts as stale too.
				fileAge = now - loader.timestamp;
				if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
					// file is stale - not loaded
					setStatus(PlaylistStatus.STALE);
					return result;
				}
			}
			result = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// AudioService hears about the playlist here, before the caller broadcasts
			// BROADCAST_PLAYLIST_LOADED and stores the playlist as currentPlaylist.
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
	 * Reads the persisted status and gives UNKNOWN when no status was ever written to this
	 * preference file.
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
			// A stored name that matches no PlaylistStatus constant makes Enum.valueOf throw
			// IllegalArgumentException.
			result = Enum.valueOf(PlaylistStatus.class, statusName);
		}
		return result;
	}

	public static String getPrefix() {
		return "com.evretec.ringtones.Audio266275.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio266275_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error broadcast
	 * before any loader is created.
	 */
	private void savePlaylistFile(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The save reuses the loader field, so a CANCEL during a save marks this loader cancelled
		// as well. onDestroy leaves it alone while the status is SAVING.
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
	 * Sets the field before persisting, so a following sendError reports the same status that
	 * readStatus will return.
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
				// commit writes synchronously, so the new status is stored before the worker moves
				// on to the next step or broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * The error broadcast always carries the current status name. Filename and playlist id are
	 * added only when they are non-null.
	 */
	private void sendError(final String filename, final String playlistId) {
		final Intent intent;
		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(Audio266275_PlaylistManager.EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(Audio266275_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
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
	 * EXPANDING also counts as loading, so callers see the playlist as busy during either phase.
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
		// Obtained once here. Every broadcast method relies on it being set before onHandleIntent
		// runs.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is not cancelled on destroy, so a save in progress is left to
		// finish. Pending or running loads and expansions are cancelled.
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
			// Without an explicit extra, the max age defaults to one day
			// (AlarmManager.INTERVAL_DAY).
			maxAgeMillis = intent.getLongExtra(
				EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);

			// Cancellation is checked three ways after loading: through the flag, the loader and
			// the expander. Any one of them turns the outcome into CANCELLED_LOADING with an error
			// broadcast.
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
				// The loaded playlist becomes the shared currentPlaylist that later EXPAND and
				// SAVE intents work on.
				currentPlaylist = playlist;
				resultIntent.putExtra(EXTRA_FILENAME, filename);
				resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				localBroadcastManager.sendBroadcast(resultIntent);
			} else {
				final Intent failedIntent;
				failedIntent = new Intent();
				failedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Receivers learn why loading failed from this status, for example STALE or
				// NOT_FOUND.
				failedIntent.putExtra(EXTRA_STATUS, status.name());
				failedIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(failedIntent);
			}

		} else if (ACTION_EXPAND.equals(action)) {

			String filename = null;
			Boolean saveAfter = false;

			setStatus(PlaylistStatus.EXPANDING);

			{ // block to scope local variables

				// EXPAND works only on a playlist already set by LOAD or setCurrentPlaylist. With
				// none, it reports ERROR_EXPANDING and stops.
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
					// An empty filename disables saving whatever the extra says. A null filename
					// with the extra true still reaches savePlaylistFile, which reports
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

							// The four resource ids name string arrays whose entries addTracks
							// combines into tracks. The original playlist's metadata is copied so
							// the expanded one keeps it.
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

				// A cancel that lands during addTracks or build shows up only through the
				// expander, and it wins over any playlist that was built.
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
						// The expanded playlist replaces currentPlaylist before the broadcast, so
						// a receiver calling getCurrentPlaylist sees the new one.
						currentPlaylist = expandedPlaylist;
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(resultIntent);
					}

					// Saving runs after the EXPANDED broadcast, so listeners get the expansion
					// result before the status moves to SAVING.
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

			// Status is SAVING from here, even though savePlaylistFile may switch it to
			// ERROR_SAVING at once.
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
				// Runs on the main thread before the intent is queued, so a job already on the
				// worker sees the flag and the cancelled loader or expander.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf requests that the service stop. The intent is still passed to super,
				// and the CANCEL branch of onHandleIntent does nothing.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
