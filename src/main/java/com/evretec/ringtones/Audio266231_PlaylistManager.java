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

/** Loads, expands and saves playlists asynchronously.
 * <p/>
 * Once the intent is handled, the service stops itself.
 */
public class Audio266231_PlaylistManager extends IntentService
{
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader mPlaylistIo;
	private volatile Playlist.PlaylistExpander mPlaylistExpander;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing in this class clears it, so once set it stays set for the rest of this instance's
	 * life.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance. EXPAND and SAVE work on whatever it holds, and
	 * it changes only on a successful load or expansion, or through setLastPlaylist.
	 */
	private static Playlist lastPlaylist;
	private LocalBroadcastManager broadcastManager;	

	public Audio266231_PlaylistManager()
	{
		super("Audio266231_PlaylistManager"); // Used to name the worker thread, important only for debugging.
	}
	
	/** Convenience method used to initialize the intent to its {@code #ACTION_LOAD} action.
	 *  @param  filename Name of the playlist file.
	 *  @return Intent to start this service, with the appropriate action selected. 
	 */	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio266231_PlaylistManager.ACTION_LOAD, null, context, Audio266231_PlaylistManager.class);
		intent.putExtra(Audio266231_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load started through
		// this intent never ends as STALE.
		intent.putExtra(Audio266231_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	public static String getActionPrefix()
	{
		return "com.evretec.ringtones.Audio266231.PlaylistManager.";
	}

	/**
	 * Only the action names carry the class-specific part; the extra keys are the same strings in
	 * both manager classes.
	 */
	static final String broadcastPrefix = "com.evretec.ringtones.Audio266231.PlaylistManager.broadcast.",
		ACTION_LOAD = "com.evretec.ringtones.Audio266231.PlaylistManager.action.LOAD",
		ACTION_EXPAND = "com.evretec.ringtones.Audio266231.PlaylistManager.action.EXPAND",
		ACTION_SAVE = "com.evretec.ringtones.Audio266231.PlaylistManager.action.SAVE",
		ACTION_CANCEL = "com.evretec.ringtones.Audio266231.PlaylistManager.action.CANCEL",
		// Broadcasts sent by this service when playlists have been loaded, expanded or saved:
		ACTION_PLAYLIST_LOADED = broadcastPrefix + "PLAYLIST_LOADED",
		ACTION_PLAYLIST_NOT_LOADED = broadcastPrefix + "PLAYLIST_NOT_LOADED",
		ACTION_PLAYLIST_SAVED = broadcastPrefix + "PLAYLIST_SAVED",
		ACTION_PLAYLIST_EXPANDED = broadcastPrefix + "PLAYLIST_EXPANDED",
		ACTION_ERROR = broadcastPrefix + "ERROR",
		EXTRA_FILENAME = "com.evretec.ringtones.PlaylistManager.extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS = "com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_FILES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = "com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_PLAYLIST_ID = "com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_STATUS = "com.evretec.ringtones.PlaylistManager.extra.STATUS";

	/**
	 * Each manager class has its own preferences file, so each one's status is stored and read
	 * separately.
	 */
	private static final String PREFS_NAME = "com.evretec.ringtones.Audio266231.PlaylistManager"; // Preferences file name.
	// Keeps the status in memory and in the preferences:
	private void set(PlaylistStatus status) { mStatus = status; saveStatus("STATUS", status); }
	
	static boolean isExpanding(ContextWrapper wrapper)
	{ return readStatus(wrapper) == PlaylistStatus.EXPANDING; }
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{ PlaylistStatus s = readStatus(wrapper); return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING; }
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{ PlaylistStatus s = readStatus(wrapper); return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING; }
	
	/**
	 * Reads the status persisted by set(), so code outside the running service can query it.
	 * Returns UNKNOWN if none was ever stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}
	
	/** Gets the manager used to send local broadcasts.
	 */
	@Override public void onCreate()
	{
        super.onCreate();
        
        // Local broadcasts inform the UI:
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override public void onDestroy()
	{
		// If not saving, cancel the load where it stands:
		if (mStatus != PlaylistStatus.SAVING)
		{
			// A save in progress is left to finish. savePlaylist sets SAVING before it installs
			// its loader, so this check already applies while that loader runs.
			if (mPlaylistIo != null && (mPlaylistIo.isPending() || mPlaylistIo.isRunning())) mPlaylistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancel the expansion where it stands:
		if (mPlaylistExpander != null && (mPlaylistExpander.isPending() || mPlaylistExpander.isRunning())) mPlaylistExpander.cancel();

		super.onDestroy();
	}
	
	/** Loads, expands or saves a playlist, as the intent's action requests. 
	 */
	@Override protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				set(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms = 24 × 60 × 60 × 1000. This default applies only when the extra is
				// absent; createLoadIntent always puts 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // One day by default
				if (filename == null || "".equals(filename)) { set(PlaylistStatus.ERROR_LOADING); broadcastError(filename, null); return; }
				// Once the load intent is handled, this service stops itself:
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after the load returns, because a cancel arrives on the main thread
				// while loadPlaylist is still running. A cancelled expander still held from an
				// earlier EXPAND in this instance also ends the load here.
				if (cancelled || (mPlaylistIo != null && mPlaylistIo.isCancelled()) || (mPlaylistExpander != null && mPlaylistExpander.isCancelled())) { set(PlaylistStatus.CANCELLED_LOADING); broadcastError(filename, null); return; } // Handle cancelling of main thread and others:
				if (playlist != null)
				{
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so receivers calling getLastPlaylist already
					// get the new playlist.
					lastPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else // Error loading... send appropriate broadcast to the UI: 
				{
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status set by loadPlaylist, or LOADING if it set none, tells receivers
					// why no playlist came back.
					broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				set(PlaylistStatus.EXPANDING);
				int filesId, titlesId, descriptionsId, typesId; boolean saveAfter = false;
				Playlist expandedPlaylist = null; String filename = null;

				final Playlist playlist = lastPlaylist; // The playlist to expand is the one in memory.
				String playlistId = null;
				if (playlist == null) { set(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null); return; }
				else // There is a playlist in memory:
				{ 
					playlistId = playlist.id;
					// The ids default to 0, and Resources.getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so all four
					// extras must be supplied.
					filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename gives null, which is not "", so the flag can stay true
					// and savePlaylist then ends in ERROR_SAVING.
					saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) // Handle cancelling of main thread:
					{
						set(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) // There is a playlist in memory:
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							mPlaylistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (mPlaylistExpander != null)
							{
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] types = resources.getStringArray(typesId);
								mPlaylistExpander.description = playlist.description;
								mPlaylistExpander.version = playlist.version;
								mPlaylistExpander.category = playlist.category;
								mPlaylistExpander.author = playlist.author;
								expandedPlaylist = mPlaylistExpander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
				}
				// A cancel during addTracks or build discards the result, even if build returned a
				// playlist.
				if (mPlaylistExpander != null && mPlaylistExpander.isCancelled())
				{
					set(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, playlistId); return;
				} // Handle cancelling of the expansion
				
				if (expandedPlaylist != null)
				{
					set(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null)
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, as in the load branch, so receivers read
						// the expanded playlist.
						lastPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
					if (saveAfter) { savePlaylist(expandedPlaylist, filename); return; }
				}
				// Expansion failed:
				else { set(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, playlistId); return; }
			}
			else if (ACTION_SAVE.equals(action))
			{
				set(PlaylistStatus.SAVING);
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) // This does nothing (there is onStartCommand() for this)
			{
			}
		}
	}	
	
	/** Handles the cancel intent on arrival, while an earlier intent may still be handled. 
	 *  @param startId Unique integer representing this specific request to start.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel the cancellable intents:
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Runs on the main thread before the intent is queued, so it reaches the loader or
			// expander the worker is using right now.
			cancelled = true;
			if (mPlaylistIo != null) mPlaylistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (mPlaylistExpander != null) mPlaylistExpander.cancel();
			// Stop the service:
			stopSelf();
		}
		// The cancel intent is still queued through super and reaches onHandleIntent, where its
		// branch is empty.
		return super.onStartCommand(intent, flags, startId);
	}
	
	// Helper methods:
	
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist playlist = null;
        mPlaylistIo = new Playlist.PlaylistLoader();
        if (mPlaylistIo != null)
        {
			try
			{
				// Taken before loading, so the time spent reading the file is not counted in the
				// age.
				final long now = System.currentTimeMillis();
				// Load the playlist (synchronously):
				mPlaylistIo.load(this, fileName); // Load synchronously, since this itself runs asynchronously
				// Only use the new playlist if no cancellation occurred during loading:
				if (!mPlaylistIo.isCancelled() && !mPlaylistIo.hasFailed())
				{
					final long age = now - mPlaylistIo.timestamp;
					// A maxAge of 0 or less skips the check. Example: now 10,000 and timestamp
					// 4,000 give an age of 6,000; with maxAge 5,000 the playlist is STALE. A
					// negative age, from a timestamp later than now, is STALE too.
					if (maxAge > 0L && (age < 0L || age > maxAge))
					{
						set(PlaylistStatus.STALE); return playlist;
					}
					playlist = mPlaylistIo.getPlaylist(this);
					set(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) { set(PlaylistStatus.NOT_FOUND); }
			catch (IOException e) { e.printStackTrace(); set(PlaylistStatus.ERROR_LOADING); }
        }
        return playlist;
	}

	/**
	 * A null playlist or a null or empty name ends in ERROR_SAVING without replacing mPlaylistIo.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
    	// Save the playlist (synchronously):
		if (playlist == null || fileName == null || "".equals(fileName))
		{ set(PlaylistStatus.ERROR_SAVING); broadcastError(fileName, null); return; }

		set(PlaylistStatus.SAVING);
        // Create a new loader holding the playlist to save:
		mPlaylistIo = new Playlist.PlaylistLoader(playlist);
		if (mPlaylistIo == null) return;

		try
		{
			// Lets the IOException handler compile whatever save() declares:
			if (false) throw (IOException) null;
			mPlaylistIo.save(this, fileName); // Save the playlist to file (synchronously)
			set(PlaylistStatus.SAVED);
			broadcastSaved(fileName); // Send broadcast that playlist has been saved
			return;
		}
		catch (IOException e) { e.printStackTrace(); }
		
  		set(PlaylistStatus.ERROR_SAVING);
  		broadcastError(fileName, null);
	}

	private void broadcastSaved(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus value)
	{
		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences == null) return;
		
		final SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) return;
		editor.putString(key, value.name());
		// commit writes synchronously, so readStatus from any caller sees the new status as soon
		// as set() returns.
		editor.commit();
	}

	/**
	 * Puts mStatus into the broadcast, so every caller sets the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Lets other components read or seed the playlist that EXPAND and SAVE act on.
	 */
	static Playlist getLastPlaylist() { return lastPlaylist; }

	static void setLastPlaylist(Playlist last) { lastPlaylist = last; }
}
