package com.evretec.ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A lightweight <tt>IntentService</tt> that can load, expand and save {@link Playlist}s in the background
 */

public class Audio266263_PlaylistManager extends IntentService {

	/**
	 * These four fields are written on the worker thread that runs onHandleIntent and on the main
	 * thread by onStartCommand and onDestroy. They are volatile so each change is visible across
	 * those threads.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives this service instance and stays reachable through
	 * getLoadedPlaylist after the service stops. It changes only through setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * keys for {@link SharedPreferences}
	 */
	public static interface Prefs {
		/**
		 * Status is persisted under this name so readStatus can report it to any component, even
		 * when the service is not running.
		 */
		public final static String PREFS = "com.evretec.ringtones.Audio266263.PlaylistManager";
		public final static String STATUS = "STATUS";
	}

	/**
	 * Valid actions
	 */
	public static interface Action {
		public final static String LOAD = "com.evretec.ringtones.Audio266263.PlaylistManager.action.LOAD";
		public final static String SAVE = "com.evretec.ringtones.Audio266263.PlaylistManager.action.SAVE";
		public final static String EXPAND = "com.evretec.ringtones.Audio266263.PlaylistManager.action.EXPAND";
		public final static String CANCEL = "com.evretec.ringtones.Audio266263.PlaylistManager.action.CANCEL";
	}

	/**
	 * Broadcast messages
	 */
	public static interface Broadcast {
		public final static String PLAYLIST_LOADED = "com.evretec.ringtones.Audio266263.PlaylistManager.broadcast.PLAYLIST_LOADED";
		public final static String PLAYLIST_NOT_LOADED = "com.evretec.ringtones.Audio266263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		public final static String PLAYLIST_SAVED = "com.evretec.ringtones.Audio266263.PlaylistManager.broadcast.PLAYLIST_SAVED";
		public final static String PLAYLIST_EXPANDED = "com.evretec.ringtones.Audio266263.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		public final static String ERROR = "com.evretec.ringtones.Audio266263.PlaylistManager.broadcast.ERROR";
	}

	/**
	 * Extras
	 */
	public static interface Extra {
		/**
		 * Unlike the action and broadcast names, these extra keys carry no class-specific segment,
		 * so the same keys are shared with other PlaylistManager classes.
		 */
		public final static String FILENAME = "com.evretec.ringtones.PlaylistManager.extra.FILENAME";
		public final static String PLAYLIST_ID = "com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID";
		public final static String STATUS = "com.evretec.ringtones.PlaylistManager.extra.STATUS";
		public final static String TITLES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID";
		public final static String TRACK_TYPES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		public final static String DESCRIPTIONS_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public final static String FILES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID";
		public final static String MAX_AGE_MILLISECS = "com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
		public final static String SAVE_AFTER_EXPANDING = "com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}

	/**
	 * Returns an <tt>Intent</tt> for loading a {@link Playlist} using this class
	 * 
	 * @param context
	 *            A <tt>Context</tt> needed to create the <tt>Intent</tt>
	 * @param filename
	 *            Name of the file that contains the data for the {@link Playlist} to load
	 * 
	 * @return An <tt>Intent</tt> initialized to load the {@link Playlist} described by <tt>filename</tt>
	 */
	static Intent createLoadIntent(final Context context, final String filename) {

		Intent result = new Intent(Action.LOAD, null, context, Audio266263_PlaylistManager.class);

		result.putExtra(Extra.FILENAME, filename);
		// A max age of 0 turns the freshness check off. An intent without this extra falls back to
		// one day in onHandleIntent.
		result.putExtra(Extra.MAX_AGE_MILLISECS, 0L);

		return result;

	}

	@Override
	protected void onHandleIntent(Intent workIntent) {

		String dataString = "";

		// null workIntent or one without Action does nothing and is, essentially, ignored
		if (workIntent == null)
			return;

		String action = workIntent.getAction();

		if (action == null)
			return;

		// load the requested Playlist from a file in storage and broadcast that fact if successful
		if (Action.LOAD.equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			String filename = workIntent.getStringExtra(Extra.FILENAME);

			// The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. A value of 0 or less
			// disables the age check in loadPlaylist.
			long maxFileAgeInMillisecs = workIntent.getLongExtra(Extra.MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);

			// This local hides the static field of the same name. The static one changes only when
			// broadcastPlaylistLoaded runs.
			Playlist loadedPlaylist = null;

			if ((filename != null) && (!"".equals(filename))) {
				loadedPlaylist = loadPlaylist(filename, maxFileAgeInMillisecs);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// if the loadPlaylist worked but was cancelled by the user, tell them, else notify them of success
			if (cancelled || ((fileTask != null) && (fileTask.isCancelled()))
					|| ((expander != null) && (expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (loadedPlaylist != null) {
					broadcastPlaylistLoaded(filename, loadedPlaylist.id, loadedPlaylist);
				} else {
					// broadcast that the Playlist couldn't be loaded
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// pass on the current PlaylistManager status
					notLoadedIntent.putExtra(Extra.STATUS, status.name());

					// pass on filename
					notLoadedIntent.putExtra(Extra.FILENAME, filename);

					broadcastManager.sendBroadcast(notLoadedIntent);
					return;
				}
			}

		} else if (Action.EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			Playlist newPlaylist = null;

			// Reads the static field, which holds the playlist published by the last successful
			// load or expansion.
			Playlist sourcePlaylist = loadedPlaylist;

			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Kept so the later error broadcasts can name the source playlist.
			dataString = sourcePlaylist.id;

			// A missing extra leaves an id of 0, and Resources.getStringArray throws
			// Resources.NotFoundException for it.
			int filesResId = workIntent.getIntExtra(Extra.FILES_RES_ID, 0);
			int titlesResId = workIntent.getIntExtra(Extra.TITLES_RES_ID, 0);
			int descriptionsResId = workIntent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
			int typesResId = workIntent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
			String expandedFilename = workIntent.getStringExtra(Extra.FILENAME);
			// "".equals(null) is false, so a missing filename still passes this test. savePlaylist
			// then rejects it with ERROR_SAVING.
			boolean saveAfterExpansion = (!"".equals(expandedFilename))
					&& workIntent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else {

				if (sourcePlaylist != null) {

					// expand the source Playlist using the given resource arrays
					Resources resources = getResources();

					if (resources != null) {
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						if (expander != null) {

							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(typesResId);

							// transfer description, category, version and author from the original Playlist
							expander.description = sourcePlaylist.description;
							expander.category = sourcePlaylist.category;
							expander.version = sourcePlaylist.version;
							expander.author = sourcePlaylist.author;

							newPlaylist = expander.expand(files, titles, descriptions, types).build();
						}
					}
				}
			}

			// if we cancelled expanding, tell them about it
			if ((expander != null) && (expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, dataString);
				return;
			}

			// if the expanding worked, notify them and make the expanded playlist the loaded one
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(newPlaylist);

				// This also makes the expanded playlist the static loaded one, so a later SAVE
				// writes it rather than the source.
				broadcastPlaylistExpanded(null, newPlaylist.id, newPlaylist);

				// Saving runs only after the EXPANDED broadcast, so receivers see EXPANDED before
				// SAVING and SAVED.
				if (saveAfterExpansion) {
					savePlaylist(newPlaylist, expandedFilename);
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, dataString);
			}

			return;

			// save the presently loaded Playlist and broadcast that fact if successful
		} else if (Action.SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);

			// SAVE takes no playlist from the intent. It always writes the current static loaded
			// playlist.
			Playlist playlistToSaveTo = getLoadedPlaylist();

			dataString = workIntent.getStringExtra(Extra.FILENAME);

			savePlaylist(playlistToSaveTo, dataString);
			return;
		}

	}

	/**
	 * Sets the {@link Playlist} that other classes can get through {@link #getLoadedPlaylist()}
	 * 
	 * @param loadedPlaylist
	 *            The <tt>Playlist</tt> to make widely available
	 */
	static void setLoadedPlaylist(final Playlist loadedPlaylist) {
		Audio266263_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Writes a {@link Playlist} to a file
	 * 
	 * @param playlist
	 *            The <tt>Playlist</tt> that is to be saved
	 * @param filename
	 *            The name of the file where its definition is to be written
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// save the loadedPlaylist and broadcast that fact if successful
		if (playlist == null || filename == null || "".equals(filename)) {
			// A null playlist or a null or empty filename fails without writing anything.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in fileTask so a CANCEL from onStartCommand can mark the write cancelled. onDestroy
		// leaves it alone while status is SAVING.
		fileTask = new Playlist.PlaylistLoader(playlist);
		if (fileTask != null) {
			try {
				fileTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		return;
	}

	/**
	 * Reads a {@link Playlist} from its definition file
	 * 
	 * @param filename
	 *            The name of the file that holds its definition
	 * @param maxFileAgeInMillisecs
	 *            The number of milliseconds that the {@link Playlist} file is allowed to be old. If older, this method
	 *            returns <tt>null</tt>. Pass 0 or less to say the age of the file doesn't matter
	 * 
	 * @return The <tt>Playlist</tt> if it could be loaded, <tt>null</tt> if it couldn't be loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxFileAgeInMillisecs) {
		Playlist result = null;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask == null)
			return result;

		try {
			// Taken before the load so the time spent reading does not add to the file's age.
			long now = System.currentTimeMillis();
			fileTask.load(this, filename);

			// get out if the load was cancelled or failed
			if (fileTask.isCancelled() || fileTask.isFailed()) {
				return result;
			}

			// With the one-day default, a file modified 90,000,000 ms ago exceeds 86,400,000 and
			// is STALE. A negative age, meaning a modification time after now, is STALE too.
			long fileAgeInMillisecs = now - fileTask.timestamp;
			if ((maxFileAgeInMillisecs > 0)
					&& ((fileAgeInMillisecs < 0) || (fileAgeInMillisecs > maxFileAgeInMillisecs))) {
				setStatus(PlaylistStatus.STALE);
			} else {
				// Only a fresh playlist is built and passed to AudioService. A stale file yields
				// null.
				result = fileTask.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(result);
			}
		} catch (FileNotFoundException error) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException error) {
			error.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Reads the last status this service stored in its {@link SharedPreferences}
	 * 
	 * @param context
	 * @return the stored status, or <tt>UNKNOWN</tt> if none was stored
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences saved = context.getSharedPreferences(Prefs.PREFS, Context.MODE_PRIVATE);

		if (saved != null) {
			// PlaylistStatus.valueOf throws IllegalArgumentException if the stored string is not a
			// constant name.
			result = (saved.contains(Prefs.STATUS)) ? PlaylistStatus.valueOf(saved.getString(Prefs.STATUS,
					PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
		}

		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// connect to the LocalBroadcastManager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A running save is not cancelled here, so destroying the service does not cut off a file
		// write.
		if ((status != PlaylistStatus.SAVING) && (fileTask != null)
				&& ((fileTask.isPending()) || (fileTask.isRunning()))) {
			fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
			expander.cancel();
		}

		super.onDestroy();
	}

	public static String getPrefix() {
		return Prefs.PREFS + '.';
	}

	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences saved = getSharedPreferences(Prefs.PREFS, Context.MODE_PRIVATE);

		if (saved != null) {
			SharedPreferences.Editor prefsUpdater = saved.edit();

			if (prefsUpdater != null) {
				prefsUpdater.putString(key, value.name());
				// commit writes synchronously, so the status is stored before setStatus returns
				// and readStatus sees it.
				prefsUpdater.commit();
			}
		}
	}

	/**
	 * Keeps the field and the stored value in step. Broadcasts read the field.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		writeStatus(Prefs.STATUS, aStatus);
	}

	private void broadcastPlaylistLoaded(String filename, String playlistName, Playlist loadedPlaylist) {

		if (loadedPlaylist != null) {
			// broadcast state to the rest of the app
			Intent message = new Intent();
			message.setAction(Broadcast.PLAYLIST_LOADED);
			message.addCategory(Intent.CATEGORY_DEFAULT);

			// Published before sending so receivers that call getLoadedPlaylist find this
			// playlist.
			setLoadedPlaylist(loadedPlaylist);

			message.putExtra(Extra.FILENAME, filename);
			message.putExtra(Extra.PLAYLIST_ID, loadedPlaylist.id);

			broadcastManager.sendBroadcast(message);
		}

	}

	private void broadcastPlaylistExpanded(String filename, String playlistName, Playlist expandedPlaylist) {

		if (expandedPlaylist != null) {
			// broadcast state to the rest of the app
			Intent message = new Intent();
			message.setAction(Broadcast.PLAYLIST_EXPANDED);
			message.addCategory(Intent.CATEGORY_DEFAULT);

			setLoadedPlaylist(expandedPlaylist);

			message.putExtra(Extra.PLAYLIST_ID, expandedPlaylist.id);

			broadcastManager.sendBroadcast(message);
		}
	}

	private void broadcastError(String filename, String playlistName) {

		// broadcast state to the rest of the app
		Intent message = new Intent();
		message.setAction(Broadcast.ERROR);
		message.addCategory(Intent.CATEGORY_DEFAULT);

		// The status is read at send time, so callers must call setStatus before broadcastError.
		message.putExtra(Extra.STATUS, status.name());

		if (filename != null)
			message.putExtra(Extra.FILENAME, filename);

		if (playlistName != null)
			message.putExtra(Extra.PLAYLIST_ID, playlistName);

		broadcastManager.sendBroadcast(message);

	}

	private void broadcastSaved(String filename) {

		// broadcast state to the rest of the app
		Intent message = new Intent();
		message.setAction(Broadcast.PLAYLIST_SAVED);
		message.addCategory(Intent.CATEGORY_DEFAULT);

		message.putExtra(Extra.FILENAME, filename);

		broadcastManager.sendBroadcast(message);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on the main thread before the intent is queued, so CANCEL takes effect while
		// onHandleIntent is still busy. The CANCEL intent is still queued by super, and
		// onHandleIntent ignores it because no branch matches.
		if (intent != null) {
			String action = intent.getAction();

			// a CANCEL command stops any running load or expansion
			if (Action.CANCEL.equals(action)) {
				cancelled = true;

				// cancel the loadPlaylist task
				if (fileTask != null) {
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// stop the service
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as busy for both loading and saving.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Constructor needed for an IntentService
	 */
	public Audio266263_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio266263_PlaylistManager");
	}

}
