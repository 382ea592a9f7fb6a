/*
 * Shows a soundboard list of bundled audio tracks, plays them through a bound audio service, and
 * lets the user set a track as the ringtone, notification sound or alarm sound. On create, the
 * playlist is either built at once from resource arrays or requested from a playlist manager
 * service. That service's LOADED, NOT_LOADED, EXPANDED and ERROR broadcasts come back to
 * PlaylistManagerReceiver, which swaps in the new list, hands it to the service through
 * attachPlaylistToService and rebinds the adapter with setupAdapter. onStart binds the playback
 * service and registers three local broadcast receivers; onStop undoes both and saves the list.
 * Both playlist and audioService start out null and can be filled in asynchronously, so code that
 * reads them tests for null first. Setting a sound is a chain of write-settings permission, then
 * storage permission, then SetRingtoneService, with pendingRequestCode and pendingPosition
 * carrying the choice across each asynchronous step.
 */
package com.evretec.ringtones;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import com.evretec.ringtones.Playlist.AdvanceReason;
import com.evretec.ringtones.Playlist.PlaylistSource;
import com.evretec.ringtones.Playlist.RepeatMode;
import com.evretec.ringtones.Playlist.ShuffleMode;
import com.evretec.ringtones.StreamInfoTask.MetadataCallback;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the list rows. setupAdapter passes it three times into the
 * PlaylistAdapter constructor, so every row callback lands back in onItemClick or
 * onCreateItemContextMenu here.
 */
public class Audio266231 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {



    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions that SetRingtoneService
     * broadcasts, and unregistered in onStop. The action string is matched, but neither branch
     * changes any state of the activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evretec.ringtones.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Receives results from the playlist manager service started by loadPlaylist, savePlaylist and
     * expandPlaylist. Loaded or expanded lists replace the local one and are pushed to the audio
     * service. A missing saved list triggers an expansion from resources, and an expansion error
     * stops the refresh progress view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evretec.ringtones.Audio266231.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the local variable below shadows the field, so this compares
                // the service's list against the previous local playlist. It is true when the
                // service holds no list yet or holds one that matches the old list, and false when
                // no service is bound.
                boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Read before the field is replaced, so the fallback inside getRepeatMode sees the
                // old playlist; the new list then inherits the repeat and shuffle setting the user
                // last chose.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist that was just loaded
                Playlist playlist = Audio266231_PlaylistManager.getLastPlaylist();
                // A null result from the manager's static slot leaves the old playlist, adapter
                // and service untouched.
                if (playlist != null) {
                    Audio266231.this.playlist = playlist;
                    Audio266231.this.playlist.repeatMode = repeatMode;
                    Audio266231.this.playlist.shuffleMode = shuffleMode;

                    // attachPlaylistToService must run before setupAdapter. It moves the service's
                    // current index onto the new list, and setupAdapter may then start autoplay
                    // based on that list and the service state.
                    attachPlaylistToService(Audio266231.this.playlist);
                    setupAdapter();

                    // Save playlist for later use
                    savePlaylist();

                    // Attach the new playlist to the service
                    if (playlistMatches) {
                        // audioService is known to be non-null here, because playlistMatches is
                        // false whenever it is null.
                        audioService.setPlaylist(Audio266231.this.playlist);
                        audioService.playerType = 1;
                    }
                }

            } else if ("com.evretec.ringtones.Audio266231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list was found, so the playlist is rebuilt from the resource
                // arrays instead; the progress view started by expandPlaylist is stopped later by
                // the EXPANDED or ERROR branch.
                expandPlaylist();

            } else if ("com.evretec.ringtones.Audio266231.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the LOADED branch, except that no save is sent from here: the
                // expand request already asked the manager to save after expanding.
                boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist that was just expanded
                Playlist playlist = Audio266231_PlaylistManager.getLastPlaylist();
                if (playlist != null) {
                    Audio266231.this.playlist = playlist;
                    Audio266231.this.playlist.repeatMode = repeatMode;
                    Audio266231.this.playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(Audio266231.this.playlist);
                    setupAdapter();

                    // Attach the new playlist to the service
                    if (playlistMatches) {
                        audioService.setPlaylist(Audio266231.this.playlist);
                        audioService.playerType = 1;
                    }
                }

                // Runs whether or not a playlist came back, so the progress view started by
                // expandPlaylist is always cleared once an expansion reports in.
                stopRefreshing();
            } else if ("com.evretec.ringtones.Audio266231.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do

            } else if ("com.evretec.ringtones.Audio266231.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name string; a missing extra skips the switch
                // entirely.
                String statusText = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a name that PlaylistStatus does
                    // not declare, which would propagate out of onReceive.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    // Only ERROR_EXPANDING ends the progress view; any other error status leaves
                    // it as it is.
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop trying
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Background pass that reconciles the cache service's record for each playlist item with the
     * files on disk and with the playback service's state. It returns Boolean true when any record
     * was changed, so that onPostExecute redraws the list only when needed. onStop cancels it
     * through the cacheSyncTask field.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

        Audio266231 activity;

        CacheSyncTask() {
            super();
        }

        @Override
        protected Object doInBackground(Object[] inputs) {
            boolean rval = false;

            // Both the playlist and the bound cache service are required; cacheService is assigned
            // only in cacheConnection's onServiceConnected.
            if (playlist != null && cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean fetchEnabled = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    // The service's current item is only meaningful when the service is playing
                    // this same list; otherwise a placeholder from AudioItem.empty() stands in for
                    // the current item.
                    boolean rightList = playlist.matches(audioService.getPlaylist());
                    AudioItem serviceItem = rightList ? audioService.getCurrentItem() : AudioItem.empty();
                    int listCount = playlist.size();

                    // The loop checks isCancelled on every pass, so a cancel from onStop ends the
                    // scan at the next item instead of finishing the whole list.
                    for (int n = 0; n < listCount && !isCancelled(); ++n) {
                        AudioItem item = playlist.getItem(n);
                        if (item != null) {
                            // Cache records are keyed by the item's uri, so two playlist entries
                            // with the same uri share one record.
                            String key = item.uri;
                            boolean isServiceItem = item.isSameItem(serviceItem);

                            // If the item exists in the cache
                            if (cacheService.hasItem(key)) {
                                CacheItem ci = cacheService.getCacheItem(key);

                                // If item is pinned
                                if (ci.pinned) {
                                    boolean itemExists = false;

                                    // Confirm that item exists in cache (in case the user deleted it from the storage manager)
                                    if (cacheEnabled && cacheService != null && ci.fileName != null && !ci.fileName.isEmpty()) {
                                        String filename = cacheService.getFilePath(ci.fileName);
                                        File file = new File(filename);
                                        if (file.exists()) {
                                            itemExists = true;
                                        }
                                    }
                                    if (!itemExists) {
                                        // Unpin it so it can be deleted
                                        cacheService.setItemPinned(key, false);
                                        rval = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Item is marked as cached
                                    boolean itemExists = false;

                                    // Confirm that item exists in cache (in case the user deleted it from the storage manager)
                                    if (cacheEnabled && cacheService != null && ci.fileName != null && !ci.fileName.isEmpty()) {
                                        String filename = cacheService.getFilePath(ci.fileName);
                                        File file = new File(filename);
                                        if (file.exists()) {
                                            itemExists = true;
                                        }
                                    }
                                    // A DOWNLOADED record with its file present gets pinned, and
                                    // one without its file is reset to NONE; either way the record
                                    // changed, so rval becomes true.
                                    if (itemExists) {
                                        cacheService.setItemPinned(key, true);
                                    } else {
                                        cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }

                                    rval = true;
                                }

                                // The state is taken from the record read at the top of this item,
                                // before the status writes above.
                                CacheItem.CacheState cs = ci.state;

                                // Handle queued transfers
                                if (fetchEnabled && cs == CacheItem.CacheState.QUEUED) {
                                    // Queued items are fetched only when auto-download is enabled,
                                    // the item is downloadable and it is not a live stream.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                }

                                // Handle playing/streaming tracks that are no longer current
                                else if (cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING) {
                                    // A record left in PLAYING or STREAMING is marked STOPPED once
                                    // it is no longer the service's current item, or once the
                                    // service is on a different list.
                                    if (!rightList || !isServiceItem) {
                                        cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        rval = true;
                                    }
                                }
                            }

                            // If this item is the current item and the service is playing (in any state)
                            if (rightList && isServiceItem) {
                                // Update item in cache
                                if (audioService.isPlaying()) {
                                    // This update runs whether or not the cache already held a
                                    // record for the key. A service that is neither playing nor
                                    // paused leaves the status unchanged.
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    rval = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    rval = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service, only pinning and DOWNLOADED records are
                    // reconciled; no playback states are written.
                    int listCount = playlist.size();

                    for (int n = 0; n < listCount && !isCancelled(); ++n) {
                        AudioItem item = playlist.getItem(n);
                        if (item != null) {
                            String key = item.uri;

                            // If the item exists in the cache
                            if (cacheService.hasItem(key)) {
                                CacheItem ci = cacheService.getCacheItem(key);

                                // If item is pinned
                                if (ci.pinned) {
                                    boolean itemExists = false;

                                    // Confirm that item exists in cache (in case the user deleted it from the storage manager)
                                    if (cacheEnabled && cacheService != null && ci.fileName != null && !ci.fileName.isEmpty()) {
                                        String filename = cacheService.getFilePath(ci.fileName);
                                        File file = new File(filename);
                                        if (file.exists()) {
                                            itemExists = true;
                                        }
                                    }
                                    // The continue skips the rval update at the bottom, so an
                                    // intact pinned item does not count as a change.
                                    if (itemExists) {
                                        // Do nothing
                                        continue;
                                    } else {
                                        // Unpin it so it can be deleted
                                        cacheService.setItemPinned(key, false);
                                    }
                                } else {
                                    // Not pinned, and exists, maybe pin it

                                    // If item is marked as cached
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean itemExists = false;

                                        // Confirm that item exists in cache (in case the user deleted it from the storage manager)
                                        if (cacheEnabled && cacheService != null && ci.fileName != null && !ci.fileName.isEmpty()) {
                                            String filename = cacheService.getFilePath(ci.fileName);
                                            File file = new File(filename);
                                            if (file.exists()) {
                                                itemExists = true;
                                            }
                                        }
                                        if (itemExists) {
                                            cacheService.setItemPinned(key, true);
                                        } else {
                                            cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        // Not marked as cached, ignore the file
                                        continue;
                                    }
                                }
                                // Reached only after a pin change or a status reset above, because
                                // the paths that change nothing jump to the next item with
                                // continue.
                                rval = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            // Autoboxed to a Boolean, which onPostExecute unboxes with a cast.
            return rval;
        }

        @Override
        protected void onPostExecute(Object input) {
            // A cancelled task skips the redraw; the cast assumes doInBackground's Boolean result.
            if (!isCancelled()) {
                if (((Boolean) input).booleanValue() && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
    /**
     * Receives playback broadcasts from the audio service while the activity is started; onStart
     * registers it and onStop removes it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Do nothing unless this is the playlist the service is playing
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                int playerType = intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);

                // A state change redraws every row so the play, pause and stop indicators match
                // the service. recyclerView is assigned in onCreate before any receiver is
                // registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when it is absent. The time label view is
                    // looked up once and cached in currentTimeView.
                    int progress = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
                    if (currentTimeView != null) currentTimeView.setText(TimeFormatter.format(progress));
                }
            } else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do

            } else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do

            } else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                // An error message replaces the text in the title view through showStatusText,
                // which also keeps it for saved-instance state.
                String errorMessage = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
        }
    }



    /**
     * Builds the share text for an item. A title with extras is followed by the present ones in
     * parentheses; for example, title "Bell", artist "A", no album and year "2001" gives "Bell (A,
     * 2001)". A remote item gets its uri appended after a space. An item without a title falls
     * back to its uri alone, and a null item or an empty uri yields an empty string. The result is
     * always wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String rval = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, so a title with no extras stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;

                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }
                if (!audioItem.isRemote() || title.isEmpty()) {
                    rval = title;
                } else {
                    rval = title + " " + audioItem.uri;
                }

            } else {
                String audioHref = audioItem.uri;
                if (audioHref != null && audioHref.length() > 0) {
                    rval = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, rval);
    }
    /**
     * Stores the first fully visible row in this activity's private preferences under "listIndex".
     * When no row is fully visible, the layout manager returns -1, which is stored as 0. commit
     * writes synchronously, so the value is on disk before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int lastListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastListIndex == -1) {
                lastListIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastListIndex);
                    editor.commit();
                }
            }
        }
    }
    /**
     * Scrolls to the stored row, or to row 0 when nothing was stored; called from setupAdapter
     * after the adapter is attached.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int lastListIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastListIndex);
            }
        }
    }
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
        // -1 marks "no vibrant colour found", in which case the previous toolbarSwatchColor is
        // kept.
        if (vibrantColor != -1) {
            toolbarSwatchColor = vibrantColor;
        }
    }



    /**
     * After the base class finishes its delayed-ad work, the content ad is loaded into
     * contentAdLayout; onCreate also loads one into the same layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the ad
        AdManager.loadContentAd(this, (LinearLayout)findViewById(com.evretec.ringtones.R.id.contentAdLayout));
    }
    /**
     * When the refresh menu item exists, its action view is expanded to show progress.
     * startProgressWhenReady ends up false on both paths. onCreateOptionsMenu calls this again
     * when that flag is set at menu creation.
     */
    private void startRefreshing() {
        boolean delayed = true;
        if(refreshMenuItem == null) {
            delayed = false;
        }

        // Add a progress view via the menu item
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            delayed = false;
        }
        startProgressWhenReady = delayed;
    }
    /**
     * Safe to call before the menu exists because of the null check; it also clears the
     * deferred-start flag so a later menu creation does not restart progress.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        // OK and Cancel share one listener, which tells them apart by the which argument
        // (BUTTON_POSITIVE versus BUTTON_NEGATIVE); a back-press or outside tap goes to
        // cancelListener instead.
        AlertDialog.Builder bldr = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = bldr.create();
        dialog.show();
    }
    private static boolean isExternalStorageMounted() {
        String extStorageState = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so storage mounted read-only (MEDIA_MOUNTED_READ_ONLY) is
        // reported as not mounted.
        return Environment.MEDIA_MOUNTED.equals(extStorageState);
    }
    private boolean hasTelephony() {
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Telephony is denied only when the manager is available and reports PHONE_TYPE_NONE; if
        // getSystemService returns null, the device is treated as having telephony.
        if (telMan != null && telMan.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }
    private boolean canWriteSettings() {
        boolean rval = true;

        // Before API 23 (M), the write-settings permission is granted at install time, so no
        // runtime check is made and true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rval = Settings.System.canWrite(this);
        }

        return rval;
    }
    /**
     * Maps a RingtoneManager type to its label for messages. Any type other than TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
    }
    private boolean isPlayingThisPlaylist() {
        // True only when a service is bound, a local list exists and the service's list matches
        // it; prev, next and the broadcast receiver use this to decide whether to talk to the
        // service.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }
    /**
     * Remembers which sound type and row are waiting before showing the dialog, because approval
     * leaves the app for the system settings screen and the result comes back later in
     * onActivityResult.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int selIdx) {
        pendingRequestCode = requestCode;
        pendingPosition = selIdx;

        // Get permission by asking the user
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Ask the user for permission to change system settings
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the system settings screen open on this app's own
                        // write-settings toggle.
                        intent.setData(Uri.parse("package:com.evretec.ringtones"));
                        // REQ_WRITE_SETTINGS is what onActivityResult switches on to resume the
                        // pending request.
                        startActivityForResult(intent, REQ_WRITE_SETTINGS);
                        break;
                    default:
                        // Don't do anything
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Don't do anything
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }
    /**
     * Checks run in this order: external storage mounted, a playlist loaded, a valid index, not a
     * live stream, and telephony present unless the type is not a ringtone. Each failure shows its
     * own toast. For example, a tablet with PHONE_TYPE_NONE asking for a ringtone gets the
     * unable_to_set_ringtone_on_wifi toast, while the same tablet may still set an alarm sound.
     */
    private void setAsSound(int idx, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                // An out-of-range index, including a pendingPosition of -1, leaves item null and
                // leads to the error_could_not_get_selected_item toast.
                if (playlist.isValidIndex(idx)) {
                    item = playlist.getItem(idx);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                    } else {
                        if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            // The item, the playlist's asset folder and the sound type all travel
                            // to SetRingtoneService as extras; its result is broadcast to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);

                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Second step of the chain, after write-settings access: the storage permission. The pending
     * values are stored first because both the rationale dialog and the system permission prompt
     * finish asynchronously and are resumed from onRequestPermissionsResult.
     */
    private void setAsSoundWithPermission(int requestCode, int selectedPosition) {
        pendingRequestCode = requestCode;
        pendingPosition = selectedPosition;

        // If the user hasn't already granted permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Determine if explanation needs to be shown
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask the user for permission to save files to the SD card
                                ActivityCompat.requestPermissions(Audio266231.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                // Clear pending request
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Don't do anything
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // Request permission and wait for callback
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already granted
            switch (requestCode) {
                case REQ_SET_RINGTONE_AUDIO:
                    setAsSound(selectedPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQ_SET_NOTIFICATION_AUDIO:
                    setAsSound(selectedPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQ_SET_ALARM_AUDIO:
                    setAsSound(selectedPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // Ignore unknown request type
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }
    /**
     * The request codes REQ_SET_* double as permission request codes, so the code alone says which
     * sound type to set; the row comes from pendingPosition. Both pending values are cleared
     * afterwards in every branch, including a denial or an unknown code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_SET_RINGTONE_AUDIO:
                // An empty grantResults array, which Android delivers when the request is
                // interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQ_SET_NOTIFICATION_AUDIO:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQ_SET_ALARM_AUDIO:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }
    /**
     * Only REQ_WRITE_SETTINGS is handled here; the result code is ignored and canWriteSettings is
     * checked again, because the settings screen reports success through the setting itself rather
     * than through resultCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Handle after returning to the app
                    if (pendingRequestCode != -1 && pendingPosition != -1) {
                        setAsSoundWithPermission(pendingRequestCode, pendingPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.evretec.ringtones.R.array.activity_000_classes);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * Asks the playlist manager to read the saved list from "Audio266231_playlist.json".
     * minCacheTime is sent as the maximum age in milliseconds. The outcome arrives later as a
     * LOADED or NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long minCacheTime) {
        // Start loading playlist (calls save if necessary, which will fire PLAYLIST_LOADED message)
        Intent intent = new Intent("com.evretec.ringtones.Audio266231.PlaylistManager.action.LOAD", null, this, Audio266231_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266231_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", minCacheTime);
        startService(intent);
    }
    /**
     * Applies the mode to the service and to the local list, then stores its enum name in the
     * shared "SoundBoardActivity" preferences file, so it outlives this list and is what
     * getRepeatMode reads back. A null or empty message skips the toast, which is what the
     * options-menu items pass.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Remember the repeat setting
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show repeat status
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One Toast is created lazily and reused, so quick taps replace the previous
                // message instead of queueing new toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }
    /**
     * Mirrors setRepeatMode: service, local list, the stored "SHUFFLE_MODE" name, and an optional
     * toast through the shared Toast instance.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("SHUFFLE_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    private RepeatMode loadRepeatMode() {
        RepeatMode rval = null;

        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // A missing key yields OFF. A stored name that RepeatMode does not declare makes
            // valueOf throw IllegalArgumentException.
            String repeatModeString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            rval = RepeatMode.valueOf(repeatModeString);
        }

        return rval;
    }
    /**
     * A missing key yields SEQUENTIAL.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode rval = null;

        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeString = prefs.getString("SHUFFLE_MODE", ShuffleMode.SEQUENTIAL.name());
            // As with repeat mode, a stored name that ShuffleMode does not declare makes valueOf
            // throw IllegalArgumentException.
            rval = ShuffleMode.valueOf(shuffleModeString);
        }

        return rval;
    }
    private RepeatMode getRepeatMode() {
        // The stored preference wins. The fallbacks (local list, then service, then OFF) apply
        // only when loadRepeatMode returns null, which happens only when getSharedPreferences
        // returns null.
        RepeatMode rval = loadRepeatMode();
        if (rval == null) {
            if (playlist != null) {
                rval = playlist.repeatMode;
            } else if (audioService != null) {
                rval = audioService.getRepeatMode();
            } else {
                rval = RepeatMode.OFF;
            }
        }
        return rval;
    }
    private ShuffleMode getShuffleMode() {
        // Same precedence as getRepeatMode: the stored preference, then the local list, then the
        // service, then SEQUENTIAL.
        ShuffleMode rval = loadShuffleMode();

        if (rval == null) {
            if (playlist != null) {
                rval = playlist.shuffleMode;
            } else if (audioService != null) {
                rval = audioService.getShuffleMode();
            } else {
                rval = ShuffleMode.SEQUENTIAL;
            }
        }

        return rval;
    }
    private void savePlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266231.PlaylistManager.action.SAVE", null, this, Audio266231_PlaylistManager.class);
        // The playlist is handed over through the manager's static last-playlist slot before the
        // service starts; the intent itself carries only the file name.
        Audio266231_PlaylistManager.setLastPlaylist(playlist);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266231_playlist.json");
        startService(intent);
    }
    /**
     * Hands newPlaylist to the service, first carrying the service's current position over to it.
     * If the service holds a list matching neither the current field playlist nor newPlaylist, the
     * method returns without attaching anything. With no service list at all, newPlaylist is
     * attached directly.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist srvPlaylist = audioService.getPlaylist();

            if (srvPlaylist != null) {
                Playlist.prepare();
                // Index syncing happens only when the service's list does not match the current
                // field playlist; when it does match, the index is left alone and only the
                // playback state is copied.
                if (!srvPlaylist.matches((Object) playlist)) {
                    if (!srvPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Get the service current position on the current list and
                    // update the saved list's position.
                    int idx = srvPlaylist.getCurrentIndex();

                    // If the position changed (this is first load on a new Service instance)
                    if (idx == -1 || !AudioItem.areSame(newPlaylist.getItem(idx), audioService.getCurrentItem())) {
                        // Get the most recently played item from the service
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // Look it up on the new list
                            idx = newPlaylist.indexOf(audioItem);

                            // Or just try by link
                            if (idx == -1) {
                                idx = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }

                    // isValidIndex guards against -1 and any index past the end of the new list.
                    if (newPlaylist.isValidIndex(idx)) {
                        newPlaylist.setCurrentIndex(idx);
                    }
                }

                // Copy last-update status
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Attach playlist to service
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }
    /**
     * Attaches a PlaylistAdapter on first use or swaps the list into the existing one, restores
     * the scroll position, then may start playback. autoPlayTrack wins over pendingRefresh.
     * Playback starts only when the service is stopped, or paused on a different list.
     * autoPlayTrack is consumed whether or not it played. With no bound service nothing plays and
     * autoPlayTrack is kept for onServiceConnected.
     */
    private void setupAdapter() {
        // recyclerView is assigned in onCreate; before that, nothing can be bound.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266231));
        } else {
            PlaylistAdapter iAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (iAdapter != null) {
                iAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean matches = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (pendingRefresh) {
                    boolean matches = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                        playTrackAt(0);
                    }
                } else {
                    // With neither an autoplay track nor a pending refresh, the method returns
                    // before the pendingRefresh reset below.
                    return;
                }

                pendingRefresh = false;
            }
        }
    }
    /**
     * Builds a placeholder playlist holding only path, source, modes and id, parks it in the
     * manager's static slot, and sends the resource ids of the four track arrays for the manager
     * to expand into items. SAVE_AFTER_EXPANDING has the result written to the same JSON file that
     * loadPlaylist reads. The progress view starts here and is stopped by the EXPANDED or
     * ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        // Built with the application context, while startService below is called on the activity.
        Intent intent = new Intent("com.evretec.ringtones.Audio266231.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266231_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio266231/playlist_31";
        expander.source = PlaylistSource.MANUAL;
        {
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
        }
        // The class name is the playlist id, the same one set on the directly built list in
        // onCreate.
        expander.id = getClass().getName();
        Audio266231_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266231_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266231_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266231_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266231_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266231_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshing();
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266231_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }
    /**
     * Sets up the list view first, because setupAdapter needs recyclerView. It then restores
     * dialog and progress state from a saved bundle, reads the autoplay request only on a fresh
     * start so a rotation does not replay it, and finally obtains the playlist by one of three
     * routes: load a saved copy, build it directly, or wait for a manager already at work.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio266231_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            // themeId stays -1 from the constructor until resolved here, and is later passed to
            // ThemeHelper.getAppName for share text.
            themeId = ThemeHelper.getThemeColor(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastErrorHtml = savedInstanceState.getString(STATE_ERROR_HTML);
            pendingItem = savedInstanceState.getParcelable(STATE_TRACK_INFO);
            // A saved pending item means a track-info fetch was in progress, which counts as
            // restoring track info even if the dialog flag was false.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // A saved status message is shown again in the title view.
            if (statusText != null) {
                showStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested; a value of 0 or more is played by setupAdapter or
            // onServiceConnected, whichever finds a bound service first.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;

        // If the manager is already loading or expanding, for example after a rotation, no second
        // request is sent; the pending broadcast will deliver the list.
        if (!Audio266231_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio266231_track_types, R.array.Audio266231_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved list may be one day old (DateUtils.DAY_IN_MILLIS, 86,400,000 ms), but
                // the limit becomes 0 when a track-info dialog is being shown or restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays and bound at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio266231/playlist_31";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio266231_track_files,
                        R.array.Audio266231_track_titles,
                        R.array.Audio266231_track_descriptions,
                        R.array.Audio266231_track_types);
                tracks.source = PlaylistSource.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // The flags are recomputed only on a fresh create; on a restore they already came
                // from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio266231_track_types, R.array.Audio266231_track_files);
            }
            if (Audio266231_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation at creation is what onPause compares against to tell a screen rotation
            // from the user leaving.
            displayRotation = display.getRotation();
        }
    }
    @Override
    public void onDestroy() {
        // Playback is stopped on destroy unless onRetainCustomNonConfigurationInstance flagged a
        // configuration change. A running track-info task is cancelled and the service reference
        // is dropped.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Dispatches the transport and mode buttons by view id. Play always switches the service to
     * this list first. Prev and next go to the service only while it plays this list; otherwise
     * they move the local cursor and redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts at the local list's current index, or at 0 when there is no list.
                    intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    String eventName = getAnalyticsEventName();
                    String eventParam = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } else {
                    if (playlist != null) {
                        // Without service playback of this list, the buttons only move the
                        // highlighted row; nothing starts playing.
                        playlist.moveToPrevious();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getShuffleMode();
                String shuffleText;
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    shuffleText = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    shuffleText = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, shuffleText);
            } else if (id == R.id.indicator_repeat) {
                // Choose action based on current setting
                RepeatMode repeat = getRepeatMode();
                String message = "";
                // Each case picks the next mode and its message; a mode outside the three cases
                // leaves everything unchanged.
                switch (repeat) {
                    case OFF:
                        repeat = RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeat, message);
                        break;
                    case ONE_TRACK:
                        repeat = RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeat, message);
                        break;
                    case ALL_TRACKS:
                        repeat = RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeat, message);
                        break;
                    default:
                        // Ignore
                        break;
                }
            }
        }
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Called from the stream metadata callback, so the dialog work is posted to handler, which the
     * constructor created on the constructing thread's looper. It merges the stream statistics
     * into the title and the Shoutcast section, clears artist, album and year, records the state
     * that onSaveInstanceState keeps, then shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingItem = null;

        // Show track info dialog
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String title = "";
                    String extraInfo = "";
                    // The comparison with TrackInfo2.empty() is by identity, so only that exact
                    // instance is treated as having no stream data.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineSep = System.getProperty("line.separator");

                        // Compile item's info into one string
                        title = item.title;
                        if (trackInfo.getSongTitle().length() > 0) {
                            // The song title from the stream goes two line breaks below the item
                            // title; an empty song title adds nothing.
                            title += lineSep + lineSep + trackInfo.getSongTitle();
                        }

                        // Compile track info into one string
                        boolean onLine = (trackInfo.status != 0);
                        int listeners = trackInfo.currentListeners;
                        int uniqueListeners = trackInfo.uniqueListeners;
                        int peakListeners = trackInfo.peakListeners;
                        int maxListeners = trackInfo.maxListeners;
                        int bitRate = trackInfo.bitrate;

                        String status = onLine ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String listenerInfo = getString(R.string.metadata_current_listeners, listeners, uniqueListeners);
                        String peakInfo = getString(R.string.metadata_peak_listeners, peakListeners);
                        String maxInfo = getString(R.string.metadata_max_listeners, maxListeners);
                        String bitRateInfo = getString(R.string.metadata_bitrate, bitRate);

                        extraInfo = status + lineSep + listenerInfo + lineSep + peakInfo + lineSep + maxInfo + lineSep + bitRateInfo;
                    } else {
                        title = item.title;
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = extraInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);

                    hasNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * The text is also kept in statusText, so onSaveInstanceState can store it and onCreate can
     * show it again.
     */
    private void showStatusText(String statusText) {
        // Show a status at the end of the list
        this.statusText = statusText;
        if (titleView == null) titleView = findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(statusText);
    }

    /**
     * Moves the local cursor to idx, reads the item through the adapter, and only with both an
     * item and a service sends a PLAY intent with that index. An out-of-range idx or a missing
     * adapter sends nothing. It binds to the service if the binding is not yet live, so that
     * broadcasts and the connection callback follow.
     */
    private void playTrackAt(int idx) {
        if (playlist != null) {
            playlist.setCurrentIndex(idx);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(idx) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", idx);
                startService(intent);

                // Clear old name, if applicable
                titleView = null;

                // Bind to service so that position updates can be received
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Binds to SoundboardService once; serviceBindRequested stops a second bind while the first
     * connection is still pending. Each local receiver is registered only when its field is null,
     * and onStop unregisters and nulls them, so the start and stop pairs stay balanced.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The preference value is stored in playerType; the intents sent from this screen
        // hard-code player type 1.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start the service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Be notified when service changes state
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Be notified about set ringtone/alarm/etc.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Be notified about playlist load/expand
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266231.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266231.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.ringtones.Audio266231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.ringtones.Audio266231.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }
    /**
     * Share is shown as an action only when showShareAction is set, which the constructor leaves
     * false. The refresh item is kept, and its reference stored for the progress view, only when
     * needRefreshAction is set, which happens for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.evretec.ringtones.R.menu.soundboard_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            // Get reference to the refresh menu item so we can use it later
            refreshMenuItem = menu.findItem(com.evretec.ringtones.R.id.refresh);
            // Picks up a progress start requested before the menu existed, for example one
            // restored from the saved bundle.
            if(startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Returns true for the items handled here and otherwise defers to the base class. The repeat
     * and shuffle items count as handled only when a playlist exists, and without one they fall
     * through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rval = false;

        int id = item.getItemId();

        switch(id) {
            case com.evretec.ringtones.R.id.stop:{
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                rval = true;
                break;
            }

            case com.evretec.ringtones.R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                rval = true;
                break;
            }
            case com.evretec.ringtones.R.id.refresh: {
                // The scroll position is saved before the expansion, because the new list is bound
                // through setupAdapter, which restores it.
                saveListPosition();
                expandPlaylist();

                String eventName = getAnalyticsEventName();
                String eventParam = getActivityTitleForAnalytics();

                rval = true;
                break;
            }

            case com.evretec.ringtones.R.id.share: {
                // Compile a message to share
                String title = "";
                // While the service is active, the share text uses its now-playing text, unless
                // that equals the no_track placeholder, and appends a remote item's uri. Otherwise
                // the local list's current item is used through buildNowPlayingText, and an empty
                // result falls back to the app name.
                if (audioService != null && audioService.isActive()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, serviceTitle);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    title = buildNowPlayingText(item2);
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                }

                // Send message to Messaging app
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);

                rval = true;
                break;
            }

            case com.evretec.ringtones.R.id.repeat_mode_off: {
                if (playlist != null) {
                    RepeatMode newMode = RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                    rval = true;
                }
                break;
            }
            case com.evretec.ringtones.R.id.repeat_mode_single: {
                if (playlist != null) {
                    RepeatMode newMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                    rval = true;
                }
                break;
            }
            case com.evretec.ringtones.R.id.repeat_mode_all: {
                if (playlist != null) {
                    RepeatMode newMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                    rval = true;
                }
                break;
            }
            case com.evretec.ringtones.R.id.shuffle_mode_off: {
                ShuffleMode newMode = ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(newMode, null);
                    rval = true;
                }
                break;
            }
            case com.evretec.ringtones.R.id.shuffle_mode_on: {
                ShuffleMode newMode = ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(newMode, null);
                    rval = true;
                }
                break;
            }
            default: {

            }
        }

        return rval || super.onOptionsItemSelected(item);
    }
    /**
     * Negative positions, such as the -1 RecyclerView uses for NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        String eventName = getAnalyticsEventName();
        String eventParam = getActivityTitleForAnalytics();
    }
    /**
     * Each entry carries the row position as its item id and the action as its group id;
     * onContextItemSelected decodes the pair. The ringtone entry appears only on devices with
     * telephony, and share only when showShareMenu is set.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Routes by group id, with the item id as the row. Group ids not handled here go to the base
     * class, and every handled group returns true even when its own conditions stopped it from
     * acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() != -1) {
            int groupId = item.getGroupId();
            int idx = item.getItemId();

            switch(groupId) {
                case CONTEXT_MENU_RINGTONE:
                    if (showRingtoneMenu) {
                        // Write-settings access is checked first; without it the system settings
                        // screen is shown and the request resumes in onActivityResult.
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(REQ_SET_RINGTONE_AUDIO, idx);
                        } else {
                            requestWriteSettingsPermission(REQ_SET_RINGTONE_AUDIO, idx);
                        }
                    }
                    break;

                case CONTEXT_MENU_NOTIFICATION:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(REQ_SET_NOTIFICATION_AUDIO, idx);
                        } else {
                            requestWriteSettingsPermission(REQ_SET_NOTIFICATION_AUDIO, idx);
                        }
                    }
                    break;

                case CONTEXT_MENU_ALARM:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(REQ_SET_ALARM_AUDIO, idx);
                        } else {
                            requestWriteSettingsPermission(REQ_SET_ALARM_AUDIO, idx);
                        }
                    }
                    break;

                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(idx);
                        if (item2 != null) {
                            pendingItem = item2;
                            // showDialog triggers onPrepareDialog, which starts the actual fetch
                            // for pendingItem.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case CONTEXT_MENU_LISTEN:
                case CONTEXT_MENU_PLAY: {
                    playTrackAt(idx);

                    String eventName = getAnalyticsEventName();
                    String eventParam = getActivityTitleForAnalytics();
                    break;
                }

                case CONTEXT_MENU_PAUSE: {
                    // Pause and stop act only when the service plays this list and idx is its
                    // current row, so a long-press on another row does nothing.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case CONTEXT_MENU_STOP: {
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case CONTEXT_MENU_STOP_CLEAR: {
                    boolean updatedUI = false;
                    if (audioService != null && playlist != null) {
                        // When the row is the one playing, the service is reset as well; in both
                        // cases the cached size for the row's uri is set to 0, and the rows are
                        // redrawn.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.reset();

                            if (cacheService != null) {
                                String fromUri = playlist.getUri(idx);
                                cacheService.setItemSize(fromUri, 0);
                            }
                            updatedUI = true;
                        } else if (cacheService != null) {
                            String fromUri = playlist.getUri(idx);
                            cacheService.setItemSize(fromUri, 0);
                            updatedUI = true;
                        }

                        if (updatedUI) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(idx);
                        if (item2 != null) {
                            if (item2.isDownloadable()) {
                                if (!item2.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.downloadFile(item2.uri);
                                    } else {
                                        Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.evretec.ringtones.extra.FROM_URI", item2.uri);
                                        intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(idx);
                        if (item2 != null) {
                            if (item2.isDownloadable()) {
                                if (!item2.type.isLiveStream()) {
                                    // Create a PendingIntent to autoplay the audio
                                    int autoPlayReqCode = RequestCodes.next();

                                    Playlist serviceList = playlist;
                                    String title = item2.title;
                                    int trackIndex = idx;
                                    Intent startPlayIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
                                    startPlayIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);
                                    startPlayIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                                    if (serviceList != null) {
                                        startPlayIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", serviceList.id);
                                    }
                                    startPlayIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266231_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        startPlayIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                                    }

                                    Intent loadPlaylistIntent = Audio266231_PlaylistManager.createLoadIntent(this, "Audio266231_playlist.json");
                                    PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                                    startPlayIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                                    PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayReqCode, startPlayIntent, 0);
                                    if (autoPlayIntent != null) {
                                        // With the cache service bound, the request goes through
                                        // it directly; otherwise a DOWNLOAD intent to
                                        // AudioCacheService carries the same uri and autoplay
                                        // intent.
                                        if (cacheService != null) {
                                            cacheService.download(item2.uri, false, true, autoPlayIntent);
                                        } else {
                                            Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.evretec.ringtones.extra.FROM_URI", item2.uri);
                                            intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                            intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                            startService(intent);
                                        }

                                        String eventName = getAnalyticsEventName();
                                        String eventParam = getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_STOP_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(idx);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;

                case CONTEXT_MENU_DELETE:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(idx);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item2.uri);
                            } else {
                                Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evretec.ringtones.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_SHARE: {
                    if (showShareMenu) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(idx);
                            if (item2 != null) {
                                // Send message to Messaging app
                                String title = buildNowPlayingText(item2);
                                // Same fallback as the share menu: empty text is replaced by the
                                // app name.
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }
    /**
     * Writes the list back if it is expandable and the manager is not already saving or expanding.
     * It then cancels the cache pass, unbinds and resets both bind flags, unregisters the three
     * receivers, and forgets the cached views so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist if it hasn't been saved already
        if (playlistExpandable) {
            if (!Audio266231_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;

        seekBar = null;

        stopRefreshing();
    }
    @Override
    protected void onUserLeaveHint() {
        // Leaving through Home stops playback, unless a configuration change is retaining the
        // instance.
        if (audioService != null) {
            if(!retainingInstance) {
                if(audioService.isPlaying()) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
    }
    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise the key
     * is left out, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(STATE_TRACK_INFO, pendingItem);
        }

        outState.putString(STATE_ERROR_HTML, lastErrorHtml);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }
    @Override
    public void onPause() {
        super.onPause();

        // Stop playback unless the screen is only being rotated
        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    if (displayRotation == rotation) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }

        saveListPosition();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance, which runs between
        // onStop and onDestroy during a configuration change, sets it again before onDestroy reads
        // it.
        retainingInstance = false;
    }
    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the background, an expanded list is rebuilt and a saved one is reloaded
        // with a one-day age limit (1000*60*60*24 = 86,400,000 ms); other statuses send nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio266231_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the destroy that follows as a configuration change, so onDestroy and
        // onUserLeaveHint leave playback running.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Runs on every showDialog. For the info dialog, it fills the title and hides each section
     * (artist, album, year, Shoutcast, description) whose text is null or empty. For the progress
     * dialog, it starts the fetch: stream metadata for live streams, embedded tags for assets
     * through AssetInfoTask, and a remote fetch otherwise. Without a pending item, the progress
     * dialog is removed and a toast is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                // "Title"
                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleTextView.setText(title);
                }

                // Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View hline = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hline != null) {
                        hline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hline != null) {
                        hline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                hline = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hline != null) {
                        hline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hline != null) {
                        hline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                hline = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hline != null) {
                        hline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hline != null) {
                        hline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast metadata
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                hline = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hline != null) {
                        hline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hline != null) {
                        hline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                hline = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hline != null) {
                        hline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog is laid out;
                            // scrolling straight away would have no content height to scroll
                            // through.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hline != null) {
                        hline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                if (item.type.isLiveStream()) {
                    String badUrl = item.uri;
                    // A stream whose uri last failed with status -3 or -1 is not queried again;
                    // its dialog opens straight away with empty stream info.
                    if (hasNewErrorHtml(badUrl)) {
                        pendingItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new MetadataCallback() {
                            @Override
                            public void onMetadata(TrackInfo2 trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public void onError(String url, int status) {
                                if (status == -3 || status == -1) {
                                    lastErrorHtml = url;
                                }
                            }
                        });
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }

                } else {
                    pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // Fills the non-stream fields: artist, album and year from the tags,
                            // or empty strings when trackInfo is null; the Shoutcast section is
                            // cleared.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            pendingItem = null;
                            trackInfoTitle = item.title;
                            if (trackInfo != null) {
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(DIALOG_TRACK_INFO_ID);
                        }
                    };

                    // If the item is an asset,
                    if (item.isAsset()) {
                        AssetInfoTask ait = new AssetInfoTask(callback);
                        trackInfoTask = ait;

                        try {
                            String fullPath = item.uri;

                            // Prepend asset folder name, if this isn't in the root folder
                            String folderName = playlist != null ? playlist.folder : null;
                            // A playlist folder is joined to the asset path; for example, folder
                            // "sounds" and uri "bell.mp3" open "sounds/bell.mp3", while a null or
                            // empty folder opens the uri as is.
                            if (folderName != null && !"".equals(folderName)) {
                                fullPath = folderName + "/" + fullPath;
                            }

                            // Open the file and analyze it
                            AssetFileDescriptor afd = getAssets().openFd(fullPath);
                            ait.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            this.trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        pendingItem = null;

                                        trackInfoTask = null;

                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO_ID);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask ritTask = new RemoteInfoTask(callback);
                        trackInfoTask = ritTask;
                        ritTask.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio266231.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }
    /**
     * True when the uri is non-null and differs from lastErrorHtml, the last stream uri whose
     * metadata fetch failed; a null uri gives false.
     */
    private boolean hasNewErrorHtml(String badUrl) {
        boolean rval = false;
        if (badUrl != null) {
            if (!badUrl.equals(lastErrorHtml)) {
                rval = true;
            }
        }
        return rval;
    }
    /**
     * The info dialog inflates the view kept in trackInfoView, which onPrepareDialog fills and
     * onSaveInstanceState reads for scrolling. OK and cancel both clear showingTrackInfo.
     * Cancelling the progress dialog cancels the running fetch and forgets the pending item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pdDialog = new ProgressDialog(this);
                dialog = pdDialog;
                pdDialog.setMessage(getString(R.string.getting_track_info));
                pdDialog.setIndeterminate(true);
                pdDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }
    /**
     * Checks the repeat submenu entry for the stored mode; OFF, and any mode outside ONE_TRACK and
     * ALL_TRACKS, selects repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the appropriate repeat mode menu option
        MenuItem repeatMI = menu.findItem(R.id.repeat_mode);
        if (repeatMI != null) {
            SubMenu submenu = repeatMI.getSubMenu();
            if (submenu != null) {
                // Get repeat mode
                RepeatMode repeatMode = getRepeatMode();

                // Find and check the appropriate menu item
                int itemResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemResId = R.id.repeat_mode_all;
                        break;
                    default:
                        // Do nothing
                        break;
                }
                repeatMI = submenu.findItem(itemResId);
                if (repeatMI != null) {
                    repeatMI.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_ERROR_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * The three set-sound codes serve as permission request codes and as the value held in
     * pendingRequestCode; REQ_WRITE_SETTINGS is kept apart from them for onActivityResult.
     */
    private static final int REQ_SET_RINGTONE_AUDIO = 1;
    private static final int REQ_SET_NOTIFICATION_AUDIO = 2;
    private static final int REQ_SET_ALARM_AUDIO = 3;
    private static final int REQ_WRITE_SETTINGS = 50;
    /**
     * -1 means no sound request is waiting; both values are set together and cleared together.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private String statusText;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean autoStartEnabled = true;
    private View trackInfoView;
    private TrackInfoTask trackInfoTask;
    /**
     * The uri of the last stream whose metadata fetch failed with status -3 or -1; it is kept
     * across recreation in the saved bundle.
     */
    private volatile String lastErrorHtml;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True for expandable playlists; decides whether the refresh menu item is kept.
     */
    private boolean needRefreshAction;
    /**
     * Set when progress should be shown as soon as the menu exists; onCreateOptionsMenu acts on
     * it.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    /**
     * When set, the next chance to play starts track 0, if the service is idle or paused on
     * another list.
     */
    private boolean pendingRefresh;
    private int toolbarSwatchColor;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause; while set,
     * playback survives onDestroy and onUserLeaveHint.
     */
    private boolean retainingInstance;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private int seekPositionCache;
    private int durationCache;
    /**
     * serviceBound follows the connection callbacks, while serviceBindRequested covers the gap
     * between bindService and onServiceConnected.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private TextView titleView;
    /**
     * Row to autoplay, taken from the launch intent's "AutoPlayTrack" extra; -1 means none.
     */
    private int autoPlayTrack;
    /**
     * Which context-menu and action-bar entries to offer; the constructor sets the defaults.
     */
    private boolean showRingtoneMenu;
    private boolean showNotificationMenu;
    private boolean showAlarmMenu;
    private boolean showShareMenu;
    private boolean showShareAction;
    /**
     * Whether the playlist comes through the manager (load, expand, save) or is built directly
     * from resources.
     */
    private boolean playlistExpandable;
    private PlaylistLoader playlistLoader;
    private boolean timeVisible;
    private CacheSyncTask cacheSyncTask;
    /**
     * The item whose track info is being fetched; saved in the bundle so a fetch that was in
     * progress restarts after recreation.
     */
    AudioItem pendingItem;
    boolean showingTrackInfo;
    /**
     * Contents of the track-info dialog, kept in fields so they can be saved and shown again after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    int themeId;
    private PlayerType playerType;
    private Toast toast;
    /**
     * Rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation;
    private boolean cacheBound;
    private final Handler handler;

    /**
     * Set in audioConnection's onServiceConnected and cleared in onDestroy.
     */
    private AudioService audioService;
    private ServiceConnection audioConnection;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection;

    private BlinkTimer blinkTask;

    /**
     * Group ids for context-menu entries; each entry's item id is the row position.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_STOP_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_LISTEN = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_STOP_CLEAR = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Field defaults are set here, together with the service connections and timers, because their
     * anonymous classes read the activity's fields.
     */
    public Audio266231() {
        this.themeId = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.seekPositionCache = -536870913;
        this.durationCache = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.showRingtoneMenu = true;
        this.showNotificationMenu = true;
        this.showAlarmMenu = true;
        this.showShareMenu = false;
        this.showShareAction = false;

        this.timeVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;

        this.audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder exposes the service through serviceRef; once bound, the playlists are
                // reconciled.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;

                if (playlist != null) {
                    if (audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // A service with no list, or an empty one, receives the local list. A
                        // service already holding a matching list replaces the local one, so its
                        // position and state carry over into the rows.
                        if (servicePlaylist == null || servicePlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                        } else {
                            if (playlist.matches(servicePlaylist)) {
                                // Replace the local list with the service list
                                playlist = servicePlaylist;
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);

                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        }

                        // A requested autoplay row takes priority over a pending refresh; both
                        // flags are cleared once one of them has played.
                        if (autoPlayTrack >= 0) {
                            playTrackAt(autoPlayTrack);
                            autoPlayTrack = -1;
                            pendingRefresh = false;
                        } else if(pendingRefresh) {
                            playTrackAt(0);
                            pendingRefresh = false;
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;

                // Switches the cache service to the shared "audio_cache.dat" record file, then
                // merges this screen's own record file into it.
                cacheService.selectFile("audio_cache.dat");
                cacheService.mergeAndDelete("Audio266231_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                playlistLoader = null;
            }
        };
        // Each tick flips the elapsed-time label between visible and invisible.
        blinkTask = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                    timeVisible = !timeVisible;
                }
            }
        });
        // Polls the service for the position, shows it on the seek bar and time label, and reposts
        // itself every 1000 ms while the service is playing. A position of -1 is passed to the
        // seek bar as is, and the label reads 0:00. The loop ends on its own once playback stops.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int seekPosition = audioService.getPosition();
                        if (seekPosition != -1) {
                            seekBar.setProgress(seekPosition);
                            if (currentTimeView == null) {
                                currentTimeView = findViewById(R.id.time_current);
                            }
                            if (currentTimeView != null) {
                                currentTimeView.setText(TimeFormatter.format(seekPosition));
                            }
                        } else {
                            seekBar.setProgress(seekPosition);
                            if (currentTimeView == null) {
                                currentTimeView = findViewById(R.id.time_current);
                            }
                            if (currentTimeView != null) {
                                currentTimeView.setText("0:00");
                            }
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }


    private Runnable progressUpdater;


}
