/*
 * Lists a fixed set of audio tracks, plays them through a bound audio service, and sets a chosen
 * track as ringtone, notification or alarm sound through a separate ringtone service. The playlist
 * is either built at once from resource arrays or, when expandable, loaded, expanded and saved by
 * a playlist manager service; that service hands the result back through a static last-playlist
 * slot and announces it with local broadcasts, which PlaylistManagerReceiver handles. The
 * playlist, the bound service references, the pending permission request and the trackInfo fields
 * that fill the info dialogs are shared by the lifecycle methods, menus, dialogs and receivers.
 * onStart binds the audio service and registers the receivers. onStop saves the playlist, unbinds
 * and unregisters. onPause, onUserLeaveHint and onDestroy stop playback unless the activity is
 * only being recreated for a rotation or a configuration change.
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

import com.evretec.ringtones.CacheItem.CacheState;
import com.evretec.ringtones.Playlist.AdvanceReason;
import com.evretec.ringtones.Playlist.PlaylistExpander;
import com.evretec.ringtones.Playlist.PlaylistSource;
import com.evretec.ringtones.Playlist.RepeatMode;
import com.evretec.ringtones.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Soundboard activity that lists audio tracks, plays them and sets them as ringtones.
 */
public class Audio266223 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * Shared by every instance and used only by isParentReachable, which asks it whether a parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means the theme colour has not been read yet; onCreate fills it from ThemeHelper, and the
     * share fallbacks pass it when they look up the app name.
     */
    int themeColor = -1;
    /**
     * The trackInfo fields hold what the info dialog (id 2) displays. showTrackInfo or the fetch
     * callbacks fill them, onPrepareDialog copies them into the views, and they are saved to and
     * restored from the instance-state bundle so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is reset to 0 for each new
     * fetch, captured in onSaveInstanceState while the dialog is open, and reapplied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and cleared when a result
     * arrives, on failure or on cancel. It is saved as "GettingTrackInfo", and a non-null value
     * after restore counts as the info dialog being in use.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the message a stream metadata fetch reported with error code -3 or -1. isNewBadHtml
     * compares a stream URL against it, and a match skips the fetch and shows only the basic info.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be visible. The dialog's OK and cancel handlers clear
     * it, and it is saved so a recreated activity keeps the dialog and loads the playlist with a
     * max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle, saved under "StatusText" and put back into the title view
     * by onCreate.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * -1 means no ringtone request is pending. Otherwise it holds 1, 2 or 3 for ringtone,
     * notification or alarm, matching the context-menu groups and the permission request codes.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track waiting for permission; -1 means none. The permission result
     * callback does not carry the index, so it is read from here.
     */
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by setRepeatMode and setShuffleMode, so a new mode message replaces
     * the one on screen instead of queueing behind it.
     */
    private Toast toast = null;
    private int savedSeekPosition = -536870913;
    private int savedSeekState = -536870913;
    /**
     * audioBound and bindingStarted together keep onStart from calling bindService twice.
     * bindingStarted covers the gap between the bindService call and the connection callback, and
     * onStop clears both after unbinding.
     */
    private boolean audioBound = false;
    private boolean bindingStarted = false;
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = false;
    private boolean showShareAction = false;
    /**
     * Visibility to apply on the next blink tick; the blink runnable flips it after each use.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on that thread. The fetch
     * callbacks use it to remove the progress dialog and show the result dialog.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation. It stays -1 if no display was found, and onPause stops
     * playback only while the current rotation still equals it.
     */
    private int initialRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private MenuItem refreshMenuItem;
    private TextView currentTimeView;
    /**
     * Set when a refresh animation was requested before the refresh menu item existed.
     * onCreateOptionsMenu then starts it, and the flag is saved as "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item. Only expandable playlists need it.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    /**
     * Set from Playlist.isExpandable over the track-type and file arrays. It chooses between
     * building the list from resources and going through the playlist manager, and it gates saving
     * in onStop and reloading in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, track 0 starts once the service connects or the list refreshes. onCreate sets it
     * false, so only autoPlayTrack can trigger auto-play in the shown code.
     */
    private boolean playOnConnect;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs after onPause and before onDestroy
     * during a configuration change, and cleared again in onPause. While set, onDestroy and
     * onUserLeaveHint leave playback running.
     */
    private boolean configRetained;
    private View trackInfoView;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none. Whichever of refreshList and the service connection acts first consumes it.
     */
    private int autoPlayTrack = -1;
    private PlaylistLoader playlistLoader;
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView trackTitleView;

    /**
     * Builds the share text for one item as the title followed by whichever of artist, album and
     * year are non-empty, in that order, inside parentheses, plus the URL for web links. The
     * result goes into the listening_to format. For example, title "Bell" with album "Chimes" and
     * no artist or year gives "Bell (Chimes)". With no title the URL is used alone, and a null
     * item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String trackName = item.title;

            if (trackName != null && trackName.length() > 0) {
                // Track title and possibly additional metadata
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                // The parentheses are added only when at least one of the three parts exists, so a
                // bare title carries no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    trackName += " (";

                    // The nested branches put ", " only between parts that are present. Artist "A"
                    // with year "Y" and no album gives " (A, Y)", and year alone gives " (Y)".
                    if (hasArtist) {
                        trackName += trackArtist;

                        if (hasAlbum) {
                            trackName += ", " + trackAlbum;

                            if (hasYear) {
                                trackName += ", " + trackYear;
                            }
                        } else if (hasYear) {
                            trackName += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackName += trackAlbum;

                        if (hasYear) {
                            trackName += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackName += trackYear;
                    }

                    trackName += ")";
                }

                // Web-link items also show their address after the title, separated by a single
                // space.
                if (item.isWebLink()) {
                    // Streams also show their URL
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }

                    trackName += item.url;
                }

                text = trackName;
            } else {
                // No title; fall back to the item's URL
                String url = item.url;

                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * The code and index are stored before the permission check, because the rationale dialog and
     * the system permission callback only see the fields. requestCode doubles as the permission
     * request code, so onRequestPermissionsResult's cases 1 to 3 map it back to a sound type.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If we should explain to user why we need the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog comes first only when the system reports that the user
                // denied the permission before. OK then asks for the permission, and Cancel, the
                // back key or an outside tap clears the pending request.
                showRationaleDialog(
                        getString(R.string.file_save_permission_request),
                        // OK button
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending code is read from the field at click time;
                                        // it equals requestCode unless another request replaced it
                                        // while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio266223.this, new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        // Cancel listener
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // Wait for user to grant or deny the request
                ActivityCompat.requestPermissions(this, new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission already granted; go ahead and set the sound
            switch (requestCode) {
                // Permission is already granted, so the sound is set at once. Codes other than 1,
                // 2 and 3 set nothing, but the pending fields are still cleared below.
                case 1:
                    setRingtoneOfType(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOfType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOfType(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing a maximum age in
     * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the second one leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.evretec.ringtones.Audio266223.PlaylistManager.action.LOAD", null,
                this, Audio266223_PlaylistManager.class);

        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266223_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the trackInfo fields for a stream item but shows nothing; showTrackInfoLater displays
     * the dialog afterwards. Artist, album and year are set to empty strings, so onPrepareDialog
     * hides those sections for streams.
     */
    private void showTrackInfo(AudioItem item, TrackInfo2 info) {
        String infoText;

        // empty() is compared by identity. That shared instance means no stream metadata, and
        // only the title and description are shown.
        if (info != null && info != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                // The stream's song title follows the title after a blank line, made of two line
                // separators.
                this.trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            // A non-zero status shows as online and zero as offline. The listener figures are
            // passed to format strings as they are.
            String onlineStatus = getString((info.status != 0) ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            String listeners = getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners,
                    info.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners,
                    info.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

            // The five status lines are joined with the platform line separator into one block,
            // which is shown under the shoutcast heading.
            infoText = onlineStatus + newline +
                listeners + newline +
                peakListeners + newline +
                maxListeners + newline +
                bitrate;
            this.trackInfoArtist = "";
            this.trackInfoAlbum = "";
            this.trackInfoYear = "";
            this.trackInfoShoutcast = infoText;
            this.trackInfoDescription = item.description;
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
            this.trackInfoArtist = "";
            this.trackInfoAlbum = "";
            this.trackInfoYear = "";
            this.trackInfoDescription = item.description;
        }
    }

    /**
     * The task and pending-item fields are cleared at once, but the dialog work is posted to the
     * handler. This removes the progress dialog (id 3) before the info dialog (id 2) is shown with
     * its scroll reset to the top.
     */
    private void showTrackInfoLater(final AudioItem item,
            final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        showTrackInfo(item, info);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        isNewBadHtml(item.url);
                    }
                });
        }
    }

    /**
     * Applies the mode to the service and the playlist, then persists it under "REPEAT_MODE".
     * loadRepeatMode reads that value back, so the stored choice takes priority in getRepeatMode.
     * The menu passes a null message, so it shows no toast; the on-screen repeat indicator passes
     * a message.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                String name = repeatMode.name();
                editor.putString("REPEAT_MODE", name);
                // commit() writes synchronously, so a getRepeatMode call right after this, as in
                // onPrepareOptionsMenu, sees the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // The toast is created with empty text once and then only has its text replaced,
                // so rapid taps update a single toast.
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
     * Same steps as setRepeatMode for the shuffle mode, stored under "SHUFFLE_MODE". The indicator
     * toggle in onClick reads the mode back through getShuffleMode.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                String name = shuffleMode.name();
                editor.putString("SHUFFLE_MODE", name);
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

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * with back or an outside tap goes to the separate cancel listener instead.
     */
    private void showRationaleDialog(String message, DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for any non-null value that differs from the last recorded bad message. While
     * lastBadHtml is null, every non-null URL counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used when the app may not change system settings. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult then resumes the same ringtone
     * request through setSoundWithPermission, which still checks the storage permission.
     */
    private void requestWriteSettingsThenSet(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showRationaleDialog(
                getString(R.string.write_settings_permission_request),
                // OK button
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evretec.ringtones"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                // Cancel listener
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist servicePl = audioService.getPlaylist();

            if (servicePl != null) {
                Playlist.prepare();

                // When the service's list does not match the activity's current playlist, newList
                // must be the same playlist as the service's one; otherwise the method returns and
                // the service keeps its list. When it does match, the selection is left as newList
                // has it.
                if (!servicePl.matches((Object) playlist)) {
                    if (!servicePl.isSamePlaylist(newList)) {
                        return;
                    }

                    // The service's index is trusted only while newList's item there is still the
                    // service's current item. Otherwise the current item is looked up in newList
                    // by item first and by URL second. With no current item, or no match, the
                    // index is -1 and newList keeps its own selection.
                    int index = servicePl.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(newList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);

                            if (index == -1) {
                                index = newList.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }

                // The service's playback state is carried onto newList before newList replaces
                // the service's list. This also happens when the selection was left as it was.
                newList.playbackState = audioService.getPlaybackState();
            }

            // Reached whenever the service is bound and newList is non-null, including when the
            // service had no playlist yet. The player type is the same value 1 that every other
            // call site in this class writes.
            audioService.setPlaylist(newList);
            audioService.playerType = 1;
        }
    }

    /**
     * The title view is looked up lazily and cached. onStop and playTrackAt drop the cached view,
     * so the next call finds it again in the current layout.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The item is taken from the adapter rather than the playlist, and nothing is sent unless that
     * item exists and the service is bound. The service receives the activity's playlist,
     * auto-play is switched off and a play intent carries the index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;

                // Reuses the play intent to bind when no binding is active, and marks binding as
                // started so onStart does not bind a second time.
                if (!audioBound) {
                    bindingStarted = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid, track not
     * a live stream, and, for ringtones only, a cellular radio present. Each failed check shows a
     * long toast. Only when all pass does SetRingtoneService receive the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setRingtoneOfType(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

                if (item != null) {
                    if (item.type.isLive()) {
                        String badStream = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(this, badStream, Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasCellularRadio() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String unmounted = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, unmounted, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label for messages. A type other than ringtone,
     * notification or alarm throws IllegalArgumentException, and every caller in this class passes
     * one of those three.
     */
    private String getSoundTypeName(int which) {
        int resId = R.string.ringtone;

        switch (which) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + which);
        }

        return getString(resId);
    }

    /**
     * Lowercases the activity type and appends "_event", giving "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * A playlist holding only the key, source, modes and id is built without addTracks and placed
     * in the manager's static slot. The EXPAND intent then gives the resource array IDs for files,
     * titles, descriptions and types, and asks for the result to be saved. PLAYLIST_EXPANDED later
     * takes the finished list from the same slot, and the refresh animation runs until that
     * broadcast or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266223.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio266223_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.key = "Audio266223/playlist_23";
        expander.source = PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio266223_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio266223_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio266223_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio266223_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio266223_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266223_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created the first time and afterwards only given the new playlist, so the
     * RecyclerView keeps a single adapter. The saved scroll position is then restored before any
     * auto-play is considered.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio266223);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = recyclerView.getAdapter();

            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play only starts when the service is stopped, or is paused on a different playlist,
        // so a track paused in this same playlist is not restarted. autoPlayTrack takes priority
        // over playOnConnect. For example, with autoPlayTrack 3 and the service paused on this
        // playlist, nothing plays and autoPlayTrack still becomes -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePl = audioService.getPlaylist();
                boolean isPlaying = playlist.isSamePlaylist(servicePl);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaying)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (playOnConnect) {
                Playlist servicePl = audioService.getPlaylist();
                boolean isPlaying = playlist.isSamePlaylist(servicePl);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaying)) {
                    playTrackAt(0);
                }
            } else {
                // With neither flag set, the method returns here and playOnConnect keeps its
                // value. The line below runs only after one of the two cases was handled.
                return;
            }

            playOnConnect = false;
        }
    }

    /**
     * Returns the stored preference first. Because loadRepeatMode supplies OFF as the default
     * whenever preferences exist, the playlist, service and OFF fallbacks apply only when
     * getSharedPreferences returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode for the shuffle mode. SEQUENTIAL is the default that
     * loadShuffleMode supplies.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * RepeatMode.valueOf throws IllegalArgumentException if the stored name is not an enum
     * constant. The value written by setRepeatMode is always a constant's name().
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            String defaultValue = RepeatMode.OFF.name();
            String modeName = prefs.getString("REPEAT_MODE", defaultValue);
            mode = RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    private ShuffleMode loadShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            String defaultValue = ShuffleMode.SEQUENTIAL.name();
            String modeName = prefs.getString("SHUFFLE_MODE", defaultValue);
            mode = ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Reads "listIndex" from this activity's own preferences, not the shared soundboard file, and
     * scrolls there. With nothing saved it scrolls to the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            final int defaultIndex = 0;
            int index = prefs.getInt("listIndex", defaultIndex);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first completely visible row. When no row is fully visible, NO_POSITION becomes
     * 0, so the next restore goes back to the top.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as the activity, whether it is playing,
     * paused or stopped. The prev and next buttons and AudioServiceReceiver use it to decide
     * whether the service or the local list handles an event.
     */
    private boolean isPlaylistPlaying() {
        boolean isPlaying = (audioService != null && playlist != null);

        if (isPlaying) {
            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return isPlaying;
    }

    /**
     * Before Android 6.0 (API 23) no separate write-settings grant exists, so the result is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as having a radio. Only a reported PHONE_TYPE_NONE blocks
     * the ringtone option.
     */
    private boolean hasCellularRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * When the refresh item is not in the menu yet, progressPending remembers the request, and
     * onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }

        progressPending = (refreshMenuItem == null);
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * The current playlist goes through the manager's static slot, and the SAVE intent carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266223.PlaylistManager.action.SAVE", null,
                this, Audio266223_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266223_playlist.json");
        Audio266223_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder localBinder) {
            // The binder exposes the service through serviceRef. The service is stored before
            // audioBound is set, because the rest of this callback depends on it.
            audioService = (AudioService) ((ServiceBinder) localBinder).serviceRef.get();
            audioBound = true;

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePl = audioService.getPlaylist();

                // A service without tracks gets the activity's playlist. A service already holding
                // the same playlist is kept, and its copy replaces the activity's and the
                // adapter's, so both share one current index and playback state. A service holding
                // a different playlist is left untouched.
                if (servicePl == null || servicePl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePl)) {
                    // Use the service's copy of the playlist
                    playlist = servicePl;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    // Make sure adapter has latest copy of playlist
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePl);
                    }
                }

                // Pending auto-play runs after the playlist exchange, so playTrackAt hands the
                // service the list chosen above.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnConnect = false;
                } else if (playOnConnect) {
                    playTrackAt(0);
                    playOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder localBinder) {
            // The cache file is selected before the activity's own cache file is merged into it,
            // so the merge lands in the selected file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceRef.get();
            // cacheService has been constructed and bound; OK to start using it now
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio266223_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible. Ticks do nothing while
     * the view has not been found.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible ?
                        View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, showing "0:00" when the
     * position is -1. It posts itself again every 1000 ms only while the service is playing, and
     * it stops once seekBar is null, which onStop makes it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getPosition();

                if (progress != -1) {
                    seekBar.setProgress(progress);

                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(progress));
                    }
                } else {
                    seekBar.setProgress(progress);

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
    };

    /**
     * Brings the cache service's entries in line with the playlist off the main thread. The
     * activity field must be set before execute, since each step reads through it. onPostExecute
     * redraws the list only when something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object,Integer,Boolean> {
        Audio266223 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Object[] args) {
            boolean changed = false;

            // Nothing is done without a playlist and a bound cache service. The result is then
            // false, so onPostExecute does not redraw.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds a different playlist, AudioItem.none() stands in for
                    // the current item and isPlayingPlaylist is false. Every PLAYING or STREAMING
                    // entry then counts as stale, and the branch that copies state from the
                    // service does not run.
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();

                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String itemUrl = item.url;
                            boolean isCurrentItem = item.isSameItem(currentItem);

                            if (activity.audioCacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);

                                // A pinned entry stays pinned only while caching is enabled and
                                // its file exists. With caching disabled, fileExists is false, so
                                // every pinned entry is unpinned and every DOWNLOADED entry is
                                // reset to NONE.
                                if (cacheItem.pinned) {
                                    boolean fileExists = (cacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (!fileExists) {
                                        activity.audioCacheService.setItemPinned(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean fileExists = (cacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (fileExists) {
                                        activity.audioCacheService.setItemPinned(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheState state = cacheItem.state;

                                if (downloadEnabled && state == CacheState.QUEUED) {
                                    // Queued item: ask the cache service to download it
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) &&
                                           (!isPlayingPlaylist || !isCurrentItem)) {
                                    // Mark as stopped, since it's currently playing according
                                    // to the cache, but not according to the playlist/service
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Runs even when the item has no cache entry. The live service state
                            // overrides the cache for the current track: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no update when stopped.
                            if (isPlayingPlaylist && isCurrentItem) {
                                // Get the current state from the service
                                if (activity.audioService.isPlaying()) {
                                    CacheState service = (activity.audioService.isStreaming() ?
                                            CacheState.STREAMING : CacheState.PLAYING);
                                    activity.audioCacheService.setItemStatus(itemUrl, service);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String itemUrl = item.url;

                            if (activity.audioCacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                                boolean fileExists;

                                if (cacheItem.pinned) {
                                    fileExists = (cacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (fileExists) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemPinned(itemUrl, false);
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    fileExists = (cacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (fileExists) {
                                        activity.audioCacheService.setItemPinned(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return Boolean.valueOf(changed);
        }

        /**
         * The redraw runs only when the task was not cancelled, some entry changed and the list
         * view exists.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsThenSet. If
        // writing is now allowed and a request is still pending, the flow continues with the
        // storage permission step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After the list view is set up, saved state is restored, the launching intent is read and
        // the playlist source is chosen. Display rotation is recorded last for onPause.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio266223_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            this.themeColor = ThemeHelper.getThemeColor(this);
        }

        // A local flag beside the field: it is also true when an info fetch was pending at save
        // time. Either flag makes loadPlaylist receive a max age of 0 instead of one day.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            // Restore the values stored in Bundle
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Auto-play comes from the intent only on a fresh start, so recreating after a rotation
        // does not start the same track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playOnConnect = false;

        // When the manager is not already busy, an expandable playlist is loaded through it and
        // the refresh action is enabled. Otherwise the list is built at once from the four
        // resource arrays and shown.
        if (!Audio266223_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio266223_track_types,
                    R.array.Audio266223_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Create playlist from resources
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.key = "Audio266223/playlist_23";
                PlaylistExpander builder = expander.addTracks(this,
                        R.array.Audio266223_track_files,
                        R.array.Audio266223_track_titles,
                        R.array.Audio266223_track_descriptions,
                        R.array.Audio266223_track_types);
                builder.source = PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // The manager is still working, as after a rotation, so no new request is sent. The
            // flags are computed only on a fresh start, because restored state already holds them,
            // and a running expansion gets its animation back.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio266223_track_types,
                        R.array.Audio266223_track_files);
                this.needRefreshAction = playlistIsExpandable;
            }

            if (Audio266223_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the rotation so onPause() can tell a rotation from leaving the activity
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            this.initialRotation = display.getRotation();
        }
    }

    /**
     * Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched.
     * Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                // The inflated view is kept because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next request builds a new one. Nothing happens when no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Share appears only when showShareAction is set, which starts false. Refresh appears only
        // for expandable playlists, and a pending refresh animation starts as soon as the item
        // exists.
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // If the share action is to be shown, init it
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Only expandable playlists get a refresh action
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.share:
                // The share text comes from the service's title when it holds a track, skipping an
                // empty title or the "no track" placeholder, and it adds the URL for web links.
                // Otherwise it comes from the playlist's current item. With neither, the app name
                // fills the listening_to format.
                String trackStatus = "";

                // First, try to get the track name from the service
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getTrackTitle();
                    boolean hasTrackName = (trackName != null && trackName.length() > 0 &&
                        !trackName.equals(getString(R.string.no_track)));
                    trackStatus = (hasTrackName ? getString(R.string.listening_to, trackName) : "");

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isWebLink()) {
                        if (trackStatus.length() > 0) {
                            trackStatus += " ";
                        }

                        trackStatus += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    trackStatus = buildNowPlayingText(playlistItem);
                }

                boolean hasStatus = trackStatus.length() > 0;
                String shareText = (hasStatus ? trackStatus :
                    getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor)));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_on:
                ShuffleMode shuffleOn = ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(shuffleOn, null);
                } else {
                    // Mode items return false without a playlist, so the selection falls through
                    // to the superclass.
                    result = false;
                }
                break;
            case R.id.shuffle_mode_off:
                ShuffleMode shuffleOff = ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(shuffleOff, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion, so the list can return to it when
                // refreshList runs on the new playlist.
                saveListPosition();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String label = getActivityTitleForAnalytics();
                break;
            default:
                result = false;
        }

        // Handled items return true. Unhandled ones, and mode items selected without a playlist,
        // go to the superclass.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the check mark state based on the repeat mode
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);

        if (repeatMode != null) {
            SubMenu subMenu = repeatMode.getSubMenu();

            if (subMenu != null) {
                // Checks the repeat submenu item that matches the current mode, read through the
                // same preference order as getRepeatMode.
                RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (mode) {
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                }
                MenuItem modeItem = subMenu.findItem(itemId);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the request codes passed in setSoundWithPermission. The index comes
        // from pendingItemIndex because the callback does not carry it, and a denial or an empty
        // result (a cancelled request) sets nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending request is cleared after every result, including codes passed on to the
        // superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. A manager state of EXPANDED repeats
        // the expansion, and SAVED reloads the file if it is at most a day old.
        if (this.playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio266223_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sets configRetained during a configuration change. This runs after onPause, which clears the
     * flag, so onDestroy still sees it set.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The keys written here must match those onCreate reads. The scroll offset is saved only
        // while the info dialog is showing and its scroll view can be found.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && this.trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);

            if (trackInfoScrollView != null) {
                this.trackInfoScrollY = trackInfoScrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Called when the activity becomes visible.
     */
    @Override
    public void onStart() {
        // Reads the player type each time the activity becomes visible, then binds to the
        // soundboard service with its START action. The binding is skipped if one is active or in
        // progress.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioBound && !bindingStarted) {
            bindingStarted = true;
            Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null,
                    this, SoundboardService.class);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so every start registers exactly one receiver of each kind.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evretec.ringtones.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evretec.ringtones.Audio266223.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evretec.ringtones.Audio266223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evretec.ringtones.Audio266223.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evretec.ringtones.Audio266223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evretec.ringtones.Audio266223.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding.
        if (playlistIsExpandable) {
            if (!Audio266223_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache sync is cancelled with interruption so its loop exits early.
        if (this.cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            bindingStarted = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views stops progressUpdater, which needs seekBar, and makes
        // setTrackTitle look the title view up again later.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Called before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // Playback is stopped when the activity is really finishing. During a configuration change
        // configRetained is set and the service keeps playing.
        if (audioService != null) {
            if (!configRetained && audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Stops playback when the activity is left without a change of rotation.
     */
    @Override
    public void onPause() {
        // A rotation recreates the activity, and the new onCreate records the new rotation.
        // Playback is stopped only while the current rotation still equals the one recorded at
        // creation.
        super.onPause();

        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).
                    getDefaultDisplay();

                if (display != null) {
                    if (initialRotation == display.getRotation()) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }

        // The list position is saved on every pause, and configRetained is cleared so that only a
        // retain that follows this pause can protect playback.
        saveListPosition();
        configRetained = false;
    }

    /**
     * Called just before the activity dialog is displayed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Id 2 copies the trackInfo fields into the dialog. Each of artist, album, year, shoutcast
        // and description gets a heading, a divider and a text view that are all shown when the
        // field is non-empty and all hidden otherwise. Id 3 starts the fetch for pendingTrackItem.
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title text instead.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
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
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);

                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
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
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);

                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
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
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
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
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has been laid out;
                            // an earlier scrollTo would be clamped to an unmeasured view. It is
                            // restored only when a description is shown.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            } case 3: {
                // Live streams use StreamInfoTask unless their URL equals the last recorded bad
                // message, in which case only the title and description are shown. Other items
                // read tags from a bundled asset or a remote URL. A null item posts a toast and
                // removes the progress dialog.
                final AudioItem item = pendingTrackItem;

                if (item != null) {
                    if (item.type.isLive()) {
                        if (this.isNewBadHtml(item.url)) {
                            this.pendingTrackItem = item;
                            StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback() {
                                @Override
                                public final void onMetadata(TrackInfo2 info) {
                                    showTrackInfoLater(item, info);
                                }

                                @Override
                                public final void onError(String message, int code) {
                                    // Only error codes -3 and -1 record the message in
                                    // lastBadHtml; other codes leave it unchanged.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = message;
                                    }
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.url);
                        } else {
                            showTrackInfoLater(item, TrackInfo2.empty());
                        }
                    } else {
                        this.pendingTrackItem = item;
                        // The callback fills the dialog fields from the tags. A null result leaves
                        // artist, album and year empty, so those sections are hidden.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public final void onTrackInfo(TrackInfo info) {
                                removeDialog(3);
                                pendingTrackItem = null;
                                trackInfoTitle = item.title;

                                if (info != null) {
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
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
                                showDialog(2);
                            }
                        };

                        if (item.isAsset()) {
                            // Asset file
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;

                            try {
                                String assetPath = item.url;
                                // Assets are opened relative to the playlist folder when one is
                                // set. For example, folder "sounds" and URL "bell.mp3" open
                                // "sounds/bell.mp3".
                                String audioFolder = playlist != null ? playlist.folder : null;

                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    assetPath = audioFolder + "/" + assetPath;
                                }

                                AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                                task.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                pendingTrackItem = null;
                                                trackInfoTask = null;
                                                trackInfoTitle = item.title;
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.url);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio266223.this, R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }

                break;
            }

            default: {
                break;
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266223_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the "material" key to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // A colour of -1 is ignored, so toolbarColor keeps its previous value.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Called when the user leaves, for example with the home key. Playback stops unless a
        // configuration change is in progress.
        if (audioService != null) {
            if (!configRetained && audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as a row with no adapter position, are ignored.
        if (index < 0) return;
        playTrackAt(index);
        String eventName = getAnalyticsEventName();
        String label = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        // The group id selects the action and the item id carries the track index, which
        // onContextItemSelected reads back. For example, choosing the alarm entry on row 5 gives
        // group 3 and id 5. The ringtone entry needs a cellular radio.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.showRingtoneItem && hasCellularRadio()) {
                contextMenu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (this.showNotificationItem) {
                contextMenu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (this.showAlarmItem) {
                contextMenu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (this.showShareItem) {
                contextMenu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index, and -1 goes straight to the superclass. Groups 1 to 3
        // set sounds, 4 shares, 6 shows info, 11 to 13 download, queue or cancel, 14 and 15 play,
        // 16 to 18 pause, stop or reset, and 19 deletes the cached file.
        int trackIndex = item.getItemId();
        boolean result = true;

        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (showRingtoneItem) {
                        // When writing system settings is allowed, the storage permission is
                        // checked next. Otherwise the write-settings screen comes first, and
                        // onActivityResult resumes the request.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsThenSet(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationItem) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsThenSet(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmItem) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsThenSet(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (showShareItem) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                // Get the share text for the current status
                                String shareText = buildNowPlayingText(audioItem);
                                boolean hasStatus = shareText.length() > 0;
                                shareText = (hasStatus ? shareText :
                                    getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor)));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(trackIndex);

                        if (infoItem != null) {
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // reads it to start the fetch.
                            pendingTrackItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(trackIndex);

                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLive()) {
                            // Download track, and play it when it's available
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = downloadItem.title;
                            Intent playIntent = new Intent(
                                "com.evretec.ringtones.audio.action.PLAY", null,
                                this, AudioService.class);

                            playIntent.putExtra(
                                "com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra(
                                "com.evretec.ringtones.extra.PLAYER_TYPE", 1);

                            if (playlist != null) {
                                playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID",
                                    playlist.id);
                            }

                            playIntent.putExtra(
                                "com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio266223_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio266223_PlaylistManager.createLoadIntent(this,
                                "Audio266223_playlist.json");
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent intent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);

                            // A bound cache service starts the download directly. Otherwise a
                            // DOWNLOAD intent carries the URL and the auto-play PendingIntent to
                            // the cache service.
                            if (intent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(downloadItem.url, false, true, intent);
                                } else {
                                    Intent cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI",
                                            downloadItem.url);
                                    cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY",
                                            true);
                                    cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT",
                                            intent);
                                    startService(cacheIntent);
                                }

                                String eventName = getAnalyticsEventName();
                                String label = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem queueItem = playlist.getItem(trackIndex);

                        if (queueItem != null && queueItem.isDownloadable() && !queueItem.type.isLive()) {
                            // Queues a download without auto-play, through the bound cache service
                            // when there is one and through a DOWNLOAD intent otherwise.
                            if (audioCacheService == null) {
                                // Cache service not bound; let the service download it
                                Intent cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI",
                                        queueItem.url);
                                cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY",
                                        false);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.downloadFile(queueItem.url);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(trackIndex);

                        if (cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.url);
                        }
                    }
                    break;
                case 14:        // Intended fallthrough
                case 15:
                    playTrackAt(trackIndex);
                    String eventName = getAnalyticsEventName();
                    String label = getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                        // Pause and stop are sent only when the service holds this playlist and
                        // the row is its current track.
                        if (isSamePlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (isSamePlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean success = false;

                        // The current track is reset in the service and its cached size set to 0.
                        // For other rows only the cached size is cleared, which needs the cache
                        // service. The list is redrawn only when one of these happened.
                        if (isSamePlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.reset();

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUrl(trackIndex), 0);
                            }

                            success = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUrl(trackIndex), 0);
                            success = true;
                        }

                        if (success) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(trackIndex);

                        if (deleteItem != null) {
                            // Deletes the cached file, through the bound cache service or, when it
                            // is not bound, through a DELETE intent.
                            if (audioCacheService == null) {
                                // Cache service not bound; let the service delete it
                                Intent cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI",
                                        deleteItem.url);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteCachedFile(deleteItem.url);
                            }
                        }
                    }
                    break;
                default: result = super.onContextItemSelected(item); break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // Play hands the playlist to the service and starts at the playlist's current index,
            // or at 0 without a playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    String eventName = getAnalyticsEventName();
                    String label = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this playlist, it rewinds. Otherwise only the local
                // selection moves back and the list is redrawn, without starting playback.
                if (this.isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getRewindAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Same split as prev: the service skips when it holds this playlist; otherwise the
                // local playlist advances for a manual step.
                if (this.isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getSkipAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and announces the new state in a toast.
                ShuffleMode mode = getShuffleMode();
                String text;

                if (mode == ShuffleMode.SEQUENTIAL) {
                    mode = ShuffleMode.SHUFFLE;
                    text = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                    text = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(mode, text);
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step in a
                // toast.
                RepeatMode mode = getRepeatMode();

                switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Registered in onStart for the two result actions that SetRingtoneService reports: success
     * and error.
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

    /**
     * Ignores every broadcast while the service holds a different playlist, so another screen's
     * playback does not update this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            // Any state change redraws the whole list, so each row shows the current track's new
            // state.
            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                int playerType = intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar exists; onStop nulls it.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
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
                String message = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");

                // Playback errors replace the title text with the error message, which is then
                // saved as statusText.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isOnPlaylist is computed before the playlist field is replaced, so it compares the
            // service's list with the old playlist. The new list takes the stored modes, is synced
            // into the service, shown and saved.
            if ("com.evretec.ringtones.Audio266223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isOnPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio266223_PlaylistManager.getLastPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    // When the service had no list or held the old one, it is handed the new list
                    // and the player type again after the sync.
                    if (isOnPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.evretec.ringtones.Audio266223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved file that could not be loaded, or was older than the given max age,
                // leads to a full expansion from resources.
                expandPlaylist();
            } else if ("com.evretec.ringtones.Audio266223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that the playlist is not saved here,
                // because the expand request asked the manager to save afterwards. The refresh
                // animation ends in every case.
                boolean isOnPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio266223_PlaylistManager.getLastPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (isOnPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.evretec.ringtones.Audio266223.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.evretec.ringtones.Audio266223.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, which throws for an unknown name. Only
                // ERROR_EXPANDING stops the refresh animation; other errors leave it running.
                String statusName = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }
}
