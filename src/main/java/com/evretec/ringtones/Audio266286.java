/*
 * Shows one soundboard playlist in a RecyclerView, plays its tracks through a bound audio service,
 * and lets the user set a track as ringtone, notification or alarm sound, share it, download it or
 * view its track info. The playlist is either built at once from four resource arrays or obtained
 * from the playlist manager service. That service answers with local broadcasts that
 * PlaylistManagerReceiver turns into the playlist field and passes on through
 * setAudioServicePlaylist. Commands go out as service intents, and state comes back through
 * receivers that are registered in onStart and removed in onStop. The playlist, audioService and
 * cacheService fields are shared by every handler and are each null-checked, because they are
 * filled in asynchronously by the service connections and broadcasts. Track info uses two managed
 * dialogs: dialog 3 shows progress and starts a background fetch, and that fetch's callback fills
 * the trackInfo fields and shows dialog 2.
 */
package com.evretec.ringtones;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity acts as three listeners: it handles clicks on the player control buttons, and it is
 * passed to PlaylistAdapter in refreshList as both the row-click handler and the context-menu
 * builder. All three routes lead back into playTrack or onContextItemSelected.
 */
public class Audio266286 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // configuration
    private static boolean debugEnabled = true;
    /**
     * Both playlist builders (expandPlaylist and the non-expandable path in onCreate) stamp this
     * id onto the playlist, so playlists built either way carry the same id.
     */
    private static final String PLAYLIST_ID = "Audio266286/playlist_86";
    /**
     * Prefix for every playlist manager action and broadcast, for example prefix +
     * ".action.EXPAND" or prefix + ".broadcast.PLAYLIST_LOADED". The IntentFilter built in onStart
     * and the equals checks in PlaylistManagerReceiver must use the same prefix, or the broadcasts
     * are never matched.
     */
    private static final String PLAYLIST_MANAGER_CLASS_NAME = "com.evretec.ringtones.Audio266286.PlaylistManager";
    /**
     * One file name is used for load, save and expand requests and for the load intent attached to
     * download-and-play, so all of them read and write the same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio266286_playlist.json";
    /**
     * 86,400,000 ms is 24 hours. It is the age limit sent with a load request from onCreate, when
     * no dialog state is being restored, and from onRestart; onCreate sends 0 instead when it is
     * restoring dialog state.
     */
    private static final long PLAYLIST_MAX_AGE = 86400000L;
    /**
     * These four resource arrays are parallel lists of track files, titles, descriptions and
     * types. They always travel together, to addTracks in onCreate and as extras on the expand
     * intent, while Playlist.isExpandable reads only the types and files arrays.
     */
    private static final int PLAYLIST_FILES_RES_ID = R.array.Audio266286_track_files;
    private static final int PLAYLIST_TITLES_RES_ID = R.array.Audio266286_track_titles;
    private static final int PLAYLIST_DESCRIPTIONS_RES_ID = R.array.Audio266286_track_descriptions;
    private static final int PLAYLIST_TYPES_RES_ID = R.array.Audio266286_track_types;
    /**
     * Context menu group ids. Each entry is added with group = one of these ids and item id = the
     * row position, so onContextItemSelected gets the action from getGroupId and the row from
     * getItemId. Group 15 is also handled as play, next to 14.
     */
    private static final int RINGTONE_MENU_ITEM_CLASS_ID = 1;
    private static final int NOTIFICATION_SOUND_MENU_ITEM_CLASS_ID = 2;
    private static final int ALARM_SOUND_MENU_ITEM_CLASS_ID = 3;
    private static final int SHARE_MENU_ITEM_CLASS_ID = 4;
    private static final int INFO_MENU_ITEM_CLASS_ID = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU_ITEM_CLASS_ID = 11;
    private static final int DOWNLOAD_MENU_ITEM_CLASS_ID = 12;
    private static final int CANCEL_DOWNLOAD_MENU_ITEM_CLASS_ID = 13;
    private static final int PLAY_MENU_ITEM_CLASS_ID = 14;
    private static final int TRACK_PAUSE_MENU_ITEM_CLASS_ID = 16;
    private static final int TRACK_STOP_MENU_ITEM_CLASS_ID = 17;
    private static final int TRACK_CHANGE_MODE_MENU_ITEM_CLASS_ID = 18;
    private static final int DELETE_DOWNLOAD_MENU_ITEM_CLASS_ID = 19;

    // events
    private static final String ANALYTICS_EVENT_NAME = "Soundboard";

    // brings the cache state of every playlist item up to date in the background
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute: doInBackground and onPostExecute dereference it with no
         * null check, and they read the owner's playlist, services and recyclerView from the
         * worker thread.
         */
        Audio266286 owner;

        /**
         * Returns Boolean true when any cache record was changed, so onPostExecute redraws the
         * list only then. Each playlist URL the cache knows about has its pinned flag brought in
         * line with whether caching is enabled and the file is still on disk. When the audio
         * service is bound, the playing and paused states are reconciled as well.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Set by every branch that writes to the cache service. Plain pin changes in the first
            // loop set it too, except where a pinned item is left alone.
            boolean changed = false;
            // With no playlist or no bound cache service nothing is touched and false is returned,
            // so the list is not redrawn.
            if (owner.playlist != null && owner.cacheService != null)
            {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean preloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // With a bound audio service, the per-item loop also updates playing states; the
                // else branch only reconciles pins and downloads.
                if (owner.audioService != null)
                {
                    // When the service holds another playlist, playingItem is AudioItem.empty(),
                    // so itemIsPlaying is false for every row and any row still marked as playing
                    // or streaming is moved to STOPPED below.
                    final boolean playlistPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    final AudioItem playingItem = playlistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    final int len = owner.playlist.size();
                    // isCancelled is checked on every pass, so cancel(true) from onStop ends the
                    // walk between items rather than after the whole playlist.
                    for (int n = 0; n < len && !isCancelled(); n++)
                    {
                        AudioItem playlistItem = owner.playlist.getItem(n);
                        if (playlistItem == null)
                            continue;
                        final String playlistUrl = playlistItem.url;
                        final boolean itemIsPlaying = playlistItem.isSameAs(playingItem);

                        // Items the cache service has no record of skip the pin and download logic
                        // and only get the playing-state update below.
                        if (owner.cacheService.hasItem(playlistUrl))
                        {
                            CacheItem item = owner.cacheService.getCacheItem(playlistUrl);
                            if (item.pinned)
                            {
                                // unpin the item if the cache is off or its file is gone
                                if (!(cacheEnabled && owner.cachedFileExists(item.fileName)))
                                {
                                    owner.cacheService.setItemPinned(playlistUrl, false);
                                    changed = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED but unpinned record is resolved one way or the
                                // other: it is pinned if its file exists and caching is on,
                                // otherwise reset to NONE. Either way changed becomes true.
                                if (cacheEnabled && owner.cachedFileExists(item.fileName))
                                {
                                    // just pin the item
                                    owner.cacheService.setItemPinned(playlistUrl, true);
                                }
                                else
                                {
                                    // set status to none
                                    owner.cacheService.setItemStatus(playlistUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // The status tested below comes from the item object fetched at the
                            // top of this iteration.
                            CacheItem.CacheState status = item.state;

                            // download the item if preloading is on
                            if (preloadEnabled && status == CacheItem.CacheState.QUEUED)
                            {
                                // Auto-download starts only for QUEUED items that can be
                                // downloaded and are not live streams; live streams have no file
                                // to cache.
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                    owner.cacheService.downloadFile(playlistItem.url);
                            }

                            // stop the item if it's marked as playing and the current track is not this one
                            else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!playlistPlaying || !itemIsPlaying))
                            {
                                // Example: row 2 is recorded as PLAYING but the service is now on
                                // row 5, or on another playlist, so row 2 becomes STOPPED.
                                owner.cacheService.setItemStatus(playlistUrl, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }

                        }
                        // For the row the service is on, the record follows the service: STREAMING
                        // or PLAYING while it plays, PAUSED while paused. A stopped service leaves
                        // the record unchanged.
                        if (playlistPlaying && itemIsPlaying)
                        {
                            if (owner.audioService.isPlaying())
                            {
                                CacheItem.CacheState newState;
                                if (owner.audioService.isStreaming())
                                    newState = CacheItem.CacheState.STREAMING;
                                else
                                    newState = CacheItem.CacheState.PLAYING;
                                owner.cacheService.setItemStatus(playlistUrl, newState);
                                changed = true;
                            }
                            else if (owner.audioService.isPaused())
                            {
                                owner.cacheService.setItemStatus(playlistUrl, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only pins and finished downloads are reconciled;
                    // playing states stay as recorded.
                    final int len = owner.playlist.size();
                    for (int n = 0; n < len && !isCancelled(); n++)
                    {
                        AudioItem playlistItem = owner.playlist.getItem(n);
                        if (playlistItem == null)
                            continue;
                        final String playlistUrl = playlistItem.url;

                        if (owner.cacheService.hasItem(playlistUrl))
                        {
                            CacheItem item = owner.cacheService.getCacheItem(playlistUrl);
                            // A pinned item whose file exists with caching on is already
                            // consistent and is skipped without setting changed; otherwise it is
                            // unpinned.
                            if (item.pinned)
                            {
                                if (cacheEnabled && owner.cachedFileExists(item.fileName))
                                    continue;
                                owner.cacheService.setItemPinned(playlistUrl, false);
                            }
                            else
                            {
                                // Unpinned records in any state other than DOWNLOADED are left
                                // alone.
                                if (item.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (cacheEnabled && owner.cachedFileExists(item.fileName))
                                    owner.cacheService.setItemPinned(playlistUrl, true);
                                else
                                    owner.cacheService.setItemStatus(playlistUrl, CacheItem.CacheState.NONE);
                            }
                            // Reached only after a pin or status write in this iteration, because
                            // every no-op path continues first.
                            changed = true;
                        }
                    }
                }
            }

            // Boxed, because the raw AsyncTask passes Object to onPostExecute, which unboxes it
            // again.
            return Boolean.valueOf(changed);
        }

        /**
         * An empty cancel handler: a cancelled sync leaves the list as it is, and onPostExecute is
         * not called after cancellation.
         */
        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread. The adapter is notified only for a real change and only if the
         * task was not cancelled in the meantime.
         */
        @Override
        protected final void onPostExecute(Object resultObject)
        {
            Boolean result = (Boolean)resultObject;
            if (!isCancelled() && result.booleanValue())
            {
                if (owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // repeat mode toast
    private Toast toast = null;

    private int sentinelX = -536870913;
    private int sentinelY = -536870913;

    // UI widgets
    private SeekBar seekBar;
    /**
     * Looked up lazily with findViewById in the receivers and in progressUpdater, so it may stay
     * null until the first position update arrives.
     */
    private TextView currentTimeView;

    // long-running tasks
    private CacheSyncTask cacheTask;
    /**
     * Each run flips the current-time label between visible and invisible, using blinkPhase to
     * remember which state comes next. It does nothing while currentTimeView is still null.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            TextView currentTime = currentTimeView;
            if (currentTime != null)
            {
                currentTime.setVisibility(blinkPhase ? View.VISIBLE : View.INVISIBLE);
                blinkPhase = !blinkPhase;
            }
        }
    });

    // UI state
    private boolean playlistExpandable;

    // track info
    TrackInfoTask pendingTask;
    /**
     * Set while a track info fetch is in flight (onPrepareDialog for dialog 3) and cleared when
     * the result is shown or the progress dialog is cancelled. onSaveInstanceState saves it so a
     * fetch can be restarted after recreation.
     */
    AudioItem pendingTrackItem;

    // miscellaneous
    private boolean pendingAutoPlay;

    /**
     * Inflated once in onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * The track info dialog content. Callbacks fill these fields before calling showDialog(2),
     * onPrepareDialog renders them, and they are saved and restored across recreation so the
     * dialog can be rebuilt.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * Holds the value StreamInfoTask's onError reported for error codes -3 and -1. hasNewError
     * compares against it so a stream is not queried again for the same value, and it is stored
     * under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True only for a non-null value that differs from lastBadHtml; a null argument always gives
     * false.
     */
    private boolean hasNewError(String newErrorHtml)
    {
        return (newErrorHtml != null && !newErrorHtml.equals(lastBadHtml));
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * whether the file exists at the path the cache service builds for that name.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }


    /**
     * Every broadcast is ignored unless the service holds this activity's playlist, so another
     * screen's playback cannot move this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaylistPlaying())
                return;

            // Any state change redraws every row, because the adapter shows per-row play state.
            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action))
            {
                String newState = intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                int playerType = intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action))
            {
                // seekBar is null after onStop, so position updates arriving then are dropped. The
                // time text uses the same value passed through TimeFormatter.format.
                if (seekBar != null)
                {
                    int newPos = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    String posStr = TimeFormatter.format(newPos);
                    if (currentTimeView == null)
                        currentTimeView = findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(posStr);
                }
            }
            else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.evretec.ringtones.broadcast.ERROR".equals(action))
            {
                // The error is shown in the title view through setTitleText, which also stores it
                // in statusText so it survives recreation.
                String errorMessage = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTitleText(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives the playlist manager's results. Load and expand results replace the playlist field
     * and are pushed to the audio service; an error with status ERROR_EXPANDING stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The service's playlist is compared with the old field before the field is replaced,
            // so isCurrentPlaylist means the old playlist was the playing one, or the service had
            // none.
            if ((PLAYLIST_MANAGER_CLASS_NAME + ".broadcast.PLAYLIST_LOADED").equals(action))
            {
                // if we're playing (or the audio service has no playlist), save the new playlist in the audio service
                boolean isCurrentPlaylist = false;
                // With no bound service isCurrentPlaylist stays false, and the later
                // audioService.setPlaylist call is skipped, which would otherwise throw.
                if (audioService != null)
                {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean noCurrentPlaylist = (currentPlaylist == null);
                    if (noCurrentPlaylist)
                        isCurrentPlaylist = true;
                    else
                        isCurrentPlaylist = (currentPlaylist.isSameAs(playlist));
                }

                // restore modes to loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Both modes are read before the field is replaced. getRepeatMode and
                // getShuffleMode prefer the saved preferences, so the user's choice wins over
                // whatever the loaded file carries.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // value has been set to loaded playlist
                Playlist newPlaylist = Audio266286_PlaylistManager.getCurrentPlaylist();
                // The manager hands the result back through its static current-playlist slot, not
                // through the broadcast intent.
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    // restore playlist state
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // setAudioServicePlaylist may leave the service on another playlist. The
                    // explicit setPlaylist below then forces the new one in when the old one was
                    // current.
                    setAudioServicePlaylist(playlist);

                    refreshList();

                    // After loading, the playlist is saved back through the manager with the
                    // restored modes applied.
                    savePlaylist();

                    // Re-sets the service playlist with player type 1 when the replaced playlist
                    // was the one in the service, even if setAudioServicePlaylist returned early.
                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ((PLAYLIST_MANAGER_CLASS_NAME + ".broadcast.PLAYLIST_NOT_LOADED").equals(action))
            {
                // start expanding playlist
                expandPlaylist();
            }
            else if ((PLAYLIST_MANAGER_CLASS_NAME + ".broadcast.PLAYLIST_EXPANDED").equals(action))
            {
                // if we're playing (or the audio service has no playlist), save the new playlist in the audio service
                boolean isCurrentPlaylist = false;
                // Same handling as PLAYLIST_LOADED, except there is no save here, because the
                // expand request already asked the manager to save after expanding, and the
                // refresh spinner is stopped at the end.
                if (audioService != null)
                {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean noCurrentPlaylist = (currentPlaylist == null);
                    if (noCurrentPlaylist)
                        isCurrentPlaylist = true;
                    else
                        isCurrentPlaylist = (currentPlaylist.isSameAs(playlist));
                }

                // restore modes to loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // value has been set to expanded playlist
                Playlist newPlaylist = Audio266286_PlaylistManager.getCurrentPlaylist();
                // If the manager has no playlist, the field is kept but the spinner still stops
                // below.
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    // restore playlist state
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setAudioServicePlaylist(playlist);

                    refreshList();

                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Runs whether or not a playlist came back, so the refresh spinner never keeps
                // spinning after an expand completes.
                hideRefreshAction();
            }
            else if ((PLAYLIST_MANAGER_CLASS_NAME + ".broadcast.PLAYLIST_SAVED").equals(action))
            {
            }
            else if ((PLAYLIST_MANAGER_CLASS_NAME + ".broadcast.ERROR").equals(action))
            {
                // The status name is turned back into PlaylistStatus with valueOf, which throws
                // IllegalArgumentException for a name that is not a constant. Only ERROR_EXPANDING
                // changes the UI.
                String statusStr = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            // stop the refresh action spinner
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Gives the service a playlist while keeping its position when the two describe the same list.
     * If the service holds a playlist that matches neither the playlist field nor the argument,
     * the method returns and the service keeps its own. Otherwise the argument's current index is
     * aligned to the item the player is on, playback state is copied from the service, and the
     * argument becomes the service's playlist.
     */
    private void setAudioServicePlaylist(Playlist playlist)
    {
        // Nothing is done without a bound service or a playlist to give it.
        if (audioService == null || playlist == null)
            return;

        Playlist current = audioService.getPlaylist();
        if (current != null)
        {
            // Playlist.prepare runs before any comparison between the two playlists.
            Playlist.prepare();
            // The check is against the playlist field, not the argument; the argument is tested
            // with isSameAs only when the field does not match.
            if (!current.matches((Object)this.playlist))
            {
                // the service holds another playlist; only take it over if it is the same one
                if (!current.isSameAs(playlist))
                    return;

                // find the index of the track item the player is on
                int selection = current.getCurrentIndex();
                // The service's index is reused only if the new playlist has the same item there.
                // Example: the service is at index 4 playing a.mp3, but the reloaded list holds
                // a.mp3 at index 2, so the search below finds 2.
                if (selection == -1 || !AudioItem.areSame(playlist.getItem(selection), audioService.getCurrentItem()))
                {
                    // search for the player's item, then for the same URL
                    AudioItem playerItem = audioService.getCurrentItem();
                    if (playerItem != null)
                    {
                        // Item identity is tried first, then the URL alone, so an item whose other
                        // fields changed in the reload is still found. If neither search matches,
                        // selection stays -1.
                        selection = playlist.indexOf(playerItem);
                        if (selection == -1)
                            selection = playlist.indexOfUrl(playerItem.url);
                    }
                    else
                        selection = -1;
                }

                // An invalid index, such as -1 when nothing matched, leaves the new playlist's
                // current index unchanged.
                if (playlist.isValidIndex(selection))
                    playlist.setCurrentIndex(selection);
            }

            // Playback state is copied from the service whenever it holds any playlist.
            playlist.playbackState = audioService.getPlaybackState();
        }

        // save the playlist in the audio service
        audioService.setPlaylist(playlist);
        // Player type 1 is the same value this activity puts into every PLAYER_TYPE extra and
        // playerType assignment.
        audioService.playerType = 1;
    }

    /**
     * Polls the service for its position and mirrors it into the seek bar and the time label.
     * While the service is still playing it re-posts itself on the seek bar every 1000 ms, and it
     * stops rescheduling once playback ends or the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;
            // -1 means the service has no position. The bar then gets -1 and the label shows
            // "0:00" instead of a formatted time.
            int newPos = audioService.getPosition();
            if (newPos != -1)
            {
                seekBar.setProgress(newPos);
                if (currentTimeView == null)
                    currentTimeView = findViewById(R.id.time_current);
                if (currentTimeView != null)
                    currentTimeView.setText(TimeFormatter.format(newPos));
            }
            else
            {
                seekBar.setProgress(newPos);
                if (currentTimeView == null)
                    currentTimeView = findViewById(R.id.time_current);
                if (currentTimeView != null)
                    currentTimeView.setText("0:00");
            }

            // re-run this after a delay if we're still playing
            if (audioService.isPlaying())
            {
                // Posting on the seek bar ties the repeat to that view's message queue.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Adopts the bound audio service and brings its playlist in line with this activity's, then
     * starts any auto-play request that is waiting.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // serviceRef.get() can return null, which is why every use below checks audioService
            // again.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, simply takes this activity's
                    // playlist with auto-play off.
                    if ((oldPlaylist == null) || (oldPlaylist.size() == 0))
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                    }
                    else
                    {
                        // If the service already holds an equivalent playlist, the activity adopts
                        // the service's instance so the rows show its live index and state; the
                        // adapter is switched over too.
                        if (playlist.isSameAs(oldPlaylist))
                        {
                            // it really is the current playlist, use the one in the service
                            playlist = oldPlaylist;
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
                            if (adapter != null)
                                adapter.setPlaylist(oldPlaylist);
                        }
                    }


                    // A track index from the launch intent is played once and then cleared. The
                    // early return skips the pendingAutoPlay branch, so the first track is not
                    // also started.
                    if (autoPlayTrack >= 0)
                    {
                        // start playing new playlist
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                        return;
                    }
                    else if (pendingAutoPlay)
                    {
                        // start playing new playlist
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Connection to the audio cache service. The cached reference is what CacheSyncTask and the
     * download, cancel and delete menu actions use.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Like the player connection, the binder exposes the service through serviceRef.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            // set prefs filename and merge the previous cache file into it
            cacheService.selectFile("audio_cache.dat");
            // The order matters: the shared cache file is selected first, then the
            // activity-specific file is merged into it and removed, so records stored under the
            // old name are not lost.
            cacheService.mergeAndDelete("Audio266286_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // A disconnect drops any pending loader together with the bound flag.
            pendingLoader = null;
        }
    };

    /**
     * serviceBound and serviceStarting together keep onStart from binding twice while a connection
     * is still being set up. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceStarting = false;
    /**
     * Flags that enable the ringtone, notification and alarm entries in the context menu. Sharing
     * starts disabled, so its entry is not offered.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareActionShown = false;
    private boolean blinkPhase = false;
    /**
     * Created on the thread that builds the activity, so the Runnables posted by showTrackInfo and
     * onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation captured in onCreate. onPause compares it with the current rotation to tell
     * a rotation apart from leaving the screen.
     */
    private int displayRotation = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * A track index from the launch intent, or -1. It is consumed by whichever of refreshList and
     * onServiceConnected runs with both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private String statusText;
    private MenuItem refreshMenuItem;
    /**
     * True when a spin was asked for before the refresh menu item existed; onCreateOptionsMenu
     * replays it. It is saved under "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. During a configuration
     * change the retain call comes after onPause, so onDestroy sees true and lets playback
     * continue; onUserLeaveHint checks it too.
     */
    private boolean configRetained;

    private Playlist playlist;
    private TextView titleView;
    private PlaylistLoader pendingLoader;

    private int toolbarColor;
    int themeIndex = -1;
    /**
     * Read from preferences in each onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * Binds the playlist to the list, restores the saved scroll row, then handles a waiting
     * auto-play request.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;
        // The adapter is created only once; later calls swap in the new playlist so the
        // RecyclerView keeps its layout manager and scroll state.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266286));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restores the scroll position on every call, including after each playlist load or
        // expand.
        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSameAs(currentPlaylist);
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so a track already playing or paused here is not restarted.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not the track actually started, so the request runs at most
                // once.
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSameAs(currentPlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrack(0);
                }
            }
            else
                return;
            // Reached only through one of the two auto-play branches; when neither request is set
            // the method returns above.
            pendingAutoPlay = false;
        }
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it sets refreshSpinning
     * so onCreateOptionsMenu starts the spin once the item has been created.
     */
    private void showRefreshAction()
    {
        boolean pendingSpin;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pendingSpin = false;
        }
        else
            pendingSpin = true;
        // False once the spin has started, so the request is not replayed again.
        refreshSpinning = pendingSpin;
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }


    /**
     * True when the service holds this playlist, whether or not it is actually playing.
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Below API level 23 (M) there is no runtime write-settings permission, so true is returned
     * without asking.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns "soundboard_event".
     */
    private static String getAnalyticsEventName()
    {
        return ANALYTICS_EVENT_NAME.toLowerCase() + "_event";
    }

    /**
     * Returns true when no TelephonyManager is available, and false only for PHONE_TYPE_NONE, such
     * as a device without a phone radio. The ringtone entry and setRingtone both depend on it.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds share text wrapped in the listening_to string. Example: title "Bell", no artist,
     * album "Chimes", year "1999" gives "Bell (Chimes, 1999)", followed by a space and the URL for
     * remote items. An item with no title falls back to its URL alone, or to an empty description.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";

        // format:
        // Title (Artist, Album, Year), followed by the URL for remote items
        // or
        // URL

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Only the non-empty fields are joined with ", " inside the parentheses; with
                // artist, album and year all empty the title stays bare.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String wholeTitle = title + " (";
                    if (hasArtist)
                    {

                        wholeTitle += artist;

                        if (hasAlbum)
                            wholeTitle += ", " + album;

                        if (hasYear)
                            wholeTitle += ", " + year;
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            wholeTitle += album;

                            if (hasYear)
                                wholeTitle += ", " + year;
                        }
                        else
                        {
                            if (hasYear)
                                wholeTitle += year;
                        }
                    }

                    wholeTitle += ")";
                    title = wholeTitle;
                }
                description = title;
                // The URL is appended only for remote items.
                if (item.isRemote())
                {
                    String url = item.url;
                    if (description.length() > 0)
                        description += " ";
                    description += url;
                }
            }
            else
            {
                // no title
                String url = item.url;
                if (url != null && url.length() > 0)
                {
                    description = url;
                }
            }
        }

        // Even an empty description is passed through the format string.
        String result = getString(R.string.listening_to, description);

        return (result);
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value. Every caller in this activity passes one of the three constants.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String typeName;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                // An invalid type stops the caller with an exception instead of producing a blank
                // name.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return (typeName);
    }

    /**
     * statusText is stored before the view is touched, so the text is saved even when the view
     * cannot be found yet, and onCreate can apply it again.
     */
    private void setTitleText(String text)
    {
        statusText = text;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A shell playlist
     * with id, source and modes is placed in the manager's static slot, then the resource ids go
     * out as extras. The manager reports back with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(PLAYLIST_MANAGER_CLASS_NAME + ".action.EXPAND", null,
                getApplicationContext(), Audio266286_PlaylistManager.class);

        // get playlist info
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Modes are read through getShuffleMode and getRepeatMode, so the saved preferences carry
        // over into the rebuilt list.
        builder.id = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // Set before startService, so the playlist is already in the static slot when the request
        // is sent.
        Audio266286_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", PLAYLIST_FILES_RES_ID);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", PLAYLIST_TITLES_RES_ID);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", PLAYLIST_DESCRIPTIONS_RES_ID);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", PLAYLIST_TYPES_RES_ID);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Requests a save right after expanding, which is why the EXPANDED branch of the receiver
        // does not save again.
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through the
     * manager's static slot, set just before the request is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(PLAYLIST_MANAGER_CLASS_NAME + ".action.SAVE", null,
                this, Audio266286_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio266286_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Uses the activity's own preferences under "listIndex", defaulting to row 0.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row in the activity's preferences so restoreScrollPosition
     * can return to it. commit writes synchronously before onPause or the refresh continues.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example during a fling; that case is stored as row 0.
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts a track through the service. The playlist cursor is moved, the item is checked
     * through the adapter, the playlist is handed to the service and the play action is sent with
     * the index. recyclerView must already exist (onCreate sets it). Without a bound service, only
     * the cursor moves.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // With no adapter yet, or no item at the position, nothing is started, although the cursor
        // has already moved.
        AudioItem playlistItem = (adapter != null ? (AudioItem)adapter.getItem(position) : null);
        if (playlistItem == null)
            return;

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            // The play action and service class come from the service itself, so the same code
            // works for whichever service class is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio266286.this, audioService.getClass());
            intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
            startService(intent);

            // The cached title view is dropped so the next setTitleText looks it up again.
            titleView = null;

            // If the binding has gone, the play intent is also used to bind again.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position is valid, that the item is not a live stream and, for ringtones, that the device
     * has telephony. The first failed check shows a long toast and returns. Only then are the
     * item, folder and type sent to SetRingtoneService.
     */
    private void setRingtone(int position, final int ringtoneType)
    {
        // The storage check comes first because setting any of the three sound types writes to
        // external storage.
        if (!isExternalStorageMounted())
        {
            final String mediaTypeStr = getRingtoneTypeName(ringtoneType);
            final String errorMessage = getString(R.string.unable_to_set_no_external_storage, mediaTypeStr);
            android.widget.Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        final Playlist p = playlist;

        if (p == null)
        {
            String errorMessage = getString(R.string.error_no_playlist);
            android.widget.Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem playlistItem = null;

        if (p.isValidIndex(position))
            playlistItem = p.getItem(position);

        if (playlistItem == null)
        {
            String errorMessage = getString(R.string.error_could_not_get_selected_item);
            android.widget.Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        // can't set ringtone for live streams
        if (playlistItem.type.isLiveStream())
        {
            // Live streams have no file to install, so they are refused for every sound type.
            final String mediaTypeStr = getRingtoneTypeName(ringtoneType);
            final String errorMessage = getString(R.string.unable_to_set_live_stream, mediaTypeStr);
            android.widget.Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs telephony; notification and alarm sounds are still allowed
        // on devices without a phone.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            final String errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
            android.widget.Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        // The whole AudioItem goes as an extra together with the playlist folder, so the service
        // can locate the file.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", playlistItem);
        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", p.folder);
        intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }

    /**
     * The saved preference comes first. The playlist, the service and then OFF are used only when
     * loadRepeatMode returns null, which happens only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        // loadRepeatMode falls back to OFF when nothing is saved, so this branch is rarely
        // reached.
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Reads from a shared preferences file named after the soundboard activity, so the mode is
     * shared by activities that use that file name. valueOf throws IllegalArgumentException if the
     * stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null)
        {
            String repeatModeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // Without a saved value the default OFF name is used, so the result is never null once
            // the preferences exist.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return (repeatMode);
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null)
        {
            String shuffleModeName = prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return (shuffleMode);
    }

    /**
     * Applies the mode to the service and the playlist, persists it so getRepeatMode returns it
     * next time, and shows the message in the reused toast. The options menu passes null, which
     * skips the toast; the repeat indicator passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // if there's a playlist, update it
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // save the new repeat mode so we can restore it later
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            // One Toast is created lazily and reused by both mode setters, so quick toggles
            // replace its text instead of queueing several toasts.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The shuffle counterpart of setRepeatMode: it updates the service and the playlist, persists
     * the mode and shows an optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (audioService != null)
            audioService.setShuffleMode(shuffleMode);

        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Fills the dialog fields for a stream. It can be reached from a StreamInfoTask callback, so
     * the work is posted to the handler and runs on the UI thread. The pending fields are cleared
     * at once, before the post runs.
     */
    private void showTrackInfo(final AudioItem playlistItem, final TrackInfo2 metadata)
    {
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) creates it again.
                    Audio266286.this.removeDialog(3);

                    // Compared by identity, so only the exact TrackInfo2.empty() instance counts
                    // as no metadata.
                    if (metadata != null && metadata != TrackInfo2.empty())
                    {
                        String lineBreak = System.getProperty("line.separator");

                        // With a non-empty song title the dialog title becomes the item title, a
                        // blank line, then the song title, each line break taken from
                        // line.separator.
                        String description = metadata.getSongTitle();
                        if (description.length() > 0)
                            trackInfoTitle = playlistItem.title + lineBreak + lineBreak + metadata.getSongTitle();
                        else
                            trackInfoTitle = playlistItem.title;

                        // A non-zero status shows the online text; zero shows offline.
                        String status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
                        // Stream statistics are joined one per line: status, current/unique
                        // listeners, peak, max and bitrate.
                        trackInfoShoutcast = status + lineBreak + currentListeners + lineBreak
                                + peakListeners + lineBreak + maxListeners
                                + lineBreak + bitrate;
                    }
                    else
                    {
                        trackInfoTitle = playlistItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams get no artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = playlistItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewError(playlistItem.url);
                }
            });
        }
    }

    /**
     * Shows an OK/Cancel dialog. Both buttons go to the same listener, which tells them apart by
     * the which argument; the cancel listener covers Back and taps outside.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener onClickListener_OK,
                                   final DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener_OK)
                .setNegativeButton(android.R.string.cancel, onClickListener_OK);
        // Without this listener, dismissing the dialog by Back would leave the pending request
        // fields set.
        builder.setOnCancelListener(onCancelListener);
        final android.support.v7.app.AlertDialog confirmDialog = builder.create();
        confirmDialog.show();
    }

    /**
     * Remember which context action is waiting for a permission and for which row. -1 means none,
     * and every outcome path resets both.
     */
    private int pendingRequestType = -1;
    /**
     * These request codes double as sound-type selectors: 1 ringtone, 2 notification, 3 alarm.
     * They are passed as the runtime permission request code and mapped back to RingtoneManager
     * types.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult watches for it.
     */
    private static final int REQUEST_WRITE_SETTINGS_FOR_RINGTONE = 50;
    private int pendingPosition = -1;
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "SHUFFLE_MODE";

    /**
     * Maps the request code back to a RingtoneManager type and retries setRingtone on a grant. A
     * cancelled request arrives with empty result arrays and does nothing. Unknown codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared for every request code, handled or not.
        pendingRequestType = -1;
        pendingPosition = -1;
    }

    /**
     * Second step of setting a sound, after write-settings. Without storage permission it either
     * shows the rationale dialog first or asks at once, with the ringtone type as the request
     * code. When the permission is already granted it calls setRingtone directly.
     */
    private void requestWriteStoragePermission(int ringtoneType, int position)
    {
        pendingRequestType = ringtoneType;
        pendingPosition = position;

        // The pending fields set just above are what the rationale dialog and
        // onRequestPermissionsResult read later.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the request is made only after the user
            // confirms. A negative answer or a cancel clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Only the positive button asks for the permission, reusing
                                // pendingRequestType as the request code.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // request the permission
                                        ActivityCompat.requestPermissions(Audio266286.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingPosition = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingPosition = -1;
                            }
                        });
                return;
            }

            // request the permission
            ActivityCompat.requestPermissions(Audio266286.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            // The answer comes later in onRequestPermissionsResult, which clears the pending
            // fields.
            return;
        }

        // permission is already granted

        switch (ringtoneType)
        {
            // Permission is already held, so the request code is mapped straight to its
            // RingtoneManager type.
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestType = -1;
        pendingPosition = -1;
    }

    /**
     * First step on API level 23 and above: after confirmation, opens the system page where the
     * user can let this app modify settings. The answer comes back through onActivityResult with
     * REQUEST_WRITE_SETTINGS_FOR_RINGTONE.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position)
    {
        pendingRequestType = ringtoneType;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ask the user to allow writing settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI limits the settings screen to this app's package.
                                intent.setData(Uri.parse("package:com.evretec.ringtones"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_FOR_RINGTONE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingPosition = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * A row tap plays that row through playTrack.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as the RecyclerView's no-position value, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        String eventName = getAnalyticsEventName();
        String title = getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry gets the action as its group id and the
     * row as its item id.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Out-of-range rows get no menu at all.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem playlistItem = playlist.getItem(position);

        if (playlistItem != null)
        {
            menu.setHeaderTitle(playlistItem.title);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, matching the check in setRingtone.
        if (ringtoneMenuEnabled && hasTelephony())
        {
            menu.add(RINGTONE_MENU_ITEM_CLASS_ID, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled)
        {
            menu.add(NOTIFICATION_SOUND_MENU_ITEM_CLASS_ID, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled)
        {
            menu.add(ALARM_SOUND_MENU_ITEM_CLASS_ID, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled)
        {
            menu.add(SHARE_MENU_ITEM_CLASS_ID, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * -1 means no swatch, which keeps the previous toolbar color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor)
    {
        if (swatch != -1)
            toolbarColor = swatch;
    }


    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio266286_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    /**
     * A single static checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        // check if parent activity exists

        boolean available = parentChecker.isReachable(this, "material");

        return (available);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Second half of the permission chain. Example: on API level 23 and above, Ringtone on row 4
     * goes to requestWriteSettingsPermission(1, 4); after the settings screen returns with
     * permission granted, requestWriteStoragePermission(1, 4) runs and leads to setRingtone(4,
     * TYPE_RINGTONE). Without the permission the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS_FOR_RINGTONE)
        {
            // Settings permission is re-checked instead of trusting resultCode, since the user may
            // return without granting it.
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingPosition != -1)
                    requestWriteStoragePermission(pendingRequestType, pendingPosition);
            }
            else
            {
                pendingRequestType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Binds to the soundboard service and registers the three local receivers. Each step is
     * guarded so that repeated onStart calls without a matching onStop do not bind or register
     * twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // get player type preference
        playbackSource = PodcastPreferences.getPlayerType(this);

        // serviceStarting covers the gap before onServiceConnected fires, so an early second
        // onStart does not create another binding.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            // The bind intent carries PLAYER_TYPE 1, the same value the activity later puts on the
            // service's playerType.
            Intent rscIntent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
            rscIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(rscIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // set up receivers

        if (audioReceiver == null)
        {
            // Registered through LocalBroadcastManager, so only broadcasts sent inside this app's
            // process arrive here.
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                // localBroadcastManager is set in onCreate, which always runs before onStart.
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(PLAYLIST_MANAGER_CLASS_NAME + ".broadcast.PLAYLIST_LOADED");
            filter.addAction(PLAYLIST_MANAGER_CLASS_NAME + ".broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(PLAYLIST_MANAGER_CLASS_NAME + ".broadcast.PLAYLIST_SAVED");
            filter.addAction(PLAYLIST_MANAGER_CLASS_NAME + ".broadcast.PLAYLIST_EXPANDED");
            filter.addAction(PLAYLIST_MANAGER_CLASS_NAME + ".broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding it, cancels the cache sync, unbinds, unregisters the receivers and drops view
     * references.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // if the playlist is expandable and it's not being saved elsewhere, save it here
        if (playlistExpandable && !Audio266286_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // cancel(true) lets the running doInBackground loop stop at its next isCancelled check.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets serviceStarting as well, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // unregister receivers

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // clear view references

        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }


    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Stops playback when the activity is really finishing and the service is playing; a
     * configuration change leaves it running. Any running track info task is cancelled as well.
     */
    @Override
    public void onDestroy()
    {
        // configRetained is true only during a configuration change, when
        // onRetainCustomNonConfigurationInstance has just run.
        if (audioService != null && !configRetained && audioService.isPlaying())
        {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        // The cancelled task's callbacks are not wanted once the activity is gone.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Dispatches the context menu actions. The row comes from the item id and the action from the
     * group id, matching how onCreateItemContextMenu adds entries.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Items with item id -1 do not belong to this activity's row menus and go straight to the
        // superclass.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        AudioItem playlistItem;

        final int groupId = item.getGroupId();
        // Any group not listed falls through to the superclass; every handled group returns true.
        switch (groupId)
        {

            // Download and play: builds a play intent, wrapped in a PendingIntent, that carries
            // the row, player type, playlist id, manager prefix, title and a pending playlist load
            // intent. The cache service fires it once the download finishes.
            case DOWNLOAD_AND_PLAY_MENU_ITEM_CLASS_ID:

                if (playlist == null)
                    break;

                playlistItem = playlist.getItem(position);
                if (playlistItem == null || !playlistItem.isDownloadable() || playlistItem.type.isLiveStream())
                    break;

                {
                    // Each PendingIntent gets a fresh request code from RequestCodes.next(), so it
                    // does not replace an earlier one with an equal intent.
                    int playablePosition = RequestCodes.next();
                    final Playlist currentPlaylist = playlist;
                    final String pendingTitle = playlistItem.title;

                    Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                    if (currentPlaylist != null)
                    {
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266286_PlaylistManager.getActionPrefix());
                    if (pendingTitle != null && !pendingTitle.isEmpty())
                        playIntent.putExtra("com.evretec.ringtones.extra.TITLE", pendingTitle);

                    // The load intent reads the same playlist file, so the playlist can be
                    // reloaded from it when the play intent fires.
                    Intent loadPlaylistIntent =
                            Audio266286_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                    playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                    // getService can return null, which is reported below as the service being
                    // unable to start.
                    PendingIntent playablePendingIntent = PendingIntent.getService(this, playablePosition, playIntent, 0);

                    if (playablePendingIntent != null)
                    {
                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // with AUTOPLAY set to true carries the same pending play intent.
                        if (cacheService != null)
                        {
                            cacheService.download(playlistItem.url, false, true, playablePendingIntent);
                        }
                        else
                        {
                            final Context context = getApplicationContext();

                            Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                            downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", playlistItem.url);
                            downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", playablePendingIntent);
                            startService(downloadIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                    {
                        String errorMessage = getString(R.string.error_unable_to_start_audio_service);
                        android.widget.Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }

                break;

            // Download without playing: live streams and items that cannot be downloaded are
            // skipped, and without a bound cache service the request goes out as an intent with
            // AUTOPLAY false.
            case DOWNLOAD_MENU_ITEM_CLASS_ID:

                if (playlist == null)
                {
                    break;
                }

                playlistItem = playlist.getItem(position);
                if ((playlistItem == null) || !playlistItem.isDownloadable() ||
                        playlistItem.type.isLiveStream())
                    break;

                if (cacheService == null)
                {
                    final Context context = getApplicationContext();

                    Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                            null, context, AudioCacheService.class);
                    downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", playlistItem.url);
                    downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                else
                {
                    cacheService.downloadFile(playlistItem.url);
                }
                break;

            // Cancelling needs the bound cache service; without one the selection is ignored.
            case CANCEL_DOWNLOAD_MENU_ITEM_CLASS_ID:
                if (playlist == null || cacheService == null)
                    break;

                playlistItem = playlist.getItem(position);
                if (playlistItem == null)
                    break;

                cacheService.cancelDownload(playlistItem.url);
                break;

            // Groups 14 and 15 both play the row.
            case PLAY_MENU_ITEM_CLASS_ID:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Only the item is stored here; onPrepareDialog for dialog 3 reads pendingTrackItem
            // and starts the actual fetch.
            case INFO_MENU_ITEM_CLASS_ID:
            {
                if (playlist != null)
                {
                    playlistItem = playlist.getItem(position);
                    if (playlistItem != null)
                    {
                        pendingTrackItem = playlistItem;

                        this.showDialog(3);
                    }
                }
                break;
            }

            // On API level 23 and above the write-settings step comes first; storage permission
            // and setRingtone follow from there. The notification and alarm cases below follow the
            // same path with their own codes.
            case RINGTONE_MENU_ITEM_CLASS_ID:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestWriteStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
                    }
                }
                break;

            case NOTIFICATION_SOUND_MENU_ITEM_CLASS_ID:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestWriteStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case ALARM_SOUND_MENU_ITEM_CLASS_ID:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestWriteStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, position);
                    }
                }
                break;

            // Sharing starts out disabled, so this case acts only if shareMenuEnabled is turned
            // on. The text comes from describeItem, with the app name as a fallback for an empty
            // result, and is sent as a plain-text ACTION_SEND.
            case SHARE_MENU_ITEM_CLASS_ID:
                if (shareMenuEnabled)
                {
                    String description = "";
                    Intent shareIntent = null;

                    if (playlist == null)
                    {
                        String errorMessage = getString(R.string.error_no_playlist);
                        android.widget.Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        break;
                    }

                    playlistItem = playlist.getItem(position);
                    if (playlistItem == null)
                    {
                        String errorMessage = getString(R.string.error_could_not_get_selected_item);
                        android.widget.Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        break;
                    }

                    // describeItem always wraps its text in the listening_to string.
                    description = describeItem(playlistItem);
                    if (description.length() == 0)
                    {
                        description = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeIndex));
                    }

                    shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, description);

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Pause acts only on the row that is the current item of the service's playlist; any
            // other row does nothing.
            case TRACK_PAUSE_MENU_ITEM_CLASS_ID:

                // if the selected item is the current selection, pause it

                if (audioService == null || playlist == null)
                    break;
                // Both conditions are required: the same playlist in the service and this row as
                // its current index.
                if (!(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))
                    break;
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;

            case TRACK_STOP_MENU_ITEM_CLASS_ID:

                // if the selected item is the current selection, stop it

                if (audioService == null || playlist == null)
                    break;
                if (!(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))
                    break;
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            // For the current row the player is reset before the row's cached size is zeroed; for
            // any other row only the size is zeroed, and that needs a bound cache service. The
            // list is redrawn only if one of these happened.
            case TRACK_CHANGE_MODE_MENU_ITEM_CLASS_ID:

                if (audioService == null || playlist == null)
                    break;

                // Stays false when the row is not current and no cache service is bound, and then
                // the list is not redrawn.
                boolean handled = false;

                // if the selected item is the current selection, reset the player first

                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    audioService.reset();

                    if (cacheService != null)
                    {
                        cacheService.setItemSize(playlist.getUrl(position), 0);
                    }

                    handled = true;
                }
                else
                {
                    if (cacheService != null)
                    {
                        cacheService.setItemSize(playlist.getUrl(position), 0);
                        handled = true;
                    }
                }

                // The redraw picks up the changed size or player state for the row.
                if (handled)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                break;

            // Deletes the row's cached file, directly through a bound cache service or otherwise
            // with a DELETE intent.
            case DELETE_DOWNLOAD_MENU_ITEM_CLASS_ID:

                if (playlist == null)
                    break;

                playlistItem = playlist.getItem(position);
                if (playlistItem == null)
                    break;

                if (cacheService == null)
                {
                    Intent deleteIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", playlistItem.url);
                    startService(deleteIntent);
                }
                else
                {
                    cacheService.deleteFile(playlistItem.url);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the options menu. The share action is kept only when shareActionShown is set, and
     * the refresh action only when needRefreshAction is set. refreshMenuItem is captured so the
     * spinner can be driven later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareActionShown)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // A spin requested before the menu existed is started now that the item can be found.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the toolbar actions. Shuffle and repeat choices need a playlist and pass no toast
     * message. Share prefers what the service is playing, falling back to the playlist's current
     * item and then to the app name. Refresh saves the scroll row before rebuilding.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        String eventName = null;
        String title = null;
        boolean handled = false;

        // handled stays false for ids not listed here, so those go to the superclass.
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null)
                {
                    setShuffleMode(shuffleMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null)
                {
                    setShuffleMode(shuffleMode, null);
                    handled = true;
                }
                break;
            }


            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);

                    handled = true;
                }
                break;

            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                handled = true;
                String text = getString(R.string.no_current_track);
                android.widget.Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                break;


            case R.id.share:
                {
                    String description = "";
                    // While the service is active, the share text is the now-playing text unless
                    // it equals the no_track string, followed by the URL when the current item is
                    // remote.
                    if (audioService != null && audioService.isActive())
                    {
                        String itemTitle = audioService.getNowPlayingText();
                        if (itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track)))
                        {
                            description = getString(R.string.listening_to, itemTitle);
                        }

                        AudioItem playlistItem = audioService.getCurrentItem();
                        if (playlistItem != null && playlistItem.isRemote())
                        {
                            if (description.length() > 0)
                                description += " ";
                            description += playlistItem.url;
                        }
                    }
                    else
                    {
                        // The playlist's current item is used only when its current index is not
                        // -1.
                        if (playlist != null && playlist.getCurrentIndex() != -1)
                        {
                            description = describeItem(playlist.getCurrentItem());
                        }
                    }

                    // An empty description is replaced with listening_to applied to the app name
                    // for the current theme.
                    if (description.length() == 0)
                    {
                        description = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeIndex));
                    }

                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                    startActivity(shareIntent);

                    handled = true;
                }
                break;

            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();

                handled = true;
                eventName = getAnalyticsEventName();
                title = getActivityTitleForAnalytics();
                break;

            default:
                break;
        }
        // Items not handled here go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the repeat submenu entry that matches getRepeatMode, so the menu shows the saved
     * preference each time it opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu sub = repeatModeItem.getSubMenu();
            if (sub != null)
            {
                int checkedItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any mode without its own entry is shown as off.
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    default:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = sub.findItem(checkedItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the two managed dialogs: 2 shows track info and 3 is the progress dialog shown while
     * track info loads. A managed dialog is created once per id until removeDialog, while
     * onPrepareDialog runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // Both the OK button and a cancel clear showingTrackInfo, so the dialog is not brought
            // back after recreation.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            // Indeterminate progress dialog shown while track info is fetched.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the running fetch and removes the dialog. Without a pending
                // task it only closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the track info fetch whose
     * callback later shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            // Skipped unless showingTrackInfo is set and the view has been inflated, so stale
            // content is not shown.
            case 2:

                // set track info in view
                if (!(showingTrackInfo && trackInfoView != null))
                    return;

                // A missing or empty title is replaced with the track_has_no_title text.
                TextView trackTitleView = trackInfoView.findViewById(R.id.title_text);
                if (trackTitleView != null)
                {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    trackTitleView.setText(title);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);

                // Each section's heading, divider and text are shown or hidden together, depending
                // only on whether its text is non-empty. The album, year, stream and description
                // sections below repeat this pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted Runnable so the scroll
                        // happens after the new text has been laid out; scrolling at once could be
                        // clamped to the old height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // trackInfoScrollY is 0 for freshly fetched info and the saved value
                            // after recreation.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;

            // Starts fetching track info for pendingTrackItem. Live streams use StreamInfoTask,
            // asset tracks use AssetInfoTask on an asset file descriptor, and any other track uses
            // RemoteInfoTask on its URL. Each path ends in showDialog(2) or a toast.
            case 3:
            {
                // start getting the track info

                final AudioItem trackItem = pendingTrackItem;
                // Nothing to fetch: the progress dialog is removed and a toast shown, both posted
                // so they run after this prepare call returns.
                if (trackItem == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                                android.widget.Toast.makeText(Audio266286.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return;
                }

                // For live streams the stream metadata is fetched only when hasNewError(url)
                // returns true, meaning the URL is non-null and differs from lastBadHtml.
                // Otherwise the dialog opens without stream statistics.
                if (trackItem.type.isLiveStream())
                {
                    // pendingTrackItem and pendingTask are kept so the progress dialog's cancel
                    // listener can stop this fetch.
                    if (hasNewError(trackItem.url))
                    {
                        // dispatch a task to get the stream's metadata; its callback updates and shows the dialog
                        pendingTrackItem = trackItem;
                        // onMetadata leads to showTrackInfo. onError only records the reported
                        // value for the listed error codes.
                        final StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.MetadataCallback()
                        {
                            @Override
                            public final void onMetadata(TrackInfo2 metadata)
                            {
                                showTrackInfo(trackItem, metadata);
                            }

                            @Override
                            public final void onError(String html, int errorCode)
                            {
                                // if an error occurs (no track info found or error info found)
                                // save the HTML so it can be compared later against
                                if (errorCode == -3 || errorCode == -1)
                                    lastBadHtml = html;
                            }
                        });
                        pendingTask = task;

                        task.execute(new String[]{trackItem.url});
                        return;
                    }

                    // don't try getting metadata if we've got bad HTML already
                    // just show the track info dialog box without stream info
                    showTrackInfo(trackItem, TrackInfo2.empty());
                    // TrackInfo2.empty() is the exact instance that showTrackInfo compares by
                    // identity, so the statistics section stays empty.
                    return;
                }

                // File tracks share this callback; it fills artist, album and year from the
                // result, or blanks them when the result is null.
                pendingTrackItem = trackItem;

                // The callback removes the progress dialog, fills the fields and shows dialog 2
                // itself, unlike the stream path, which goes through showTrackInfo.
                TrackInfoCallback callback = new TrackInfoCallback()
                {
                    @Override
                    public final void onTrackInfo(TrackInfo metadata)
                    {
                        removeDialog(3);
                        pendingTrackItem = null;

                        trackInfoTitle = trackItem.title;
                        if (metadata != null)
                        {
                            trackInfoArtist = metadata.artist;
                            trackInfoAlbum = metadata.album;
                            trackInfoYear = metadata.year;
                        }
                        else
                        {
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                        }
                        trackInfoShoutcast = "";
                        trackInfoDescription = trackItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        pendingTask = null;

                        showDialog(2);
                    }
                };

                // Asset paths are prefixed with the playlist folder when one is set. Example:
                // folder "sounds" and URL "bell.mp3" open "sounds/bell.mp3".
                if (trackItem.isAsset())
                {
                    final AssetInfoTask task = new AssetInfoTask(callback);
                    pendingTask = task;
                    try
                    {
                        String assetFilename = trackItem.url;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        if (assetFolder != null && !"".equals(assetFolder))
                            assetFilename = assetFolder + "/" + assetFilename;
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor. That case falls back to basic info below.
                        AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                        task.execute(new AssetFileDescriptor[]{afd});
                    }
                    catch (IOException e)
                    {
                        // The pending fields are cleared at once, and again in the posted
                        // Runnable, which also shows the dialog with the title and description
                        // only.
                        e.printStackTrace();

                        pendingTask = null;
                        pendingTrackItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    pendingTrackItem = null;
                                    pendingTask = null;

                                    trackInfoTitle = trackItem.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = trackItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;

                                    showDialog(2);
                                }
                            });
                        }
                    }
                }
                else
                {
                    // Any other track is looked up remotely by its URL.
                    RemoteInfoTask task = new RemoteInfoTask(callback);
                    pendingTask = task;
                    String url = trackItem.url;
                    task.execute(new String[]{url});
                }
                break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info state, the refresh action flags, the expandable flag and the status
     * text under the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A fetch still in flight is saved as the item itself, so onCreate treats it as state to
        // restore.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // get the track info scroll position
        if (showingTrackInfo && trackInfoView != null)
        {
            // The scroll offset is read from the live view only while the dialog is showing;
            // otherwise the key is not written and onCreate uses 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();

                final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        // save track info data
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // A pending or running spin is saved so the refresh action spins again after recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Stops playback when the user leaves with Home or a similar action, unless a configuration
     * change is in progress.
     */
    @Override
    protected void onUserLeaveHint()
    {
        if (audioService != null && !configRetained)
        {
            if (audioService.isPlaying())
            {
                startService(new Intent(audioService.getStopAction(), null, Audio266286.this, audioService.getClass()));
            }
        }
    }

    /**
     * Only an expandable playlist is touched: the playlist manager's last recorded step is taken
     * up again.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Playlists built from resources in onCreate need nothing when the activity restarts.
        if (!playlistExpandable)
            return;

        AdManager.reset();

        // continue with the playlist manager's last step
        PlaylistStatus status = Audio266286_PlaylistManager.getStatus(this);
        // EXPANDED leads to expanding again; SAVED leads to loading the file with the 24-hour age
        // limit.
        if (status == PlaylistStatus.EXPANDED)
        {
            expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED)
        {
            loadPlaylist(PLAYLIST_MAX_AGE);
        }
    }

    /**
     * Asks the playlist manager to load the saved file, subject to an age limit. The manager
     * answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(PLAYLIST_MANAGER_CLASS_NAME + ".action.LOAD", null,
                this,
                Audio266286_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The limit is in milliseconds: PLAYLIST_MAX_AGE on normal starts, 0 from onCreate while
        // dialog state is being restored.
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called only for a configuration change, after onPause, so the flag it sets tells onDestroy
     * and onUserLeaveHint to keep playback going.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback when the activity goes to the background, but not when it pauses for a
     * rotation. The current scroll row is saved, and configRetained is cleared so only a retain
     * that follows can set it.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // The display is checked only while the service is playing.
        if (audioService != null && audioService.isPlaying())
        {
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null)
            {
                // stop playback unless the screen is being rotated
                int displayRotation1 = display.getRotation();
                // Example: onCreate stored rotation 0. After the user turns the device, onPause
                // sees 90, which differs from 0, so playback continues. A plain pause at rotation
                // 0 matches and sends the stop action.
                int displayRotation2 = this.displayRotation;
                if (displayRotation2 == displayRotation1)
                    startService(new Intent(audioService.getStopAction(), null, Audio266286.this, audioService.getClass()));
            }
        }

        // save the last viewed position so it can be restored later
        saveScrollPosition();

        // Cleared here so that onRetainCustomNonConfigurationInstance, which runs after onPause
        // during a configuration change, is what decides the value onDestroy sees.
        configRetained = false;
    }

    /**
     * Handles the player buttons. Play, pause and stop go to the service; previous and next go to
     * the service only when it holds this playlist, and otherwise just move the playlist cursor.
     * The shuffle indicator toggles and the repeat indicator cycles modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        // Play hands the playlist to the service without the setAudioServicePlaylist checks and
        // starts it at the playlist's current index, or at 0 with no playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                startService(intent);

                String eventName = getAnalyticsEventName();
                String title = getActivityTitleForAnalytics();

            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // When another playlist is loaded in the service, previous only moves this playlist's
            // cursor and redraws, leaving playback alone; next below does the same with
            // playlist.advance.
            if (isPlaylistPlaying())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    String errorMessage = getString(R.string.error_no_playlist);
                    android.widget.Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    String errorMessage = getString(R.string.error_no_playlist);
                    android.widget.Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(newShuffleMode, message);
            }
            else
            {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(newShuffleMode, message);
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    // switch to repeating selected track
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(newRepeatMode, message);

                    break;
                case ONE_TRACK:
                    // switch to repeating all tracks
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(newRepeatMode, message);

                    break;
                case ALL_TRACKS:
                    // switch to repeat off
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(newRepeatMode, message);

                    break;
            }
        }
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, reads an auto-play index from a
     * fresh launch intent, and then gets the playlist: built from resources at once, loaded or
     * expanded through the manager, or left to a manager request already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set first because onStart, which always follows onCreate, registers the receivers
        // through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio266286_activity_title);

        // refreshList and playTrack rely on this view existing from here on.
        recyclerView = findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme is looked up only once; a value already set is kept.
        if (themeIndex == -1)
            themeIndex = ThemeHelper.getThemeColor(this);

        boolean needRestore;

        // needRestore becomes true when the track info dialog was showing or a fetch was in
        // flight, and the playlist is then loaded with a max age of 0.
        if (savedInstanceState != null)
        {
            needRestore = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = needRestore;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            {
                // A saved in-flight fetch item makes onPrepareDialog for dialog 3 start the fetch
                // again if the dialog is shown again.
                pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
                if (pendingTrackItem != null)
                    needRestore = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            needRestore = false;
        }

        // get auto-play track

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation does not replay the
        // launch request.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // unless the playlist manager is already loading or expanding the playlist, load or build it here
        if (!Audio266286_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Decides from the types and files arrays whether the playlist comes from the manager
            // (expandable) or is built here.
            playlistExpandable = Playlist.isExpandable(this, PLAYLIST_TYPES_RES_ID, PLAYLIST_FILES_RES_ID);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Example: a fresh start with no dialog state loads with the 24-hour limit;
                // restoring an open track info dialog loads with 0.
                long maxAgeMillis = (!showingTrackInfo && !needRestore ? PLAYLIST_MAX_AGE : 0L);
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Non-expandable playlists are built here from the four resource arrays with the
                // saved modes, and shown at once through refreshList.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.id = PLAYLIST_ID;
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, PLAYLIST_FILES_RES_ID, PLAYLIST_TITLES_RES_ID, PLAYLIST_DESCRIPTIONS_RES_ID, PLAYLIST_TYPES_RES_ID);

                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        }
        else
        {
            // The manager is already busy. On a fresh start the flags are recomputed here; after
            // recreation they come from the saved state.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, PLAYLIST_TYPES_RES_ID, PLAYLIST_FILES_RES_ID);
                needRefreshAction = playlistExpandable;
            }
            // While the manager is still expanding, the spinner is requested; it starts when the
            // menu item exists.
            if (Audio266286_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load banner ad
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The starting rotation is stored for the comparison in onPause.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService;
     * neither branch takes any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.evretec.ringtones.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
}
