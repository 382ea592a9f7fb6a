/*
 * Loads, expands and saves a Playlist as queued background work. LOAD, EXPAND and SAVE intents are
 * run one at a time by onHandleIntent on the IntentService worker thread, while CANCEL is acted on
 * in onStartCommand on the main thread so it can reach work already running. A successful load or
 * expansion is stored in the static lastPlaylist, which EXPAND and SAVE read, so a load or
 * setLastPlaylist must come first. Each status change goes through setStatus into a field and into
 * private SharedPreferences, and every outcome is reported by local broadcast.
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
 * An {@link android.app.IntentService} subclass for manipulating the current {@link Playlist}.
 */
public class Audio266269_PlaylistManager extends IntentService {
	
	/**
	 * Loader for the current load or save; savePlaylist replaces it, so after a save it wraps the
	 * saved playlist. Volatile because onStartCommand and onDestroy use it on the main thread
	 * while onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name, and onDestroy reads it to avoid cancelling a
     * save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent on the main thread and checked by the LOAD and EXPAND branches on the
     * worker thread.
     */
    private volatile boolean cancelled;

    // Broadcasts
    private LocalBroadcastManager broadcaster;
	
	/**
	 * Static so the playlist outlives a single service instance; LOAD and EXPAND write it on
	 * success, and EXPAND and SAVE read it.
	 */
	private static Playlist lastPlaylist;

    /**
     * Return identifier used as a prefix for action name strings.
     *
     * @return the prefix.
     */
    public static String getActionPrefix() {
        // Every action string and result broadcast action used here begins with this prefix; the
        // extra keys use a different one, "com.evretec.ringtones.PlaylistManager.extra.".
        return "com.evretec.ringtones.Audio266269.PlaylistManager.";
    }

    /**
     * Constructor
     */
    public Audio266269_PlaylistManager() {
        super("Audio266269_PlaylistManager");
    }
	
	/**
	 * Return the last playlist caught during loading, or expanding, successfully.
	 * 
	 * @return the last playlist caught, if any
	 */
	static Playlist getLastPlaylist() { return lastPlaylist; }
	
	/**
	 * Force the last playlist externally.
	 * 
	 * @param playlist the playlist to use
	 */
	static void setLastPlaylist(final Playlist playlist) {
		lastPlaylist = playlist;
	}

    /**
     * Return whether expanding is in progress.
     * Static to allow checking without reference to object.
     *
     * @param context a ContextWrapper
     * @return whether expanding is in progress
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Return whether loading, or expanding, is in progress.
     * Static to allow checking without an existing instance.
     *
     * @param context a ContextWrapper
     * @return whether loading, or expanding, is in progress
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Return whether saving, or expanding, is in progress.
     * Static to allow checking without reference to object.
     *
     * @param context a ContextWrapper
     * @return whether saving, or expanding, is in progress
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Return intent used to request background-loading of the specified playlist file.
     *
     * @param context  a Context
     * @param filename a playlist file name
     * @return an Intent
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Binds the intent explicitly to this service class, so it is queued here and handled by
        // the LOAD branch of onHandleIntent.
        final Intent intent = new Intent("com.evretec.ringtones.Audio266269.PlaylistManager.action.LOAD", null, context, Audio266269_PlaylistManager.class);

		// An age limit of 0 turns off the freshness check, because loadPlaylist treats any value
		// not above zero as no limit; without this extra the LOAD branch would default to one day.
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
		// No age limit
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		
		return intent;
	}

    /**
     * Return a PlaylistStatus constant value based on contents of a SharedPreferences object.
     * Static to allow checking state without reference to object.
     *
     * @param context a ContextWrapper
     * @return a PlaylistStatus constant value
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored yet, that is, before the first
        // setStatus call.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.evretec.ringtones.Audio266269.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf needs the stored text to match a constant name exactly; saveStatus
                // always writes name(), and any other text would make valueOf throw
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because every broadcast helper sends through it, and onCreate runs before
        // any intent reaches onStartCommand or onHandleIntent.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so this branch
            // can act on work onHandleIntent is doing right now instead of waiting behind it.
            if ("com.evretec.ringtones.Audio266269.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                // TODO Cancel save?
                if ((loader != null)) {
                    // The flag set above already makes the LOAD and EXPAND branches report
                    // cancellation at their next check; these calls also reach the objects doing
                    // the work.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ((expander != null)) {
                    expander.cancel();
                }
                // stopSelf stops the service without waiting for queued intents, which leads to
                // onDestroy.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Status is handled by onHandleIntent

        if ((status != PlaylistStatus.SAVING)) {
            // Skipped while the status is SAVING, so destroying the service does not cancel a save
            // part way; the expander below is checked regardless.
            if ((loader != null)) {
                if (loader.isLoading() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
		if ((this.expander != null)) {
			if((this.expander.isPending() || this.expander.isRunning())) {
                this.expander.cancel();
			}
		}

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent != null)) {
            final String action = intent.getAction();
            if ("com.evretec.ringtones.Audio266269.PlaylistManager.action.LOAD".equals(action)) {
                // Load playlist:
                setStatus(PlaylistStatus.LOADING);

                // LOADING was set first so isLoadingOrExpanding reports true while the file is
                // read. Without the age extra the limit is DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
                final String filename = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                Playlist loadedPlaylist = null;
                // A null or empty name fails at once with ERROR_LOADING and an error broadcast,
                // without creating a loader.
                if ((filename != null) && !("".equals(filename))) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

					// Checked after loadPlaylist returns, so a cancel that arrived during the load
					// wins: even a playlist that was read is dropped and the status becomes
					// CANCELLED_LOADING.
					if(this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
					}
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist has already set the status; a null result comes with STALE,
                // NOT_FOUND or ERROR_LOADING, or with LOADING still if the loader failed without
                // throwing.
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.evretec.ringtones.Audio266269.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so a receiver calling
                        // getLastPlaylist finds the new playlist.
                        lastPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.evretec.ringtones.Audio266269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status name so receivers can tell STALE from NOT_FOUND or
					// ERROR_LOADING; this path sends no ERROR broadcast.
					broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS", this.status.name());
					broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}

            } else if ("com.evretec.ringtones.Audio266269.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expands whatever the last LOAD or EXPAND stored; with nothing stored the branch
                // drops to ERROR_EXPANDING with an error broadcast that has neither file name nor
                // id.
                final Playlist sourcePlaylist = lastPlaylist;
                if ((sourcePlaylist != null)) {
                    final String playlistId = sourcePlaylist.id;
                    boolean writeExpanded = false;
                    // Each of the four ids must name a string-array resource; getStringArray
                    // throws Resources.NotFoundException for an id such as the default 0, and
                    // nothing here catches it.
                    final int filesResId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionResId = intent.getIntExtra(
                            "com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");
                    // Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a name other than
                    // ""; a missing name passes this test, but savePlaylist then rejects null and
                    // reports ERROR_SAVING.
                    if (!("".equals(fileName)) && intent.getBooleanExtra(
                            "com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        writeExpanded = true;
                    }

                    Playlist expandedPlaylist = null;

                    // A cancel received before the expander exists ends the branch here, with the
                    // source id in the error broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if ((sourcePlaylist != null)) {
                        Resources res = this.getResources();
                        if ((res != null)) {
                            // Assigned to the field before expand runs so a CANCEL or onDestroy on
                            // the main thread can reach it and call cancel.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if ((expander != null)) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionResId);
                                String[] types = res.getStringArray(trackTypesResId);

                                expander.description = sourcePlaylist.description;
                                expander.category = sourcePlaylist.category;
                                expander.version = sourcePlaylist.version;
                                expander.author = sourcePlaylist.author;

                                // The expanded playlist keeps the source id and name and copies
                                // description, category, version and author; a cancel during this
                                // call is caught by the check below.
                                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Checked even when a playlist was built, so a late cancel discards the result
                    // instead of publishing it.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if ((expandedPlaylist != null)) {
                        // EXPANDED is set before AudioService is told and before the optional
                        // save, which moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if ((expandedPlaylist != null)) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.evretec.ringtones.Audio266269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Later EXPAND and SAVE requests now work on the expanded playlist
                            // instead of the loaded one.
                            lastPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(
                                    "com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        if (writeExpanded) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);

            } else if ("com.evretec.ringtones.Audio266269.PlaylistManager.action.SAVE".equals(action)) {
                // Save last playlist
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");
                // Writes whatever lastPlaylist holds; a null playlist or a missing or empty name
                // ends as ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);

            } else if ("com.evretec.ringtones.Audio266269.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
	}

    /**
     * Load playlist for file name.
     *
     * The playlist is only returned if it is not older than the maximum age.
     *
     * @param filename   current Playlist file name
     * @param maxAgeMillis maximum age in milliseconds, no limit if not positive
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// A new loader for every load, stored in the field so a cancel on the main thread can mark
		// it.
		loader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
		
		if ((loader != null)) {
			try {
				// Taken before reading, so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: with a limit of 86,400,000 and a timestamp 90,000,000 ms before
					// now, age exceeds the limit, so the status becomes STALE and null is
					// returned. A timestamp later than now gives a negative age, which also fails
					// unless the limit is 0 or below.
					if (maxAgeMillis <= 0 || ((age >= 0) && age <= maxAgeMillis)) {
						loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears only about fresh playlists; stale ones are neither
                        // returned nor passed on.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets NOT_FOUND instead of ERROR_LOADING; this catch must stay
                // before IOException, its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Save the playlist to the given file.
     *
     * Then broadcast save completion, or broadcast error.
     *
     * @param playlist a Playlist
     * @param filename a target playlist file name
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Any null or empty input skips the write and falls to ERROR_SAVING below, with an error
        // broadcast.
        if ((playlist != null) && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Because the status is SAVING while this loader is in the field, onDestroy leaves it
            // alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if ((loader == null)) {
                return;
            }
            try {
                // Only a save that returns normally reports SAVED; an IOException is printed and
                // falls through to ERROR_SAVING.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus newStatus) {
        // The field serves broadcasts and onDestroy in this instance; the stored copy serves the
        // static readStatus checks.
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evretec.ringtones.Audio266269.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evretec.ringtones.Audio266269.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field at send time, so each caller sets the failing status
        // before calling this.
        broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS", status.name());
        if ((filename != null)) {
            broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", filename);
        }
        if ((playlistId != null)) {
            broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Save last status to storage.
     *
     * @param statusKey   SharedPreferences status key
     * @param statusValue snapshot of last value of status
     */
    private void saveStatus(final String statusKey, final PlaylistStatus statusValue) {
        // Uses the same preferences name and key as readStatus; changing one means changing the
        // other.
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.Audio266269.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, statusValue.name());
                // commit writes synchronously, so the new status is stored before the worker
                // thread continues.
                editor.commit();
            }
        }
    }
}
