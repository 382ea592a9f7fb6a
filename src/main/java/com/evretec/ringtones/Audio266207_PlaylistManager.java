/*
 * Runs playlist loading, expansion and saving as queued background work, one request at a time. It
 * reports each outcome to in-process listeners through local broadcasts. Every step records a
 * PlaylistStatus both in a field and in private shared preferences, so the static helpers can
 * report progress to any context without binding. The static currentPlaylist links the steps: a
 * successful load or a setCurrentPlaylist call fills it, and expand reads it and replaces it with
 * the expanded result. Save writes it out. A cancel request raises flags from onStartCommand on
 * the main thread, which the worker thread checks after loading or before expanding.
 */
package com.evretec.ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio266207_PlaylistManager extends IntentService {
    /**
     * Every action, broadcast and preference name below is built from this prefix, so each manager
     * class has its own set.
     */
    private static final String ACTION_PREFIX =
        "com.evretec.ringtones.Audio266207.PlaylistManager.";

    private static final String ACTION_LOAD =
        ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Unlike the action names, the extra keys do not carry the class-specific prefix part.
     */
    public static final String EXTRA_PREFIX = "com.evretec.ringtones.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS =  EXTRA_PREFIX + "STATUS";

    /**
     * A value of zero or below turns off the staleness check in loadPlaylist; if the extra is
     * absent, the load branch uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Drops the trailing dot, giving the file name
     * com.evretec.ringtones.Audio266207.PlaylistManager.
     */
    private static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0,ACTION_PREFIX.length()-1);
    private static final String PREF_OPTION_STATUS = "STATUS";

    /**
     * Written by the worker thread and read on the main thread in onDestroy and onStartCommand,
     * hence volatile; it always holds the value last persisted by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Holds the loader for both loading and saving, so onDestroy must check status to tell which
     * kind of work it belongs to.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so the playlist outlives this service instance, which stops once its queue is empty;
     * later expand and save requests and outside callers read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Only onStartCommand sets this, and nothing here clears it. Every load or expand request
     * handled afterwards by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio266207_PlaylistManager() {
        super("Audio266207_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check, so a load started from this intent accepts a
     * saved file of any age.
     */
    static Intent createLoadIntent( Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                                    Audio266207_PlaylistManager.class );
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0 );
        return intent;
    }

    /**
     * Returns null on every path except a fresh, successful load. Stale files, a missing file and
     * I/O errors set a status. A cancelled or failed loader leaves the status unchanged, still
     * LOADING from the caller. Example: with maxAge 86,400,000 and a file timestamp 90,000,000 ms
     * before the start, age exceeds maxAge and the result is STALE with no playlist.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAge ) {
        Playlist newPlaylist = null;
        fileHandler = new Playlist.PlaylistLoader();
        if ( fileHandler != null ) {
            try {
                // The clock is read before loading, so age is measured from the start of the load,
                // not its end.
                long currentMillisecs = System.currentTimeMillis();
                fileHandler.load( this, playlistFileName );
                if ( !fileHandler.isCancelled() && !fileHandler.hasFailed() ) {
                    long age = currentMillisecs - fileHandler.timestamp;
                    // A negative age means the stored timestamp lies in the future, and it is
                    // treated as stale too.
                    if ( maxAge > 0 && ( age < 0 || age > maxAge ) ) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        newPlaylist = fileHandler.getPlaylist( this );
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(newPlaylist);

                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Reads the persisted status, so it works from any context, such as an activity. It returns
     * UNKNOWN when nothing has been stored yet. valueOf throws if the stored name is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus getStatus( android.content.ContextWrapper contextWrapper ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences( PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if ( sharedPreferences != null ) {
            if ( sharedPreferences.contains( PREF_OPTION_STATUS ) ) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString( PREF_OPTION_STATUS,
                        PlaylistStatus.UNKNOWN.name()) );
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets a caller supply the playlist that later expand and save requests will use, without
     * loading one first.
     */
    static void setCurrentPlaylist( Playlist playlist ) {
        Audio266207_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name goes straight to ERROR_SAVING and an error
     * broadcast. Success returns early with SAVED and a saved broadcast. An IOException falls
     * through to the error path.
     */
    private void savePlaylist( Playlist playlist, String playlistFileName ) {
        if ( playlist != null && playlistFileName != null && !"".equals( playlistFileName ) ) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the fileHandler field, which is why onDestroy leaves the loader alone while
            // the status is SAVING.
            fileHandler = new Playlist.PlaylistLoader( playlist );
            if ( fileHandler == null ) {
                return;
            }
            try {
                fileHandler.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved( playlistFileName );
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError( playlistFileName, null );
    }

    /**
     * The field is updated first, then written through commit, which finishes the disk write
     * before returning. A getStatus call made afterwards sees the new value.
     */
    private void setStatus( PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_OPTION_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved( String playlistFileName ) {
        Intent savedIntent = new Intent();
        savedIntent.setAction( BROADCAST_PLAYLIST_SAVED );
        savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
        savedIntent.putExtra( EXTRA_FILENAME, playlistFileName );

        broadcastManager.sendBroadcast( savedIntent );
    }

    private void saveStatus( String option, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE );
        if ( sharedPreferences != null ) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if ( editor != null ) {
                editor.putString( option, status.name() );
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so callers must call setStatus before this for receivers to
     * learn the cause. The filename and id extras are added only when non-null.
     */
    private void broadcastError( String playlistName, String playlistId ) {
        Intent errorIntent = new Intent();
        errorIntent.setAction( BROADCAST_ERROR );
        errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
        errorIntent.putExtra( EXTRA_STATUS, status.name() );

        if ( playlistName != null ) {
            errorIntent.putExtra( EXTRA_FILENAME, playlistName );
        }

        if ( playlistId != null ) {
            errorIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast( errorIntent );
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This helper and the two below depend on the persisted value, which remains until the next
     * setStatus call.
     */
    static boolean isExpanding( android.content.ContextWrapper contextWrapper ) {
        return getStatus( contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( android.content.ContextWrapper contextWrapper ) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (  status == PlaylistStatus.LOADING ||
                  status == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding( android.content.ContextWrapper contextWrapper ) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (  status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING );
    }
    @Override
    public void onCreate() {
          super.onCreate();
        // Created before any request is handled. All broadcasts from this class go through it and
        // stay within the app process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while a save is under way, so the save can complete; the
        // expander is cancelled if it is pending or running.
        if ( status != PlaylistStatus.SAVING ) {
            if ( fileHandler != null  && ( fileHandler.isPending() || fileHandler.isRunning() ) ) {
                fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
            expander.cancel();
        }
     super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus( PlaylistStatus.LOADING );
                Playlist playlist = null;
                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // A missing or empty file name skips loading and reports ERROR_LOADING.
                if ( filename != null && ! "".equals( filename ) ) {
                    playlist = loadPlaylist(filename, maxAge);
                    // The cancel check runs after loading whatever the result, so a cancel that
                    // arrives during the load reports CANCELLED_LOADING and not the load outcome.
                    if ( cancelled ||
                            ( fileHandler != null && fileHandler.isCancelled() ) ||
                            ( expander != null && expander.isCancelled() ) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError( filename, null );
                        return;
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError( filename, null );
                    return;
                }

                if ( playlist != null ) {
                    if ( playlist != null ) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The playlist is stored before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;

                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else {
                    // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING after a failed load.
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra( EXTRA_STATUS, status.name() );
                    errorIntent.putExtra( EXTRA_FILENAME, filename );
                    broadcastManager.sendBroadcast(errorIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus( PlaylistStatus.EXPANDING );
                Playlist newPlaylist = null;

                // Expansion starts from the current playlist, set by an earlier load or
                // setCurrentPlaylist.
                Playlist playlist = currentPlaylist;

                if ( playlist != null ) {
                    String playlistId = playlist.id;

                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra( EXTRA_FILENAME );
                    // An empty file name disables saving. A null name passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = ! "".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false);

                    if ( cancelled ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, playlist.id );
                        return;
                    }
                    else if ( playlist != null ) {
                        Resources resources = getResources();
                        if ( resources != null ) {
                            // The expander takes the id and name here and the category, version,
                            // description and source below, so the expanded playlist keeps the
                            // original's metadata.
                            expander = new Playlist.PlaylistExpander( playlist.id, playlist.name);
                            if ( expander != null ) {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.category = playlist.category;
                                expander.version = playlist.version;
                                expander.description = playlist.description;
                                expander.source = playlist.source;

                                // Four parallel string arrays from resources feed expand, and
                                // build produces the new playlist.
                                newPlaylist = expander.expand( fileNames, titles, descriptions, trackTypes  ).build();
                            }
                        }
                    }

                    // If resources were null, the expander may be null or left from earlier work;
                    // with no new playlist, the result is ERROR_EXPANDING.
                    if ( expander == null || !expander.isCancelled() ) {
                        if ( newPlaylist != null ) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(newPlaylist);

                            if ( newPlaylist != null ) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The expanded playlist replaces the current one before the
                                // broadcast.
                                currentPlaylist = newPlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }

                            // The status moves on from EXPANDED to SAVING and then SAVED or
                            // ERROR_SAVING.
                            if ( saveAfterExpanding ) {
                                savePlaylist( newPlaylist, filename );
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError( null, playlistId );
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, playlistId );
                    }
                }
                else {
                    // Without a current playlist, the error carries neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError( null, null );
                }
            }
            else if ( ACTION_SAVE.equals(action) ) {
                // savePlaylist sets SAVING again when its input is valid.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
            }
            else if ( ACTION_CANCEL.equals( action ) ) {
                 // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when the intent is delivered, before it is queued, so a cancel takes
     * effect while a long request is still running. The cancel intent is still passed to super and
     * queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( intent != null) {
            if ( ACTION_CANCEL.equals( intent.getAction() ) ) {
                cancelled = true;
                if ( fileHandler != null ) {
                    // The loader is marked cancelled by setting its state directly; the expander
                    // has its own cancel method.
                    fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ( expander != null) {
                    expander.cancel();
                }
                // Stops the service, which triggers onDestroy and its own cancellation of pending
                // or running work.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
