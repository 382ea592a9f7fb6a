/*
 * Runs playlist jobs one intent at a time on the service's worker thread: LOAD reads a playlist
 * file and keeps it only if it is young enough, EXPAND builds a larger playlist from the current
 * one plus four string-array resources, and SAVE writes the current playlist to a file. Each job
 * records its progress as a PlaylistStatus in a field and in a private SharedPreferences file, so
 * the static isLoading, isSaving and isExpanding checks can read it from any context. Results and
 * failures go out as local broadcasts carrying the filename, the playlist id or the status name.
 * The static currentPlaylist links the jobs: a LOAD or setCurrentPlaylist must come before EXPAND
 * or SAVE, and a successful expand replaces it. A CANCEL intent is acted on in onStartCommand,
 * outside the queue, by flagging this instance and the loader or expander it holds.
 */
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
 * IntentService that loads, expands and saves playlists, and reports its progress through local broadcasts
 * and a status kept in its {@link SharedPreferences}.
 */
public class Audio266291_PlaylistManager extends IntentService {
	/**
	 * Key under which the status name is stored; getStatus and setStatus must use the same key.
	 */
	private static final String STATUS = "STATUS";
	/**
	 * Derives the preferences file name from the action prefix, so the status file follows any
	 * change to the prefix.
	 */
	private static String getSharedPreferencesTopDomain() {
		// The prefix "com.evretec.ringtones.Audio266291.PlaylistManager." becomes the preferences
		// file name "com.evretec.ringtones.Audio266291.PlaylistManager".
		return getActionPrefix().substring(0, getActionPrefix().length() - 1);	// remove the final '.' from the prefix
	}
	
	/**
	 * Every action and broadcast name below is built from this prefix, so receivers must register
	 * for these exact strings, e.g. the prefix followed by "broadcast.PLAYLIST_LOADED".
	 */
	public static String getActionPrefix() {
		return "com.evretec.ringtones.Audio266291.PlaylistManager.";
	}
	
	/**
	 * Intents this service accepts; onHandleIntent compares getAction() against them with equals,
	 * and any other action is ignored.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * Result actions sent through LocalBroadcastManager, so only receivers registered in this
	 * process get them; each one carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	// the extras share one prefix with no per-service part
	private static final String EXTRA_STATUS = "com.evretec.ringtones.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.evretec.ringtones.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Last status written by setStatus; broadcastError and the NOT_LOADED broadcast read it, so
	 * setStatus has to run before those are sent. Volatile because onStartCommand and onDestroy
	 * run on the main thread while jobs run on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader or expander of the latest job, kept in fields so onStartCommand and onDestroy can
	 * cancel it from the main thread; savePlaylist also reuses loader for writing.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a CANCEL intent and never reset here, so once set, every later LOAD or EXPAND
	 * handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Static, so it outlives a single service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE read it and fail when it is null.
	 */
	private static Playlist currentPlaylist = null;		// the last playlist loaded or expanded by this service
	
	/**
	 * Set in onCreate; every broadcast method dereferences it, so none may run before onCreate.
	 */
	private LocalBroadcastManager broadcaster = null;
	
	/**
	 * The name passed to IntentService labels its worker thread.
	 */
	public Audio266291_PlaylistManager() {
		super(Audio266291_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * create an intent that makes this service load one specific playlist from a local file
	 * @param ctx				context the service is started from
	 * @param filename			internal filename of the playlist to be loaded
	 * @return					Intent to be passed to startService(Intent)
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		// The explicit component makes the intent start this service, and the action selects the
		// LOAD branch of onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio266291_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Because this extra is always present here, the 24-hour fallback in onHandleIntent only
		// applies to LOAD intents built without it.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // by default files are loaded regardless of their age
		return intent;
	}
	
	/**
	 * load a playlist from a local file; a maxAgeMilliseconds of 0 or less accepts files of any age
	 * @return			the loaded playlist, or null if no fresh playlist could be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		// Returns null when the file is missing, unreadable, stale, cancelled or failed; the
		// reason is left in status for the NOT_LOADED broadcast.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before load(), so age is measured from the start of the read,
				// e.g. a start at 1,000,000 and a file timestamp of 999,000 give an age of 1,000.
				long millis = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load that throws nothing sets no status here, so status
				// stays LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = (millis - loader.timestamp); 
					// A negative age, meaning a timestamp after the start time, counts as stale
					// unless the limit is 0 or less; with a limit of 86,400,000 ms an age of
					// 86,400,001 is stale.
					if (maxAgeMilliseconds <= 0L || (age >= 0L && age <= maxAgeMilliseconds)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent checks whether the
						// job was cancelled.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is caught before the IOException it extends, so a missing
				// file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * retrieve (from the {@link SharedPreferences}) the status of this service
	 * @param ctx		any {@link ContextWrapper}, e.g. any Activity or {@link IntentService}
	 * @return			the current status value, or PlaylistStatus.UNKNOWN
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		// Static and read-only: any context can query the status written by the service, and a
		// file without the STATUS key yields UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(getSharedPreferencesTopDomain(), Context.MODE_PRIVATE);
		if (prefs != null) {
			// The stored string must match a PlaylistStatus constant name, since valueOf maps it
			// back to the enum.
			if (prefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Lets callers supply the playlist that a later EXPAND or SAVE will use without loading it
	 * first.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Save the given {@link Playlist} to the file specified
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips writing and reports
		// ERROR_SAVING with whatever filename was given.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Wrapping the playlist in a new loader replaces the field, so a cancel or onDestroy
			// afterwards acts on this save's loader.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				if (loader != null) {
					loader.save(Audio266291_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Reached only when save() returns without throwing; the filename lets
					// receivers match the broadcast to their request.
					broadcastPlaylistSaved(filename);
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * save the status of this service into the {@link SharedPreferences}
	 */
	private void setStatus(PlaylistStatus status){
		// The field is set before the preferences are written, so broadcasts sent right after see
		// the same value.
		this.status = status;
		setStatus(STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * save one status value under the given key into the {@link SharedPreferences}
	 */
	private void setStatus(String key, PlaylistStatus status) {
		// The same file name getStatus reads, so both sides agree without sharing an object.
		SharedPreferences prefs = getSharedPreferences(getSharedPreferencesTopDomain(), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the status is stored before the job continues.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name comes from the field, so every caller sets the failure status first;
		// filename and id are added only when non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * whether the stored status of this service is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param ctx	a ContextWrapper for whom we want to check whether this service
	 * is busy loading or expanding (or not)
	 */
	static boolean isLoading(ContextWrapper ctx) {
		// LOADING and EXPANDING both count as busy, e.g. a stored EXPANDED or FRESH returns false.
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// True for SAVING and also for EXPANDING; SAVED and ERROR_SAVING return false.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained once per instance before any intent is handled, so the broadcast methods can
		// use it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Stops work still pending or running when the service is destroyed; the loader is left alone
	 * while status is SAVING, so a save in progress is not marked cancelled.
	 */
	@Override
	public void onDestroy() {
		// cancel pending jobs
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whenever it is pending or running, whatever the status.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so a bad request still passes
				// through LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86,400,000 ms applies only when the extra is absent; createLoadIntent sets 0,
				// which turns the age check off.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);	// by default the time-to-live of a playlist is 24h
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// A cancel counts if it set the flag or reached the loader or an expander left
					// from an earlier job; any of these sends CANCELLED_LOADING even when a
					// playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on this success path, so a stale,
							// missing or cancelled load keeps the previous one.
							currentPlaylist = playlist;
							result.putExtra(EXTRA_FILENAME, filename);
							result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(result);
						}
						else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status left by loadPlaylist, such as STALE or NOT_FOUND, tells
							// receivers why nothing was loaded.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(notLoadedIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// A null or empty filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the shared currentPlaylist, so a LOAD or
				// setCurrentPlaylist must have run first; otherwise ERROR_EXPANDING is sent with
				// no id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Each id names a string-array resource read below; an absent extra reads as
					// 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String expansionFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces no save; a null filename keeps the flag, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(expansionFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived before this point ends the job before any resource is
					// read.
					boolean isCancelled = cancelled;
					Playlist expanded = null;
					if (isCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						Resources resources = null;
						if (playlist != null && ((resources = getResources()) != null)) {
							// The new expander is stored in the field first, so a CANCEL during
							// addTracks or build can reach it.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] remoteFiles = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackType = resources.getStringArray(trackTypesResId);
								// Metadata is copied from the current playlist so the expanded one
								// keeps its version, description, category and author.
								expander.version = playlist.version;
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expanded = expander.addTracks(remoteFiles, titles, descriptions, trackType).build();
							}
						}
					}
					// Checked after build, so a cancel during expansion discards the result even
					// when build returned a playlist.
					if (expander == null || !expander.isCancelled()) {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expanded);
							
							if (expanded != null) {
								Intent result = new Intent();
								result.setAction(BROADCAST_PLAYLIST_EXPANDED);
								result.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one before the
								// broadcast, so receivers calling getCurrentPlaylist get it.
								currentPlaylist = expanded;
								result.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								broadcaster.sendBroadcast(result);
							}
							
							// do we have to save this newly expanded playlist?
							if (saveAfterExpanding) {
								// The save runs after the EXPANDED broadcast, so receivers see
								// EXPANDED first and then SAVED or ERROR_SAVING.
								savePlaylist(expanded, expansionFilename);
							}
						}
						else {
							// A null result without a cancel is reported with the id of the
							// playlist it started from.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist stores SAVING again and checks both the current playlist and the
				// filename.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {	// cancel pending requests immediately
		// onStartCommand runs on the main thread while a job may be running on the worker, so a
		// cancel takes effect here instead of waiting in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued by super.onStartCommand, and onHandleIntent does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
