/*
 * Runs playlist loading, expansion and saving on a background worker, one queued intent at a time,
 * and reports each outcome through in-process local broadcasts. LOAD reads a cached file through
 * Playlist.PlaylistLoader and, unless the file is too old, makes the result the shared static
 * currentPlaylist. EXPAND rebuilds that current playlist from four string-array resources through
 * Playlist.PlaylistExpander and may then save it. SAVE writes the current playlist to a file.
 * Every state change goes through setStatus, which keeps the status in a field for broadcasts and
 * in SharedPreferences for the static query helpers. A CANCEL intent is caught in onStartCommand
 * on the main thread, where it flags the running loader or expander.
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
 * The worker thread (onHandleIntent) and the main thread (onStartCommand, onDestroy) both read and
 * write the instance fields below; volatile makes a write on one thread visible to the other.
 */
public class Audio266242_PlaylistManager extends IntentService {
    /**
     * Last value passed to setStatus. It fills the STATUS extra of error and not-loaded
     * broadcasts, and onDestroy checks it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and every save, so after a save it refers to the saving loader rather
     * than the last load.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Only ever set to true, by a CANCEL in onStartCommand. Every later LOAD or EXPAND handled by
     * this instance therefore ends as cancelled; a new instance starts at false.
     */
    private volatile boolean cancelRequested;
    /**
     * Static, so it outlives service instances and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers. EXPAND and SAVE act on whatever it holds.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * MAX_AGE is set to 0, which turns off the age check in loadPlaylist. Without this extra,
     * onHandleIntent would fall back to a one-day limit.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio266242_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    public Audio266242_PlaylistManager() {
        super("Audio266242_PlaylistManager");
    }

    /*
     * Load a playlist from a cached file, ignoring it if it's too old.
     * @return A playlist, or null if not available.
     */
    private Playlist loadPlaylist(String loadFileName, long maxAge) {
        Playlist playlist = null;

        // Kept in the field rather than a local so that onStartCommand or onDestroy can mark it
        // cancelled while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return null;
        try {
            // The time is taken before loading, so time spent reading the file does not add to the
            // computed age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, loadFileName);
            // A load that ends cancelled or failed without throwing returns null and leaves the
            // status at the LOADING set by onHandleIntent.
            if (! playlistLoader.isCancelled() && ! playlistLoader.isFailed()) {
                long fileAge = (now - playlistLoader.timestamp);
                // Skipped when maxAge is 0 or less. With maxAge 86,400,000 (one day) and a
                // timestamp 90,000,000 ms before now, fileAge exceeds maxAge, so the result is
                // STALE and null. A timestamp later than now gives a negative age, which is also
                // STALE.
                if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told here, before onHandleIntent checks for cancellation. It
                // therefore receives the playlist even when the request is later reported as
                // CANCELLED_LOADING.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }


    /**
     * Reads the value persisted by saveStatus, so other components can check progress without a
     * reference to the service. It returns UNKNOWN when nothing is stored. valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.evretec.ringtones.Audio266242.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every handled action and every sent broadcast starts with this prefix, and onHandleIntent
     * ignores actions that lack it. The extra keys do not use it.
     */
    public static String getActionPrefix() {
        return "com.evretec.ringtones.Audio266242.PlaylistManager.";
    }

    /**
     * Lets callers seed the playlist that EXPAND and SAVE operate on without going through LOAD.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio266242_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /*
     * Save the playlist to file.
     */
    private void savePlaylist(Playlist playlist, String saveFileName) {
        // Catches a SAVE with no current playlist and an EXPAND whose filename extra was absent.
        // The error broadcast carries ERROR_SAVING and includes the filename only when it is
        // non-null.
        if (playlist == null || saveFileName == null || "".equals(saveFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFileName, null);
            return;
        }

        // Set again because EXPAND arrives here with status EXPANDED. While the status is SAVING,
        // onDestroy does not cancel the loader.
        setStatus(PlaylistStatus.SAVING);

        // Overwrites the field, so a later cancel or destroy acts on this saving loader.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) return;
        try {
            playlistLoader.save(this, saveFileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(saveFileName);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFileName, null);
        }
    }


    /**
     * Both copies matter: the field feeds broadcast extras, and the preference feeds readStatus
     * and the is… helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * The STATUS extra is read from the field, so setStatus must run before this call to tell
     * receivers which failure occurred. Null filename or id values are left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    
    /**
     * commit() writes synchronously, so once setStatus returns, readStatus on another thread sees
     * the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.evretec.ringtones.Audio266242.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null) {
            editor.putString(key, status.name());
            editor.commit();
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, which stays in place after the instance that wrote
     * it is gone.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside this process. Every send in this class relies on this field
        // being set here.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {

        // Pending or running loads are marked cancelled, but a loader working while the status is
        // SAVING is left to finish.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on a single worker thread, one intent at a time, so LOAD,
        // EXPAND and SAVE never overlap within one instance.
        if (intent == null) return;
        final String action = intent.getAction();
        final String ActionPrefix = getActionPrefix();

        if ((ActionPrefix + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String loadFileName = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");
            // The one-day default applies only when the extra is absent. Intents from
            // createLoadIntent carry 0.
            final long maxAgeMillisecs = intent.getLongExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (loadFileName == null || "".equals(loadFileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(loadFileName, null);
                return;
            }

            Playlist playlist = loadPlaylist(loadFileName, maxAgeMillisecs);

            // All three flags are checked because a CANCEL can arrive on the main thread while
            // loadPlaylist runs. Any one of them makes the request count as cancelled, and
            // currentPlaylist then stays unchanged.
            if (! cancelRequested
                    && (playlistLoader == null || ! playlistLoader.isCancelled())
                    && (playlistExpander == null || ! playlistExpander.isCancelled())) {
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ActionPrefix + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before sending, so receivers that call getCurrentPlaylist see
                        // the newly loaded playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", loadFileName);
                        broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for stale, missing, unreadable or silently failed loads. The STATUS
                    // extra tells these apart: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                    // for a failure without an exception.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ActionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", loadFileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(loadFileName, null);

            }

            return;
        }  // end if PlaylistManager.action.LOAD


        if ((ActionPrefix + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Works from whatever LOAD or setCurrentPlaylist left here. With nothing there, it
            // fails at once with an error that carries neither a filename nor an id.
            Playlist sourcePlaylist = Audio266242_PlaylistManager.currentPlaylist;
            Playlist playlist = null;
            String playlistId = null;
            Resources res = null;

            if (sourcePlaylist != null) {
                playlistId = sourcePlaylist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // A missing extra leaves 0, which is never a valid resource id, so getStringArray
            // would throw. Callers have to supply all four ids.
            final int filesResId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String saveFileName = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;

            // A null filename passes this test, so saving can be requested without a file;
            // savePlaylist then reports ERROR_SAVING.
            if (! "".equals(saveFileName)) {
                saveAfterExpanding = intent.getBooleanExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                playlist = null;
                return;
            } else if (sourcePlaylist != null) {
                res = getResources();
                if (res != null) {
                    // The expander starts from the source's id and name, and the lines that follow
                    // copy the rest of its metadata across.
                    playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                    if (playlistExpander != null) {
                        String[] playlistFilenames = res.getStringArray(filesResId);
                        String[] playlistSoundTitles = res.getStringArray(titlesResId);
                        String[] playlistSoundDescriptions = res.getStringArray(descriptionsResId);
                        String[] playlistTrackTypes = res.getStringArray(trackTypesResId);

                        playlistExpander.description = sourcePlaylist.description;
                        playlistExpander.author = sourcePlaylist.author;
                        playlistExpander.category = sourcePlaylist.category;
                        playlistExpander.version = sourcePlaylist.version;
                        playlist = playlistExpander.expand(
                                playlistFilenames,
                                playlistSoundTitles,
                                playlistSoundDescriptions,
                                playlistTrackTypes
                        ).build();
                    }
                }
            }

            // A cancellation during expansion takes precedence over whatever expand returned.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is passed the expanded playlist here.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ActionPrefix + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast so that receivers reading getCurrentPlaylist
                    // get the expanded playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // The save runs after the EXPANDED broadcast, so a save failure shows up as
                // ERROR_SAVING, not as an expand error.
                if (saveAfterExpanding) {
                    savePlaylist(
                            playlist,
                            saveFileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

            return;
        } // end PlaylistManager.action.EXPAND


        if ((ActionPrefix + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves the shared playlist rather than one carried in the intent. If nothing was
            // loaded or set, savePlaylist reports ERROR_SAVING.
            final Playlist playlist = Audio266242_PlaylistManager.currentPlaylist;
            final String saveFileName = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");

            savePlaylist(
                    playlist,
                    saveFileName
            );
            return;
        }


        // CANCEL takes effect in onStartCommand as soon as it arrives. By the time this queued
        // copy reaches the worker, there is nothing left to do.
        if ((ActionPrefix + "action.CANCEL").equals(action)) {
        }
    }


    @SuppressWarnings("NullableProblems")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches the job in
        // progress instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();


            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                // After stopSelf, onDestroy again cancels any loader or expander that is still
                // pending or running.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on and queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
