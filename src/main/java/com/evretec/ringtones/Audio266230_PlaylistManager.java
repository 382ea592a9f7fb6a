/*
 * Queues playlist load, expand and save jobs on an IntentService worker thread, handling them in
 * order, and announces every result with a LocalBroadcastManager broadcast. Progress is tracked as
 * a PlaylistStatus held in a volatile field and written to private SharedPreferences. LOAD reads a
 * file with a Playlist.PlaylistLoader and checks its age; a fresh result becomes the static
 * currentPlaylist. EXPAND combines that playlist's metadata with four string-array resources into
 * a new playlist and can save it, and SAVE writes currentPlaylist to a named file. CANCEL is
 * handled in onStartCommand on the main thread, and static helpers expose the persisted status to
 * other components.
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

public class Audio266230_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.evretec.ringtones.Audio266230.PlaylistManager.";
	public static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL =
    	ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED =
    	ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    	ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
    	ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
		 ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME =
		"com.evretec.ringtones.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID =
		"com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS =
		"com.evretec.ringtones.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
		"com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Used when a LOAD intent carries no max-age extra: 1000 × 60 × 60 × 24 = 86,400,000 ms, one
	 * day.
	 */
	public static final long MAX_AGE_MILLISECS_DEFAULT = 1000L * 60L * 60L * 24L;

	private static final String PREFS_PLAYLIST_MANAGER =
		"com.evretec.ringtones.Audio266230.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Latest status of this instance. Both error broadcasts and the NOT_LOADED broadcast take its
	 * name, so setStatus has to come first.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The field is static and outlives each service instance. A successful LOAD or EXPAND writes
	 * it, as does setCurrentPlaylist, and EXPAND and SAVE take it as input.
	 */
	private static Playlist currentPlaylist = null;

	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Only a CANCEL intent sets this, and LOAD and EXPAND check it. The class never clears it, so
	 * it remains true for the rest of this instance's life.
	 */
	private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;
    
    public Audio266230_PlaylistManager() {
    	super("Audio266230_PlaylistManager");
    }

	/**
	 * Puts max age 0 in the intent; loadPlaylist treats 0 as no age limit, so any timestamp is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio266230_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * A playlist is returned only if the loader neither failed nor was cancelled and the data is
	 * young enough. Otherwise the result is null and the status is STALE, NOT_FOUND or
	 * ERROR_LOADING, or stays LOADING when the loader reports cancel or failure without throwing.
	 * The loader goes in the field so that a CANCEL can mark it while it works.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long loadStartedAt = System.currentTimeMillis();
				playlistLoader.load(Audio266230_PlaylistManager.this, filename);
			
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long elapsed = loadStartedAt - playlistLoader.timestamp;
					if (maxAgeMillis <= 0
							|| (elapsed >= 0 && elapsed <= maxAgeMillis)) {
						// 'fresh'
						playlist = playlistLoader.getPlaylist(Audio266230_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						
						// notify the AudioService of the loaded playlist
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// 'stale'
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// don't dump stack trace
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Only read errors other than FileNotFoundException get here. Those are logged as
				// ERROR_LOADING, while a missing file was already reported as NOT_FOUND.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
    
	/**
	 * Without a stored key the result is UNKNOWN. The value survives the service, so the last
	 * status written by any earlier run is returned until replaced.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
			PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Requires a non-null playlist and a non-empty filename. It ends in either SAVED with a
	 * PLAYLIST_SAVED broadcast, or ERROR_SAVING with an ERROR broadcast when input is missing or
	 * save throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null
				&& filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				if (false) {
					// keeps the IOException handler reachable for the compiler
					throw (IOException) null;
				}
				playlistLoader.save(Audio266230_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status; // in-memory status, for convenience
		// save the status in SharedPreferences for persistence
		putStatus(PREF_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent broadcast;
        broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
	}
    
	/**
	 * The synchronous commit stores the status before the job continues, so getStatus callers on
	 * other threads see the new value right away.
	 */
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER,
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra distinguishes, for example, CANCELLED_EXPANDING from ERROR_EXPANDING. The
	 * filename and playlist id extras are included only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audio266230_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
    	broadcastManager.sendBroadcast(broadcast);
	}

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * The persisted status is checked here rather than the field. This allows use from any
     * ContextWrapper and keeps returning the last stored status after the service ends.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// Marks a loading or saving loader cancelled unless status is SAVING, which lets a save in
    	// progress finish. A running or pending expander is cancelled as well.
    	if (status != PlaylistStatus.SAVING
    			&& playlistLoader != null
    			&& (playlistLoader.isLoading() || playlistLoader.isSaving())) {
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (playlistExpander != null) {
    		if (playlistExpander.isRunning()
    				|| playlistExpander.isPending()) {
    			playlistExpander.cancel();
    		}
    	}
    	super.onDestroy();
    }

    /**
     * Intents are processed one at a time on the worker thread. Every branch records a starting
     * status and finishes by broadcasting its outcome. A CANCEL intent is ignored here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
                if (filename != null && !"".equals(filename)) {
            		// Cancellation is checked after loading whether or not a playlist was
            		// returned, so a CANCEL during the load discards even a successful result.
            		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        			// Did the action originating from the start of this method get cancelled before we got here?
        			if (cancelled
        				|| (playlistLoader != null && playlistLoader.isCancelled())
        				|| (playlistExpander != null && playlistExpander.isCancelled())) {
        				// we were cancelled
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
        			} else {
        				// we weren't cancelled above
        				if (playlist != null) {
        					// Playlist was loaded
        					if (playlist != null) {
        						Intent broadcast;
        						// the list of tracks has been loaded and converted into a playlist
		                        broadcast = new Intent();
		                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                        currentPlaylist = playlist;
		                        broadcast.putExtra(EXTRA_FILENAME, filename);
		                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                    	broadcastManager.sendBroadcast(broadcast);
        					}
        				} else {
        					// some error occurred, status is already set
	                        Intent broadcast;
	                        broadcast = new Intent();
	                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Carries the reason nothing was loaded: STALE, NOT_FOUND,
	                        // ERROR_LOADING, or LOADING if the loader failed without throwing.
	                        broadcast.putExtra(EXTRA_STATUS, status.name());
	                        broadcast.putExtra(EXTRA_FILENAME, filename);
	                    	broadcastManager.sendBroadcast(broadcast);
	                        return;
        				}
        			}
                } else {
                	// the filename was missing or unspecified
					setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
				// An earlier LOAD or setCurrentPlaylist must have supplied a current playlist. Its
				// id and name seed the expander, and the tracks are taken from resource arrays.
				setStatus(PlaylistStatus.EXPANDING);
        		// create a Playlist object from a set of string resources
        		int filesResId;
        		int titlesResId;
        		int descriptionsResId;
				int trackTypesResId;
				final Playlist playlist = currentPlaylist;
        		if (playlist != null) {
        			String playlistId = playlist.id;
        			boolean saveAfterExpanding;
        			// Each id has to refer to a string-array resource. A missing extra yields 0,
        			// and getStringArray throws Resources.NotFoundException when no resource has
        			// that id.
        			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        			String filename = intent.getStringExtra(EXTRA_FILENAME);
        			// Saving is forced off for an empty filename. A null filename passes through,
        			// and savePlaylist later reports ERROR_SAVING for it.
        			saveAfterExpanding = "".equals(filename) ? false :
                    	intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		Playlist expanded = null;
        			// Did the action originating from the start of this method get cancelled before we got here?
        			if (cancelled) {
        				// we were cancelled
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlist.id);
        				return;
        			} else {
        				// we weren't cancelled above
        				if (playlist != null) {
		    				Resources resources = getResources();
		    				if (resources != null) {
		    					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		    					if (playlistExpander != null) {
				    				String[] files = resources.getStringArray(filesResId);
				    				String[] titles = resources.getStringArray(titlesResId);
				    				String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The expander takes description, category, version and author
									// from the current playlist before the resource arrays are
									// added.
									Playlist.PlaylistExpander expander = playlistExpander;
									expander.description = playlist.description;
									expander.category = playlist.category;
									expander.version = playlist.version;
									expander.author = playlist.author;
		    						expanded = expander.expand(files, titles, descriptions, trackTypes)
		    							.build();
		    					}
		    				}
        				}
        			}
					// While expand runs, CANCEL may cancel the expander from the main thread. In
					// that case the job reports CANCELLED_EXPANDING, even if a playlist was built,
					// and keeps the old currentPlaylist.
					if (playlistExpander != null) {
						// did the user cancel during expanding?
						if (playlistExpander.isCancelled()) {
							// We were cancelled in the middle of an expansion operation.
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}
					}
					if (expanded != null) {
						// Playlist was expanded
						setStatus(PlaylistStatus.EXPANDED);

						// notify the AudioService, passing the expanded playlist
						AudioService.onPlaylistExpanded(expanded);

						// Send a broadcast reporting success
    					if (expanded != null) {
    						Intent broadcast;
    						// the list of tracks has been expanded into a new playlist
	                        broadcast = new Intent();
	                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        currentPlaylist = expanded;
	                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	                    	broadcastManager.sendBroadcast(broadcast);

		    				// Save the expanded version of the playlist, if requested
    	                    if (saveAfterExpanding) {
    	                    	// Runs after the EXPANDED broadcast has gone out, so receivers see
    	                    	// that first, then PLAYLIST_SAVED or ERROR.
    	                    	savePlaylist(expanded, filename);
    	                    }
    					}
    				} else {
    					// A null result, as when getResources returned null, is reported together
    					// with the original playlist's id.
    					setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, playlistId);
    				}
        		} else {
        			// we shouldn't have received this intent if there was no current playlist
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
            } else if (ACTION_SAVE.equals(action)) {
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
				setStatus(PlaylistStatus.SAVING);
            	savePlaylist(Audio266230_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand
            }
        }
    }

	/**
	 * Runs on the main thread when a start request arrives, before the intent is queued, so CANCEL
	 * can act on a job that is already running. The CANCEL intent is then handed to super, which
	 * queues it for onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	// cancel both the loader and the expander
            	if (playlistLoader != null) {
                	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (playlistExpander != null) {
            		playlistExpander.cancel();
            	}
            	stopSelf();
            }
        }

		return super.onStartCommand(intent, flags, startId);
	}

}
