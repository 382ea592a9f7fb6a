/*
 * Shows a list of audio tracks, plays them through a bound audio service, and offers per-track
 * actions: ringtone, notification or alarm sound, share, cache and track info. onCreate builds the
 * playlist from resource arrays, or asks Audio266270_PlaylistManager to load or expand it; that
 * service answers with local broadcasts that PlaylistManagerReceiver turns into a new playlist,
 * hands to the audio service and shows in the RecyclerView. onStart binds the service and
 * registers three receivers, and onStop saves the playlist and undoes both. Ringtone requests wait
 * in pendingPermissionRequest and pendingTrackIndex until a permission result arrives, and
 * track-info content waits in the trackInfo fields until dialog 2 shows it.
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
import android.content.res.AssetFileDescriptor;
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

import java.io.File;
import java.io.IOException;

public class Audio266270 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean isEnabled = true;

    /**
     * Shared by all instances of this activity; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 means the theme colour is not yet resolved; onCreate fills it from ThemeHelper, and the
     * share fallbacks pass it to ThemeHelper.getAppName.
     */
    int swatch = -1;
    /**
     * Holds the menu selection (1 ringtone, 2 notification, 3 alarm) while a permission dialog or
     * a system request is open, and -1 when none is. The value also serves as the permission
     * request code, so onRequestPermissionsResult can map it back.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the track waiting for a permission result, paired with
     * pendingPermissionRequest; both go back to -1 together on every deny, cancel or completion
     * path.
     */
    private int pendingTrackIndex = -1;
    /**
     * Overwritten from PodcastPreferences on every onStart, so this initial value only holds
     * before the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private String trackTitle;
    private int lastX = -536870913;
    private int lastY = -536870913;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog, saved in onSaveInstanceState and reapplied
     * in onPrepareDialog so the dialog reopens at the same place after a rotation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 displays; they are written by the info callbacks
     * before showDialog(2), and they go through the saved instance state so a recreated activity
     * can rebuild the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is open; non-null at save time
     * makes onCreate treat the info dialog as still in use.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so that cancelling the progress dialog or destroying the activity
     * can call cancel(true) on it.
     */
    TrackInfoTask currentTask;
    /**
     * URL of the last stream whose metadata request failed with error -3 or -1; hasNewBadHtml
     * compares against it so that stream is not queried again. It is written from a task callback,
     * and volatile makes that write visible to whichever thread reads it next.
     */
    volatile String lastBadHtml;
    /**
     * Stops onStart and playTrack from issuing a second bindService while the first connection is
     * still pending; onStop clears it together with audioBound.
     */
    private boolean audioBindRequested = false;
    private LocalBroadcastManager broadcastManager;
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = false;
    private boolean showShareAction = false;
    /**
     * When true, refreshList or onServiceConnected starts track 0 once the service and playlist
     * are both ready; onCreate sets it false.
     */
    private boolean autoPlayFirst;
    /**
     * Current phase of the blink animation on the elapsed-time view, flipped on each blinkTimer
     * tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted here run on the UI thread;
     * task callbacks use it before touching dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * True when the track resource arrays describe a playlist that must be expanded by the
     * playlist manager instead of being built directly; it also decides whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Display rotation recorded in onCreate; onPause compares it with the current rotation to tell
     * a rotation from leaving the screen.
     */
    private int displayRotation = -1;
    /**
     * Track index requested by the launch intent, -1 for none; it is consumed once by refreshList
     * or onServiceConnected and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, which is the
     * window in which onDestroy and onUserLeaveHint must not stop playback for a configuration
     * change.
     */
    private boolean retainingConfig;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh spinner was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is created.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item; it is set only for expandable playlists and
     * survives recreation through the saved state.
     */
    private boolean needsRefreshAction;
    /**
     * True while the track-info dialog is meant to be on screen; its OK and cancel handlers clear
     * it, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Obtained from the binder in audioConnection; it is null until the connection arrives and
     * again after onDestroy, so most callers check it first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask syncTask;
    private PlaylistLoader playlistLoader;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private int toolbarColor;
    private boolean audioBound;
    private boolean cacheBound;

    /**
     * Builds the share text for an item: the title with whichever of artist, album and year are
     * present in parentheses, then the URL for web links, all passed to the listening_to format.
     * For example, title "Bell" with artist "Ann" and album "Chimes" gives "Bell (Ann, Chimes)".
     * Without a title the URL alone is used, and a null item yields the format with an empty
     * argument.
     */
    private String buildDisplayTitle(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean conditionsHaveArtist = artist != null && artist.length() > 0;
                boolean conditionsHaveAlbum = album != null && album.length() > 0;
                boolean conditionsHaveYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of the three parts is non-empty, so
                // a bare title stays without "()".
                if (conditionsHaveArtist || conditionsHaveAlbum || conditionsHaveYear) {
                    title += " (";
                    if (conditionsHaveArtist) {
                        String s = artist;
                        if (conditionsHaveAlbum) {
                            s += ", " + album;
                        }
                        if (conditionsHaveYear) {
                            s += ", " + year;
                        }
                        title += s;
                    } else {
                        if (conditionsHaveAlbum) {
                            title += album;
                            if (conditionsHaveYear) {
                                title += ", " + year;
                            }
                        } else if (conditionsHaveYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // The URL of a web link is appended even after the parenthesised details,
                // separated by one space.
                if (item.isWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
            } else {
                // Without a title the URL stands in, and a null or empty URL becomes "" so the
                // format argument is never null.
                title = item.url;
                if (title == null || title.length() <= 0) {
                    title = "";
                } else {
                    title = item.url;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Entry point for setting a sound once WRITE_SETTINGS is known to be granted. It records the
     * request, then checks storage write permission: if it is missing it asks for it, through a
     * rationale dialog when the system wants one, and the result comes back in
     * onRequestPermissionsResult. If it is already granted it applies the sound at once.
     */
    private void setRingtoneOrRequestPermission(int selection, int listIndex) {
        pendingPermissionRequest = selection;
        pendingTrackIndex = listIndex;
        // A result of 0 is PackageManager.PERMISSION_GRANTED, so any other value means storage
        // writes are not yet allowed.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {


                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The selection doubles as the request code, which is why
                                // onRequestPermissionsResult switches on 1, 2 and 3.
                                ActivityCompat.requestPermissions(
                                        Audio266270.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionRequest);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }


                }, new DialogInterface.OnCancelListener() {


                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }

                });
                return;
            }
            // No rationale is needed, so the system prompt is requested directly; the pending
            // fields stay set until the result callback.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    selection);
            return;
        }
        // Maps menu selections to sound types as ringtoneTypeName reads them: 1 gives 1
        // (ringtone), 2 gives 2 (notification) and 3 gives 4 (alarm).
        switch (selection) {
            case 1:
                setRingtoneFromItem(listIndex, 1);
                break;
            case 2:
                setRingtoneFromItem(listIndex, 2);
                break;
            case 3:
                setRingtoneFromItem(listIndex, 4);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; maxAgeMillis limits how
     * old the file may be. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.evretec.ringtones.Audio266270.PlaylistManager.action.LOAD",
                null,
                this,
                Audio266270_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266270_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives stream metadata and shows it in the info dialog. The work is posted to the UI
     * handler because the metadata callback comes from the info task. It puts the song title two
     * line breaks under the item title and builds one status block: online/offline, current and
     * unique listeners, peak, maximum and bitrate, one per line. Artist, album and year are
     * cleared, so onPrepareDialog hides those sections.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Removing dialog 3, rather than dismissing it, makes the next showDialog(3)
                    // create it again and run onPrepareDialog, which starts a fresh fetch.
                    removeDialog(3);
                    String s = "";
                    // A reference comparison against the object TrackInfo2.empty() returns; when
                    // it matches, or info is null, only the item title is shown and the status
                    // section stays empty.
                    if (info != null && info != TrackInfo2.empty()) {
                        s = System.getProperty("line.separator");
                        String stringBuilder = info.getSongTitle().length() > 0
                                ? item.title + s + s + info.getSongTitle() : item.title;
                        trackInfoTitle = stringBuilder;
                        s = (getString(info.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + s
                                + getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners) + s
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + s
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + s + getString(R.string.metadata_bitrate, info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // An empty status string here makes onPrepareDialog hide the status heading,
                    // line and text.
                    trackInfoShoutcast = s;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.url);
                }

            });
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by whichButton; the cancel
     * listener covers back presses and taps outside, so callers can reset their pending state on
     * every path.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * True when the URL is non-null and differs from the last stream that failed. For example,
     * with lastBadHtml "u1", asking about "u1" gives false and the info dialog opens without a new
     * request, while "u2" gives true.
     */
    private boolean hasNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Requires the cache service to be bound, because only it can turn a cache file name into a
     * path; an unbound service, or a null or empty name, gives false.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Stores the text so onSaveInstanceState can keep it under "StatusText", then looks the view
     * up lazily; playTrack and onStop null titleView, which forces a new lookup.
     */
    private void setTitleText(String title) {
        trackTitle = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Shown when the app cannot yet modify system settings. OK opens the system screen for
     * granting WRITE_SETTINGS to this package with request code 50, and onActivityResult picks the
     * pending request up again. Cancel, back or the negative button drop the pending request.
     */
    private void requestWriteSettingsPermission(int selection, int listIndex) {
        pendingPermissionRequest = selection;
        pendingTrackIndex = listIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {


                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.evretec.ringtones"));
                                startActivityForResult(intent, 50);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }


                }, new DialogInterface.OnCancelListener() {


                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }

                });
    }

    // Carries the service's current track and position over to the new playlist before handing it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until the service is bound and there is a new playlist to hand over.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service still holds the activity's previous playlist, the index mapping
                // is skipped and only the playback state is carried over before the handover.
                if (!serviceList.isEqualTo(playlist)) {
                    // If the service is playing some other playlist that is not this one either,
                    // the method returns without replacing it.
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when the new playlist has the same track at that
                    // position. Otherwise it searches for the playing item, first as an item and
                    // then by URL; for example, "Bell" playing at index 3 but now found at index 5
                    // moves the cursor to 5.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.isSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(audioItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's own
                    // current index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playing/paused state so the list rows draw the same state
                // after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Marks the index current in the activity's playlist, then starts playback if the adapter has
     * an item there and the service is bound. The play request goes through startService so the
     * service keeps running after this activity unbinds, and a bind follows when no connection
     * exists yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // With no adapter, or no item at the index, or no service, only the playlist cursor moves
        // and nothing is played.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTitleText look it up again in the
            // current layout.
            titleView = null;
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Accepts only the sound types 1, 2 and 4 that setRingtoneFromItem receives after mapping; any
     * other value throws IllegalArgumentException, which would propagate out of the
     * message-building code in setRingtoneFromItem.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, whichever exist, and stores its enum
     * name under "REPEAT_MODE" so getRepeatMode reads it back on later runs. A non-empty text is
     * shown in a single reused toast, so repeated taps replace the message instead of stacking
     * toasts; callers pass null from the options menu to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.evretec.ringtones.SoundBoardActivity",
                0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit() writes synchronously, so the stored mode is already on disk before this
                // method returns.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            if (text != null && text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * Same pattern as setRepeatMode for shuffle: service, playlist, preference "SHUFFLE_MODE" and
     * an optional toast in the reused instance.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (audioService != null) {
            audioService.setShuffleMode(mode);
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.evretec.ringtones.SoundBoardActivity",
                0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("SHUFFLE_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Lower-cases the activity type and adds a suffix, giving "soundboard_event".
     */
    private static String getEventName() {
        return String.format("%s_event", "Soundboard".toLowerCase());
    }

    /**
     * Shows the current playlist, creating the adapter on the first call and swapping its playlist
     * later, then restores the saved scroll position. When both the playlist and the service exist
     * it also handles pending auto-play, so a launch request is honoured whichever of this method
     * and onServiceConnected runs last.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio266270));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restoring after the adapter has data lets scrollToPosition land on a real row.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // autoPlayTrack is reset to -1 after this check even when playback is skipped, so a
            // launch request is tried only once.
            if (this.autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(this.audioService.getPlaylist());
                // This reads as !isActive() || (isPaused() && !isSamePlaylist). A stopped service
                // always auto-plays. A paused one does so only when it holds a different playlist.
                if (!this.audioService.isActive() || this.audioService.isPaused() && !isSamePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                // Cleared here as well as in onServiceConnected so whichever path runs first
                // consumes the request.
                this.autoPlayTrack = -1;
            } else if (this.autoPlayFirst) {
                boolean isSamePlaylist = playlist.isSameAs(this.audioService.getPlaylist());
                // Here the first operand is isActive() without negation: an active service plays
                // track 0, and so does a paused one holding a different playlist.
                if (this.audioService.isActive() || this.audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            // Reached after either auto-play branch, so a launch track request also cancels any
            // pending start of track 0.
            this.autoPlayFirst = false;
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays in the playlist manager service. An empty
     * playlist with the name, source, modes and owner class is stored first as the manager's last
     * playlist; the intent then carries the array resource ids, the file name and the
     * save-after-expanding flag. The result comes back as PLAYLIST_EXPANDED or ERROR, and the
     * spinner shown here is hidden by either.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.evretec.ringtones.Audio266270.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio266270_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio266270/playlist_70";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Set before startService so the manager finds the template when it handles EXPAND.
        Audio266270_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266270_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266270_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio266270_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio266270_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266270_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Persists the current playlist to the shared file. The playlist is passed through the
     * manager's static last-playlist slot, so it has to be set before the service request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.evretec.ringtones.Audio266270.PlaylistManager.action.SAVE",
                null,
                this,
                Audio266270_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266270_playlist.json");
        Audio266270_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Resolves the repeat mode with stored preferences first. Since loadRepeatMode falls back to
     * OFF when the key is missing, the playlist and service fallbacks below are reached only when
     * getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getSharedPreferences(
                "com.evretec.ringtones.SoundBoardActivity",
                0);
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string does not name a
            // RepeatMode constant.
            return Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Mirrors loadRepeatMode: SEQUENTIAL when nothing is stored, and an IllegalArgumentException
     * for a stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getSharedPreferences(
                "com.evretec.ringtones.SoundBoardActivity",
                0);
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(
                    prefs.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Same resolution order as getRepeatMode: preferences, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads from this activity's private preferences, not the shared mode file, and scrolls to the
     * stored row; with nothing stored it scrolls to 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row. findFirstCompletelyVisibleItemPosition returns -1 when
     * no row is fully visible, for example a single row taller than the screen, and that is stored
     * as 0.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the bound service holds this playlist (isSameAs), whether or not it is currently
     * playing; receivers and transport buttons use it to decide between driving the service and
     * moving the local cursor.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()))
                ? true : false;
    }

    /**
     * Binding callbacks for the audio service. On connect the binder is unwrapped to the service
     * and the playlists are reconciled. If the service already holds a non-empty copy of this
     * playlist, that copy is adopted so its current index and state carry over. If the service
     * holds nothing, the activity's playlist is handed to it, and a different non-empty playlist
     * is left alone. A pending auto-play request is then run.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose referenced service is an AudioService,
            // including when onStart binds SoundboardService; any other binder throws
            // ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSameAs(svcPlaylist)) {
                        // Adopting the service's instance, rather than keeping the local one,
                        // keeps both sides on one object so later index changes are seen by both.
                        playlist = svcPlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist means nothing is playing from
                    // elsewhere, so the activity's list becomes the service's.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // A launch track takes precedence over autoPlayFirst, and both flags are cleared
                // so refreshList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service. On connect the service is switched to the shared
     * cache index file and this activity's own cache file is merged into it and removed.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio266270_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The playlist loader is dropped together with the cache connection.
            playlistLoader = null;
        }
    };


    /**
     * On Android 6.0 and later WRITE_SETTINGS must be granted by the user on a system screen, so
     * it is checked at run time; on older versions it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Starts SetRingtoneService for the item at listIndex with the given sound type (1, 2 or 4),
     * passing the item, the playlist's folder and the type. Each precondition that fails, in
     * order, sets a message shown as a long toast: no mounted external storage, no playlist, no
     * item at the index, a live stream, or a ringtone on a device without telephony.
     */
    private void setRingtoneFromItem(int listIndex, int selection) {
        String baseMessage = null;
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(listIndex)) {
                    item = playlist.getItem(listIndex);
                }
                if (item != null) {
                    // Live streams have no fixed file to store, so every sound type is refused for
                    // them.
                    if (item.type.isLive()) {
                        baseMessage = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(selection));
                    } else if (!isPhoneDevice() && selection == 1) {
                        baseMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", selection);
                        // Returns before the toast: success or failure of the service work is
                        // reported by its own broadcasts.
                        startService(intent);
                        return;
                    }
                } else {
                    baseMessage = getString(R.string.error_could_not_get_selected_item);
                }
            } else {
                baseMessage = getString(R.string.error_no_playlist);
            }
        } else {
            baseMessage = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(selection));
        }
        Toast.makeText(this, baseMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * getPhoneType() returns 0 (PHONE_TYPE_NONE) on devices without a radio; when no
     * TelephonyManager is available the device is treated as a phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return mgr == null || mgr.getPhoneType() != 0;
    }

    /**
     * Starts the refresh spinner by expanding the menu item's action view. If the menu is not
     * built yet, refreshInProgress is set instead, and onCreateOptionsMenu calls back in here to
     * start the spinner once the item exists.
     */
    private void showRefreshProgress() {
        boolean status = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            status = false;
        }
        refreshInProgress = status;
    }

    /**
     * Collapses the spinner if the menu item exists and clears the deferred flag either way, so a
     * pending spinner is not started after the work has ended.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Compares with Environment.MEDIA_MOUNTED ("mounted"); read-only or removed storage counts as
     * not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Toggles the elapsed-time view between VISIBLE (0) and INVISIBLE (4) on each tick; INVISIBLE
     * keeps the view's space so the layout does not shift while blinking.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility;
                if (blinkOn) {
                    visibility = 0;
                } else {
                    visibility = 4;
                }
                currentTimeView.setVisibility(visibility);
                blinkOn = !blinkOn;
            }
        }

    });

    /**
     * Copies the service's position into the seek bar and time label, then reschedules itself one
     * second later while the service is playing. It stops once playback stops, the seek bar is
     * cleared in onStop, or the service is gone.
     */
    private Runnable seekBarUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, so the label shows "0:00"; the SeekBar
                    // clamps the progress value into its range.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }

    };

    /**
     * Handles the return from the WRITE_SETTINGS system screen (request code 50). If the
     * permission is now granted and a request is pending, the flow continues into the storage
     * permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1
                        && pendingTrackIndex != -1) {
                    setRingtoneOrRequestPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport controls by view id. Play hands the playlist to the service and
     * sends a play request for the current index; pause and stop send the matching service
     * actions. Prev and next drive the service when it holds this playlist, and otherwise only
     * move the local cursor and redraw. The shuffle and repeat indicators cycle the modes and show
     * a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // The default 0 is used only without a playlist; otherwise the playlist's own
                    // current index is sent.
                    int i = 0;
                    if (playlist != null) {
                        i = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", i);
                    intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    String eventName = getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // The service rewinds only when it plays this playlist; otherwise
                // playlist.previous() changes only the highlighted row, and nothing is played.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode;
                String text;
                // Shuffle toggles between two states, so any mode other than SEQUENTIAL switches
                // back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    text = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    text = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(mode, text);
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example a tap
                // while ONE_TRACK is active selects ALL_TRACKS and shows "repeating all songs".
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.RepeatMode nextMode;
                switch (mode) {
                    case OFF:
                        nextMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(nextMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        nextMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(nextMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        nextMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(nextMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            } else {
                return;
            }
        }
    }

    /**
     * Sets up the list and restores the saved dialog, refresh and title state, then obtains the
     * playlist. If the manager is idle, an expandable playlist is requested from it and any other
     * playlist is built directly from the resource arrays. If the manager is busy, the code waits
     * for its broadcast and restores the spinner when an expansion is running. Finally it sets the
     * volume stream and the content ad, and records the display rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Held for registering and unregistering the local receivers in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio266270_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (swatch == -1) {
            swatch = ThemeHelper.getThemeColor(this);
        }
        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // The info dialog counts as in use when either the dialog was open or a fetch was
            // pending at save time.
            if (pendingItem != null || showTrackInfo) {
                showTrackInfo = true;
            } else {
                showTrackInfo = false;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null) {
                setTitleText(trackTitle);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent launchIntent = getIntent();
        // The launch extras are read only on a fresh start, so a recreated activity does not
        // repeat the auto-play.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // Starting a second load while the manager is already loading or expanding would race it,
        // so the code then waits for the broadcast that is already due.
        if (!Audio266270_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio266270_track_types,
                    R.array.Audio266270_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                long maxAgeMillis;
                // A freshly saved file up to a day old is accepted normally; when the info dialog
                // is being restored the age limit is 0.
                if (!(showingTrackInfo || showTrackInfo)) {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // so refreshList can show it at once with no manager round-trip.
                int filenamesResId = R.array.Audio266270_track_files;
                int titlesResId = R.array.Audio266270_track_titles;
                int descriptionsResId = R.array.Audio266270_track_descriptions;
                int trackTypesResId = R.array.Audio266270_track_types;
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio266270/playlist_70";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, filenamesResId, titlesResId,
                        descriptionsResId, trackTypesResId);
                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes the flags; after recreation they came from the saved
            // state above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio266270_track_types,
                        R.array.Audio266270_track_files);
                needsRefreshAction = playlistExpandable;
            }
            if (Audio266270_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume
        // while this screen is in front.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            // This recorded rotation is what onPause compares against to decide whether to stop
            // playback.
            displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs. Dialog 2 shows track info; its view is kept in
     * trackInfoView so onPrepareDialog can fill it, and OK or cancel clear showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog whose cancellation stops the running info task
     * and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                })
                        .create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling only acts when a task is running; removeDialog makes the next request
                // create the dialog again and start a new fetch.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items. Share is shown
     * as an action with its own icon only when showShareAction is set. Refresh is kept for
     * expandable playlists and starts the spinner if a refresh began before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar instead of
                // the overflow menu.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            // Clearing the reference makes showRefreshProgress fall back to the deferred flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback when the activity really ends, but not during a configuration change, and
     * cancels any running info task. The service reference is dropped before super.onDestroy so
     * later callbacks see no service.
     */
    @Override
    public void onDestroy() {
        if (audioService != null
                && !retainingConfig
                && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass()));
        }
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Negative indices from the adapter are ignored; any other index goes through playTrack, which
     * checks the adapter again.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        String eventName = getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track context menu. The group id names the action (1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the list index, and
     * onContextItemSelected reads both back. Each action appears only when its can-flag allows it,
     * and ringtone also requires a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        AudioItem item;
        if (playlist == null
                || !playlist.isValidIndex(index)) {
            return;
        }
        item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (canSetRingtone && isPhoneDevice()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (canSetNotification) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarm) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles context actions by group id, with the item id as the playlist index; an item id of
     * -1 and unknown groups go to the superclass. Every handled group returns true, even when a
     * precondition fails and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        if (menuItem.getItemId() != -1) {
            Intent intent;
            AudioItem item;
            switch (menuItem.getGroupId()) {
                // Group 6 opens the progress dialog; its onPrepareDialog starts the info fetch for
                // pendingItem.
                case 6:
                    if (playlist != null) {
                        item = playlist.getItem(menuItem.getItemId());
                        if (item != null) {
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 1 to 3 first need WRITE_SETTINGS; without it the system settings screen
                // is offered, and onActivityResult resumes the flow with the same selection.
                case 1:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setRingtoneOrRequestPermission(1, menuItem.getItemId());
                            break;
                        }
                        requestWriteSettingsPermission(1, menuItem.getItemId());
                    }
                    break;
                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setRingtoneOrRequestPermission(2, menuItem.getItemId());
                            break;
                        }
                        requestWriteSettingsPermission(2, menuItem.getItemId());
                    }
                    break;
                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setRingtoneOrRequestPermission(3, menuItem.getItemId());
                            break;
                        }
                        requestWriteSettingsPermission(3, menuItem.getItemId());
                    }
                    break;
                // Share uses the same title format as buildDisplayTitle, falls back to the app
                // name when that text is empty, and shows an error toast when there is no playlist
                // or no item.
                case 4:
                    if (canShare) {
                        String shareText = null;
                        if (playlist != null) {
                            item = playlist.getItem(menuItem.getItemId());
                            if (item != null) {
                                shareText = buildDisplayTitle(item);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, swatch));
                                }
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareText != null) {
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                            startActivity(intent);
                            break;
                        }
                    }
                    break;
                // Group 11 downloads the item and plays it when the download completes. The cache
                // service receives a PendingIntent for an AudioService PLAY request carrying the
                // track index, player type, playlist id, manager prefix, optional title and a
                // further PendingIntent that reloads the saved playlist file.
                case 11:
                    if (playlist != null) {
                        item = playlist.getItem(menuItem.getItemId());
                        if (item != null
                                && item.isDownloadable()
                                && !item.type.isLive()) {
                            // Two request codes come from RequestCodes.next(), one per
                            // PendingIntent, so the load and play intents do not replace each
                            // other.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = item.title;
                            intent = new Intent(
                                    "com.evretec.ringtones.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX",
                                    menuItem.getItemId());
                            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE",
                                    1);
                            if (playlist != null) {
                                intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID",
                                        playlist.playlistId);
                            }
                            intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio266270_PlaylistManager.getActionPrefix());
                            if (title != null
                                    && !title.isEmpty()) {
                                intent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio266270_PlaylistManager.createLoadIntent(
                                    this, "Audio266270_playlist.json");
                            intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pending != null) {
                                // A bound cache service is called directly; otherwise the DOWNLOAD
                                // request is sent as a service intent carrying the autoplay
                                // PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(item.url, false, true, pending);
                                } else {
                                    intent = new Intent(
                                            "com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.evretec.ringtones.extra.FROM_URI",
                                            item.url);
                                    intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                    intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", pending);
                                    startService(intent);
                                }
                                String eventName = getEventName();
                                getActivityTitleForAnalytics();
                                break;
                            }
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                    break;
                // Group 12 downloads without autoplay, directly or through a DOWNLOAD intent when
                // the cache service is not bound.
                case 12:
                    if (playlist != null) {
                        item = playlist.getItem(menuItem.getItemId());
                        if (item != null
                                && item.isDownloadable()
                                && !item.type.isLive()) {
                            if (cacheService == null) {
                                intent = new Intent(
                                        "com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.evretec.ringtones.extra.FROM_URI",
                                        item.url);
                                intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                                startService(intent);
                                break;
                            }
                            cacheService.downloadFile(item.url);
                            break;
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing is done.
                case 13:
                    if (playlist != null
                            && cacheService != null) {
                        item = playlist.getItem(menuItem.getItemId());
                        if (item != null) {
                            String url = item.url;
                            cacheService.cancelDownload(url);
                            break;
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback of the selected index.
                case 14:
                case 15:
                    playTrack(menuItem.getItemId());
                    String eventName = getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the service is on this playlist and the index
                    // is its current one.
                    if (audioService != null
                            && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuItem.getItemId())) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        break;
                    }
                    break;
                // Stop acts only on the service's current track of this playlist, like pause
                // above.
                case 17:
                    if (audioService != null
                            && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuItem.getItemId())) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        break;
                    }
                    break;
                // Group 18 resets the item: playback is reset if it is the current track of this
                // playlist, and the cached size is set to 0 when the cache service is bound. Rows
                // are redrawn only if one of these happened.
                case 18:
                    boolean isLoaded = false;
                    if (audioService != null
                            && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(menuItem.getItemId())) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUrl(menuItem.getItemId()), 0);
                            }
                            isLoaded = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUrl(menuItem.getItemId()), 0);
                            isLoaded = true;
                        }
                        if (isLoaded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached file, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                    if (playlist != null) {
                        item = playlist.getItem(menuItem.getItemId());
                        if (item != null) {
                            if (cacheService == null) {
                                intent = new Intent(
                                        "com.evretec.ringtones.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.evretec.ringtones.extra.FROM_URI",
                                        item.url);
                                startService(intent);
                                break;
                            }
                            cacheService.deleteCachedFile(item.url);
                            break;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Handles options items; items that leave done false go to the superclass. Refresh saves the
     * scroll position and re-expands the playlist. Share builds text from the service's track or
     * the playlist's current item. The shuffle and repeat entries set modes silently, and only
     * when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first so the refreshList that follows the expansion
                // broadcast can restore it.
                saveScrollPosition();
                expandPlaylist();
                String eventName = getEventName();
                getActivityTitleForAnalytics();
                done = true;
                break;
            case R.id.share:
                String shareText = "";
                // The service's title counts unless it is empty or equals the no_track
                // placeholder; a web link's URL is then appended after a space, as in
                // buildDisplayTitle.
                if (audioService != null
                        && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null
                            && item2.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.url;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    // Without a service track the playlist's current item is used, and only when
                    // the playlist has a current index.
                    shareText = buildDisplayTitle(playlist.getCurrentItem());
                }
                // When neither source gives text, the share uses the app name in the listening_to
                // format.
                if (shareText.length() == 0) {
                    shareText = getString(
                            R.string.listening_to,
                            ThemeHelper.getAppName(this, swatch));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                done = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(mode, null);
                    done = true;
                }
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(mode, null);
                    done = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                    break;
                }
                break;
        }
        // Items left with done false fall through to the superclass.
        return done || super.onOptionsItemSelected(item);
    }

    /**
     * Stops playback when the user leaves the screen while it plays, but not on a rotation. For
     * example, with 0 recorded in onCreate and the device turned to rotation 1, onPause sees 1,
     * playback continues, and the recreated activity records 1. It also saves the scroll row and
     * clears retainingConfig.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null
                && audioService.isPlaying()) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display defaultDisplay = wm.getDefaultDisplay();
            if (defaultDisplay != null && displayRotation == defaultDisplay.getRotation()) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        saveScrollPosition();
        // Cleared here because onRetainCustomNonConfigurationInstance runs after onPause during a
        // configuration change and sets it again for onDestroy.
        retainingConfig = false;
    }

    /**
     * Fills the managed dialogs before they appear. For dialog 2 each section (title, artist,
     * album, year, status, description) is shown with its heading and divider, or all three hidden
     * when empty. For dialog 3 it starts the fetch that matches the pending item: stream metadata
     * for live items, asset tags for bundled files, or a remote request otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fills the view only while showingTrackInfo is set and the view exists; otherwise
                // the dialog keeps its previous content.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            textView.setText(getString(R.string.track_has_no_title));
                        } else {
                            textView.setText(trackInfoTitle);
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null
                            || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                            return;
                        }
                        return;
                    }
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted because the description text has just changed and
                        // the ScrollView has not laid it out yet; scrolling at once could clamp to
                        // the old content height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            // The item is captured in a final local so the callbacks use the item this fetch
            // started with, even if pendingItem changes later.
            case 3:
                final AudioItem pending = pendingItem;
                if (pending != null) {
                    if (pending.type.isLive()) {
                        // A stream that failed last time is not queried again; its dialog opens
                        // with the title only.
                        if (hasNewBadHtml(pending.url)) {
                            pendingItem = pending;
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.MetadataCallback() {
                                @Override
                                public void onError(String url, int errorType) {
                                    // Only error types -3 and -1 record the URL; other errors
                                    // leave lastBadHtml unchanged, so that stream is queried again
                                    // next time.
                                    if (errorType == -3 || errorType == -1) {
                                        lastBadHtml = url;
                                    }
                                }

                                @Override
                                public void onMetadata(TrackInfo2 info) {
                                    showTrackInfo(pending, info);
                                }
                            });
                            currentTask = task;
                            task.execute(new String[]{pending.url});
                            return;
                        }
                        showTrackInfo(pending, TrackInfo2.empty());
                        return;
                    }

                    pendingItem = pending;
                    // Shared by the asset and remote tasks: a null TrackInfo still opens the
                    // dialog with the title and description, and artist, album and year are left
                    // empty.
                    TrackInfoCallback callback = new TrackInfoCallback() {

                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            removeDialog(3);
                            pendingItem = null;
                            trackInfoTitle = pending.title;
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
                            trackInfoDescription = pending.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            currentTask = null;
                            showDialog(2);
                        }

                    };
                    String url;
                    String assetPath;
                    // Bundled files are read through an AssetFileDescriptor; every other non-live
                    // item goes to RemoteInfoTask with its URL.
                    if (pending.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        currentTask = assetTask;
                        try {
                            url = pending.url;
                            assetPath = playlist != null ? playlist.folder : null;
                            // The playlist folder, when set, prefixes the asset name; for example
                            // folder "tones" and URL "bell.mp3" open "tones/bell.mp3".
                            if (!(assetPath == null || "".equals(assetPath))) {
                                url = assetPath + "/" + url;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(url);
                            assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        pendingItem = null;
                                        currentTask = null;
                                        trackInfoTitle = pending.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = pending.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                                return;
                            }
                            return;
                        }
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                    currentTask = remoteTask;
                    url = pending.url;
                    remoteTask.execute(new String[]{url});
                    return;
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(
                                    Audio266270.this,
                                    R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                } else {
                    return;
                }
            default:
        }
    }

    /**
     * Checks the repeat submenu entry that matches the current repeat mode; any mode other than
     * ONE_TRACK or ALL_TRACKS checks the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem subItem = subMenu.findItem(menuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage permission request whose code is the menu selection: 1, 2 and 3 apply
     * sound types 1, 2 and 4 for the pending index. An empty results array means the request was
     * interrupted and counts as denied. The pending fields are cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // 0 is PackageManager.PERMISSION_GRANTED; only the first result is checked because
                // a single permission was requested.
                if (grantResults.length > 0
                        && grantResults[0] == 0) {
                    setRingtoneFromItem(pendingTrackIndex, 1);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == 0) {
                    setRingtoneFromItem(pendingTrackIndex, 2);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == 0) {
                    setRingtoneFromItem(pendingTrackIndex, 4);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the activity comes back from being stopped, an expandable playlist is refreshed
     * according to the manager's last status: EXPANDED re-expands from resources, SAVED reloads
     * the file if it is under a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio266270_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The framework calls this during a configuration change, after onPause; the flag tells
     * onDestroy and onUserLeaveHint not to stop playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back: the pending info item, the last failed stream, the
     * info dialog fields, refresh flags, playlist expandability and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the view only while the dialog shows; otherwise no offset
        // is written, and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", trackTitle);
    }

    /**
     * Reads the player type, binds to the soundboard service unless a bind is active or pending,
     * and registers the three local receivers; each receiver is created only when its field is
     * null, so a repeated onStart does not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            // The bind uses SoundboardService, but audioConnection casts the service it returns to
            // AudioService.
            Intent intent = new Intent(
                    "com.evretec.ringtones.soundboard.action.START",
                    null,
                    this,
                    SoundboardService.class);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter;
        // Playback state, position, text, track and error broadcasts go to AudioServiceReceiver,
        // which ignores them unless the service plays this playlist.
        if (audioReceiver == null) {
            filter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Receives the playlist manager's load, expand, save and error results for this activity's
        // action prefix.
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.evretec.ringtones.Audio266270.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266270.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.ringtones.Audio266270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.ringtones.Audio266270.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync task, unbinds the audio service and unregisters every receiver. Dropping the view
     * references afterwards makes seekBarUpdater and the position receiver stop writing to the
     * views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // Skipping the save while the manager works avoids two writes to the same file.
            if (!Audio266270_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Clearing audioBindRequested lets the next onStart bind again.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266270_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" key; the answer decides whether a parent
     * screen can be navigated to.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 is ignored so the colour picked earlier is kept when no toolbar colour is available.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int swatch) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * The system calls this when the user leaves by choice, for example with the home button;
     * playback is stopped unless a configuration change is in progress.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null
                && !retainingConfig
                && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass()));
        }
    }

    /**
     * Names of parent activities, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache service's records with the playlist off the UI thread and returns
     * whether any record changed. Pinned items lose the pin when caching is off or their file is
     * gone. Downloaded unpinned items gain a pin when the file exists, and are reset to NONE
     * otherwise. With the audio service bound, queued items are downloaded when auto-download is
     * on, and play states are matched to the service's current item.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Must be set before execute(), because doInBackground reads the playlist and services
         * through it.
         */
        Audio266270 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void[] params) {
            boolean updated = false;
            Playlist playlist = owner.playlist;
            AudioCacheService cacheService = owner.cacheService;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (playlist != null && cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean hasCurrentPlaylist = playlist.isSameAs(owner.audioService.getPlaylist());
                    // Outside this playlist every item is compared against AudioItem.empty(), so
                    // isCurrent depends on how matches treats that placeholder.
                    AudioItem currentItem = hasCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled() is checked before each item so cancellation in onStop stops
                    // the loop between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.matches(currentItem);
                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    // A pin is kept only when caching is enabled and the cached
                                    // file still exists on disk.
                                    if (!(cacheEnabled && owner.cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setItemPinned(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download is pinned when its file is present;
                                    // otherwise its status goes back to NONE so it can be fetched
                                    // again.
                                    if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setItemPinned(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only with auto-download on, and
                                // never for live or non-downloadable items.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type.isLive()) {
                                        cacheService.downloadFile(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!hasCurrentPlaylist || !isCurrent)) {
                                    // Rows still marked playing or streaming that are not the
                                    // service's current track are set to STOPPED.
                                    cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The service's current item takes its status from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if (hasCurrentPlaylist
                                    && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    // When the current item is neither playing nor paused, its
                                    // status is not changed and updated is not set for it.
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    // With no audio service bound only pins and downloaded states are reconciled;
                    // no play states or queued downloads are touched.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setItemPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setItemPinned(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            // The result tells onPostExecute whether the rows need redrawing.
            return Boolean.valueOf(updated);
        }

        /**
         * Runs on the UI thread; the list is redrawn only if the task was not cancelled and some
         * record changed.
         */
        @Override
        protected void onPostExecute(Boolean updated) {
            if (!isCancelled() && updated.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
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
     * Applies the playlist manager's results. LOADED and EXPANDED install the manager's last
     * playlist with the current modes, sync it to the service, redraw the list, and give the
     * service the new playlist when it had none or had the old one. NOT_LOADED falls back to
     * expanding from resources. An ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusName;
            if ("com.evretec.ringtones.Audio266270.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean createPlaylist;
                // Computed before the field is replaced below, because it compares the service's
                // playlist with the activity's old playlist.
                if (audioService == null) {
                    createPlaylist = false;
                } else {
                    createPlaylist = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist);
                }
                // Modes are read before the swap, so the user's current choices override those
                // stored in the loaded file.
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();
                Playlist playlist = Audio266270_PlaylistManager.getLastPlaylist();
                if (playlist != null) {
                    Audio266270.this.playlist = playlist;
                    Audio266270.this.playlist.repeatMode = currentRepeat;
                    Audio266270.this.playlist.shuffleMode = currentShuffle;
                    syncServicePlaylist(Audio266270.this.playlist);
                    refreshList();
                    // LOADED saves again after installing the list; EXPANDED skips this because
                    // the expand request already asked the manager to save.
                    savePlaylist();
                    if (createPlaylist) {
                        audioService.setPlaylist(Audio266270.this.playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.evretec.ringtones.Audio266270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays and a
                // PLAYLIST_EXPANDED broadcast follows.
                expandPlaylist();
            } else if ("com.evretec.ringtones.Audio266270.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean createPlaylist;
                if (audioService == null) {
                    createPlaylist = false;
                } else {
                    createPlaylist = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();
                Playlist playlist = Audio266270_PlaylistManager.getLastPlaylist();
                if (playlist != null) {
                    Audio266270.this.playlist = playlist;
                    Audio266270.this.playlist.repeatMode = currentRepeat;
                    Audio266270.this.playlist.shuffleMode = currentShuffle;
                    syncServicePlaylist(Audio266270.this.playlist);
                    refreshList();
                    if (createPlaylist) {
                        audioService.setPlaylist(Audio266270.this.playlist);
                        audioService.playerType = 1;
                    }
                }
                // The spinner started by expandPlaylist is hidden here once the expansion has been
                // applied.
                hideRefreshProgress();
            } else if ("com.evretec.ringtones.Audio266270.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evretec.ringtones.Audio266270.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must match a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException otherwise, and a missing extra is skipped.
                statusName = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Updates the screen from the audio service's broadcasts, but only while the service plays
     * this playlist. STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar and time
     * label, and ERROR puts the message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE",
                        0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar field is null after onStop, so position updates are dropped then;
                // the time label is looked up lazily the same way setCurrentTimeText does.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.evretec.ringtones.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged; otherwise it is stored through
                // setTitleText and so survives recreation as the status text.
                String error = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }

    }
}
