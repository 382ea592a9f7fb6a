/*
 * Carries out playlist load, expand and save requests on a background worker, one queued intent at
 * a time, and announces each result with in-process local broadcasts. LOAD reads a cached file
 * through Playlist.PlaylistLoader and, if the file is not too old, stores it as the static
 * currentPlaylist. EXPAND builds a fuller playlist from that current one plus four string-array
 * resources through Playlist.PlaylistExpander, and can save the result straight away. SAVE writes
 * the current playlist to a file. setStatus records each step both in a field and in
 * SharedPreferences under this class's own preference name, and onStartCommand intercepts CANCEL
 * on the main thread to flag the work in progress.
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
 * The fields below are shared between the worker thread (onHandleIntent) and the main thread
 * (onStartCommand, onDestroy); volatile makes each write visible across the two.
 */
public class Audio266243_PlaylistManager extends IntentService {
    /**
     * Mirrors the last setStatus call. It supplies the STATUS extra in error and not-loaded
     * broadcasts and lets onDestroy spare a save in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Each load and each save assigns a new loader here, so after a save this is no longer the
     * load's loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Nothing here resets this flag once a CANCEL sets it. Every LOAD or EXPAND this instance
     * handles afterwards is reported as cancelled.
     */
    private volatile boolean cancelRequested;
    /**
     * Shared across instances and with getCurrentPlaylist and setCurrentPlaylist callers. It is
     * the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 disables the staleness check in loadPlaylist. Omitting the extra would
     * instead give a one-day limit.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio266243_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    public Audio266243_PlaylistManager() {
        super("Audio266243_PlaylistManager");
    }

    /*
     * Load a playlist from a cached file, ignoring it if it's too old.
     * @return A playlist, or null if not available.
     */
    private Playlist loadPlaylist(String loadFileName, long maxAge) {
        Playlist playlist = null;

        // Assigned to the field so that a CANCEL or onDestroy on the main thread can reach it
        // during load.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return null;
        try {
            // Captured before the read, so the load's own duration does not count toward the
            // file's age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, loadFileName);
            // If the loader ends cancelled or failed without throwing, null is returned and the
            // status remains LOADING.
            if (! playlistLoader.isCancelled() && ! playlistLoader.isFailed()) {
                long fileAge = (now - playlistLoader.timestamp);
                // No check when maxAge is 0 or less. Example: maxAge 3,600,000 (one hour) and a
                // file stamped 5,000,000 ms ago give fileAge 5,000,000 > 3,600,000, so the result
                // is STALE and null. A future timestamp gives a negative age, which is treated the
                // same way.
                if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Runs before the caller's cancellation check, so AudioService gets the playlist
                // even if the request ends as CANCELLED_LOADING.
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
     * Lets any component read the persisted status with just a context. Missing data gives
     * UNKNOWN, and a stored string that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.evretec.ringtones.Audio266243.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * This prefix differs from the sibling manager's, so actions and broadcasts of the two never
     * match each other, even though both use the same extra keys.
     */
    public static String getActionPrefix() {
        return "com.evretec.ringtones.Audio266243.PlaylistManager.";
    }

    /**
     * Provides EXPAND and SAVE with a playlist without requiring a LOAD first.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio266243_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /*
     * Save the playlist to file.
     */
    private void savePlaylist(Playlist playlist, String saveFileName) {
        // Reached by SAVE with no current playlist and by EXPAND without a filename extra. The
        // broadcast then carries ERROR_SAVING, plus the filename if it is non-null.
        if (playlist == null || saveFileName == null || "".equals(saveFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFileName, null);
            return;
        }

        // Needed because EXPAND calls in with status EXPANDED. The SAVING value also stops
        // onDestroy from cancelling this loader.
        setStatus(PlaylistStatus.SAVING);

        // Replaces the field, so cancellation now targets the saving loader.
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
     * The field drives broadcast extras, and the preference drives readStatus and the static is…
     * checks; both must stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Reports whatever the status field currently holds, so callers set the specific failure
     * status first. Null arguments leave their extras out.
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
     * commit() is synchronous, so a status written here can be read by readStatus on another
     * thread as soon as setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.evretec.ringtones.Audio266243.PlaylistManager", MODE_PRIVATE);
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
     * Based on the persisted status, so these checks still report a state written by an instance
     * that has since been destroyed.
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
        // Must be set before any intent is handled, since every broadcast in this class goes
        // through it; delivery stays inside the process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {

        // A save in progress is allowed to finish. Any other pending or running loader is marked
        // cancelled.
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
        // Handled on IntentService's single worker thread, so requests are processed strictly one
        // after another.
        if (intent == null) return;
        final String action = intent.getAction();
        final String ActionPrefix = getActionPrefix();

        if ((ActionPrefix + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String loadFileName = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");
            // Falls back to one day only when the extra is missing; createLoadIntent always sends
            // 0.
            final long maxAgeMillisecs = intent.getLongExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (loadFileName == null || "".equals(loadFileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(loadFileName, null);
                return;
            }

            // May return null for a stale, missing or unreadable file, and the status field then
            // records which case applied.
            Playlist playlist = loadPlaylist(loadFileName, maxAgeMillisecs);

            // A CANCEL may land on the main thread during the load. Any of these three flags turns
            // the outcome into CANCELLED_LOADING and keeps the previous currentPlaylist.
            if (! cancelRequested
                    && (playlistLoader == null || ! playlistLoader.isCancelled())
                    && (playlistExpander == null || ! playlistExpander.isCancelled())) {
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ActionPrefix + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast, so a receiver that calls
                        // getCurrentPlaylist gets this playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", loadFileName);
                        broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The STATUS extra distinguishes the reasons: STALE, NOT_FOUND, ERROR_LOADING,
                    // or LOADING when the loader failed without an exception.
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
            // Depends on an earlier LOAD or setCurrentPlaylist. If neither happened, the request
            // fails immediately with a bare error broadcast.
            Playlist sourcePlaylist = Audio266243_PlaylistManager.currentPlaylist;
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

            // Each id defaults to 0, which no resource has, so getStringArray would throw unless
            // the caller passes all four.
            final int filesResId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String saveFileName = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;

            // A null filename still passes here. The later save then fails inside savePlaylist
            // with ERROR_SAVING.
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
                    // Seeded with the source's id and name. Description, author, category and
                    // version are copied onto it below.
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

            // Checked before the result, so a cancelled expansion is reported as
            // CANCELLED_EXPANDING even if expand returned a playlist.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // This receives the expanded playlist.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ActionPrefix + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Updated before sending, so receivers of PLAYLIST_EXPANDED that call
                    // getCurrentPlaylist get the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Happens after the expanded broadcast. A save failure is reported on its own as
                // ERROR_SAVING.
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

            // The intent supplies only the file name; the content is always the static current
            // playlist, and null there gives ERROR_SAVING.
            final Playlist playlist = Audio266243_PlaylistManager.currentPlaylist;
            final String saveFileName = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME");

            savePlaylist(
                    playlist,
                    saveFileName
            );
            return;
        }


        // All CANCEL handling happens in onStartCommand, which runs before this queued copy
        // reaches the worker.
        if ((ActionPrefix + "action.CANCEL").equals(action)) {
        }
    }


    @SuppressWarnings("NullableProblems")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread ahead of queuing, which lets a CANCEL interrupt the job the
        // worker is currently running.
        if (intent != null) {
            final String action = intent.getAction();


            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                // Stopping the service brings onDestroy, which cancels anything still pending or
                // running.
                stopSelf();
            }
        }
        // The intent is still queued for onHandleIntent, whatever its action.
        return super.onStartCommand(intent, flags, startId);
    }

}
