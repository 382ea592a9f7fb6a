/*
 * Shows a list of bundled sound tracks, plays them through a bound audio service, and lets the
 * user set an item as ringtone, notification or alarm sound, share it, manage its cache entry or
 * view its track info. The playlist is either built straight from resource arrays in onCreate or
 * loaded and expanded by the playlist manager service, whose broadcasts reach
 * PlaylistManagerReceiver; that receiver installs the list, syncs it to the service and refreshes
 * the RecyclerView adapter. onStart binds the player service and registers local receivers, and
 * onStop saves the list, unbinds and unregisters. Setting a sound chains the write-settings
 * screen, the storage permission and SetRingtoneService, with pendingRequestCode and
 * pendingRingtoneType carrying the choice across callbacks.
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

import com.evretec.ringtones.Playlist.AdvanceReason;
import com.evretec.ringtones.Playlist.PlaylistExpander;
import com.evretec.ringtones.Playlist.PlaylistSource;
import com.evretec.ringtones.Playlist.RepeatMode;
import com.evretec.ringtones.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the player buttons and as the adapter's item-click and
 * context-menu listener, so the adapter created in refreshList routes taps to onItemClick and long
 * presses to onCreateItemContextMenu.
 */
public class Audio266296 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Last text passed to setTrackTitle; it is saved under StatusText and reapplied in onCreate,
     * so an error message shown as the title survives recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection; while the cache service is not bound, the cache actions
     * send intents to AudioCacheService instead.
     */
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects; the cache branches in onContextItemSelected test it
     * before calling the service directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so a running sync stops at its next per-item cancellation
     * check.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and reused by onPrepareDialog and
     * onSaveInstanceState to reach its text and scroll views.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; captured in onSaveInstanceState, restored
     * in onCreate, applied in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for dialog 2: onPrepareDialog hides the artist, album, year, stream and description
     * sections when their text is null or empty and shows a placeholder for an empty title; all
     * six are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog 3 is fetching; saved as GettingTrackInfo so a recreated
     * activity reopens the info flow, and cleared when the result is shown, the fetch fails, or
     * the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running track-info task for pendingItem; cancelled when the progress dialog is cancelled and
     * in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Url of the last live stream whose metadata fetch reported error -1 or -3; isNewBadHtml
     * compares against it so that stream is not fetched again. It is volatile so a write made on
     * one thread is visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays need the playlist manager to expand them; it makes onStop save
     * the list and onRestart reload or re-expand it, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList and the service connection start track 0 if the service is stopped or
     * paused on another list, and then clear it.
     */
    private boolean scrollOnConnect;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause; while set,
     * onUserLeaveHint and onDestroy leave playback running.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose expanded action view serves as the spinner; null before the menu is
     * built or when the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh item existed, so onCreateOptionsMenu can
     * start it; saved with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; true only for expandable lists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be showing; cleared by its OK button or cancel, saved with
     * the instance state, and it forces a fresh playlist load in onCreate.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last toolbar swatch colour; a swatch of -1 leaves it unchanged.
     */
    private int toolbarColor;
    /**
     * -1 until onCreate resolves it through ThemeHelper; also passed to ThemeHelper.getAppName for
     * the share fallback text.
     */
    int themeColor;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) and the list position waiting on a
     * permission step; -1 in both means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingRingtoneType;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * One toast reused for every mode message, so repeated taps replace its text instead of
     * queuing new toasts.
     */
    private Toast statusToast;
    private int defaultSeekPosition;
    private int defaultDuration;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect; serviceStarting
     * marks a bind already requested, and together they stop onStart and playTrack from binding
     * twice.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    /**
     * Capability switches checked both when the context menu is built and again when an entry is
     * chosen.
     */
    private boolean canSetRingtone;
    private boolean canSetNotificationSound;
    private boolean canSetAlarmSound;
    private boolean canShare;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned as an action or removed.
     */
    private boolean showShareAction;
    /**
     * Phase of blinkTimer, flipped on each tick.
     */
    private boolean blinkVisible;
    private static boolean debugMode = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity; task callbacks use it to run dialog changes there.
     */
    private final Handler handler;
    /**
     * Display rotation captured in onCreate; onPause compares against it to tell a rotation from
     * the user leaving.
     */
    private int initialRotation;
    /**
     * Track index from the AutoPlayTrack launch extra, -1 when none; consumed once by refreshList
     * or the service connection and then reset to -1.
     */
    private int autoPlayTrack;

    /**
     * Formats share text through the listening_to string. The title comes first, then whichever of
     * artist, album and year are non-empty, in that order, comma-separated in parentheses: title
     * Bell with album Tones gives Bell (Tones), and adding artist Ann gives Bell (Ann, Tones).
     * With no title only the url is used; a null item or one with neither gives an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String titleText = title + " (";
                    if (hasArtist) {
                        titleText += artist;
                        if (hasAlbum) {
                            titleText += ", " + album;
                        }
                        if (hasYear) {
                            titleText += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            titleText += album;
                            if (hasYear) {
                                titleText += ", " + year;
                            }
                        } else if (hasYear) {
                            titleText += year;
                        }
                    }
                    titleText += ")";
                    title = titleText;
                }
                // For web links the url is appended after the composed title with a separating
                // space, so the shared text carries the address.
                if (item.isWebLink()) {
                    String urlText = title;
                    if (urlText.length() > 0) {
                        urlText += " ";
                    }
                    urlText += item.url;
                    nowPlayingText = urlText;
                } else {
                    nowPlayingText = title;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.url;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * First permission step for setting a sound. The second argument is the list position from the
     * context menu; it is stored in pendingRingtoneType and handed to setRingtoneFromItem as the
     * position, while requestCode picks which kind of sound is set.
     */
    private void setRingtoneWithPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        // Without storage permission nothing is set now: the request carries requestCode so
        // onRequestPermissionsResult can finish the same action later, and the pending values stay
        // in place for it.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the user is asked first; only OK leads to
            // the permission request with the stored code, while the other button or a cancel
            // clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio266296.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }
        // Permission already held: codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and
        // TYPE_ALARM, and the stored position selects the item.
        switch (requestCode) {
            case 1:
                setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Cleared because the action is complete; only the early return above leaves the values
        // for the permission callbacks.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved json list, passing the age limit in
     * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter makes PlaylistManagerReceiver expand the list from resources.
     */
    private void loadPlaylistIfStale(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.evretec.ringtones.Audio266296.PlaylistManager.action.LOAD", null, this,
                Audio266296_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266296_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Shows stream metadata delivered by the StreamInfoTask callback. The pending fetch is cleared
     * first, then the progress dialog is replaced by dialog 2 filled from info.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posting through the handler runs the dialog changes on the handler's looper whatever
            // thread delivers the callback.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    // TrackInfo2.empty() is compared by identity and means no metadata. In that
                    // case only the title is shown and the stream section stays hidden.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + newLine + newLine + info.getSongTitle()
                                : item.title;
                        // Stream statistics become one block with a line each for status, current
                        // and unique listeners, peak, maximum and bitrate; status 0 reads as
                        // offline, any other value as online.
                        trackInfoShoutcast =
                                getString(info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                        newLine +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners) +
                                        newLine +
                                        getString(R.string.metadata_peak_listeners,
                                                info.peakListeners) +
                                        newLine +
                                        getString(R.string.metadata_max_listeners,
                                                info.maxListeners) +
                                        newLine +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams carry no tag fields here, so artist, album and year are emptied and
                    // their sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and the shown playlist, persists its name under
     * REPEAT_MODE so currentRepeatMode returns it later, and shows message as a toast only when it
     * is non-empty; menu choices pass null and show no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences(
                "com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (statusToast == null) {
                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (statusToast != null) {
                    statusToast.setText(message);
                    statusToast.show();
                }
            }
        }
    }

    /**
     * Same steps as setRepeatMode for the shuffle mode, stored under SHUFFLE_MODE in the same
     * preferences file.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getSharedPreferences(
                "com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("SHUFFLE_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Shows an OK/Cancel alert. Both buttons share clickListener, so it must switch on which, and
     * cancelListener covers dismissal by back or an outside touch, where neither button fires.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for a non-null url that differs from the last stream whose metadata fetch failed; a
     * null url counts as not new.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid
     * and yields an item, the item is not live, and for ringtones that a phone radio exists; each
     * failure shows its own toast. On success SetRingtoneService receives the item, the playlist
     * folder and the type. Example: on a device without telephony, notification and alarm still go
     * through while a ringtone shows the wifi message.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Stores the text for instance state and shows it in the track title view, finding the view
     * lazily; playTrack and onStop drop the cached view so the next call looks it up again.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stores the pending request, then asks the user before opening the system write-settings
     * screen for this package with request code 50; onActivityResult re-checks the permission and
     * resumes through setRingtoneWithPermission. Declining or cancelling clears the pending
     * values.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evretec.ringtones"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * Plays one list position. The playlist index is set first so the list and the service agree
     * on the current track, and the item is looked up through the adapter. Only with both an item
     * and a connected service is the playlist handed over and a play intent with TRACK_INDEX sent;
     * otherwise just the index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoStart(false);
            // Sent with startService so playback keeps running after the binding ends; the same
            // intent is also bound when no binding exists yet.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, and the callers here pass only the three RingtoneManager
     * constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResourceId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameResourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameResourceId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResourceId);
    }

    /**
     * Lower-cases the literal and appends the suffix, giving soundboard_event.
     */
    private static String getSoundboardEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist shell with the name, MANUAL source, current modes and the class
     * name as id, publishes it as the manager's current playlist, then asks the manager to fill it
     * from the files, titles, descriptions and types arrays and save it to the json file. The
     * refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266296.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio266296_PlaylistManager.class);
        PlaylistExpander builder = new PlaylistExpander(this);
        builder.name = "Audio266296/playlist_96";
        builder.source = PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.playlistId = getClass().getName();
        Playlist playlist = builder.build();
        Audio266296_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio266296_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio266296_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio266296_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio266296_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266296_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows playlist in the RecyclerView, creating the adapter on the first call and swapping its
     * list afterwards, then restores the saved scroll position. With a connected service it
     * handles one pending autostart; autoPlayTrack is reset to -1 whether or not playback starts.
     * Example: launched with AutoPlayTrack 2 while the service is stopped, track 2 plays; with the
     * service already playing this list nothing changes.
     */
    private void refreshList() {
        // Returns quietly when no RecyclerView has been found yet.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio266296));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            boolean autoplay = false;
            if (autoPlayTrack >= 0) {
                Playlist other = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(other);
                // Playback starts only when the service is stopped or is paused on a
                // different list. A list the service is already playing or paused on is left as it
                // is.
                autoplay = (audioService.isStopped() || (audioService.isPaused() && !sameList));
                if (autoplay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!scrollOnConnect) {
                return;
            } else {
                Playlist other = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(other);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            scrollOnConnect = false;
        }
    }

    /**
     * loadRepeatMode already gives OFF for a missing key, so the playlist, service and OFF
     * fallbacks are reached only when it returns null, which happens when getSharedPreferences
     * returns null.
     */
    private RepeatMode currentRepeatMode() {
        RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;

    }

    /**
     * Same fallback order as currentRepeatMode, ending in SEQUENTIAL.
     */
    private ShuffleMode currentShuffleMode() {
        ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the name stored by setRepeatMode; valueOf throws IllegalArgumentException for a string
     * that is not a RepeatMode constant, so only names written with name() read back.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * A missing key yields SEQUENTIAL.
     */
    private ShuffleMode loadShuffleMode() {
        // The same name() and valueOf pairing as loadRepeatMode applies, with SHUFFLE_MODE written
        // by setShuffleMode.
        ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = ShuffleMode.valueOf(preferences.getString("SHUFFLE_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index saved by saveScrollPosition in this activity's own preferences, a file
     * separate from the shared mode preferences; 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        int listIndex = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row as listIndex; findFirstCompletelyVisibleItemPosition gives
     * -1 when no row is fully visible, for example with an empty list, and that becomes 0.
     */
    private void saveScrollPosition() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with a connected service whose playlist isSamePlaylist reports as the shown one;
     * the service receiver and the prev and next buttons use it to choose between driving the
     * service and moving the local list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android M no runtime grant is needed to write system settings, so only M and later
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as a phone, so only a device reporting PHONE_TYPE_NONE is
     * refused ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sounds are set only while external storage reports MEDIA_MOUNTED; read-only or absent
     * storage fails this test.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a list. Callers assign the new list to the playlist
        // field before calling, so matches below compares the service's list with the new one, and
        // a true result skips the index repair.
        if (audioService != null && newPlaylist != null) {
            Playlist other = audioService.getPlaylist();
            if (other != null) {
                Playlist.prepare();
                if (!other.matches((Object) playlist)) {
                    // The service is playing a different playlist, so it is left untouched: no
                    // index copy, no playbackState, no setPlaylist.
                    if (!other.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Index repair keeps the service's track selected: the service's index is kept
                    // when the new list's item there areSame as the service's current item,
                    // otherwise indexOf and then indexOfUrl search for it. Example: service at
                    // index 3 playing b, new list holds b at 5: the check at 3 fails, indexOf
                    // returns 5, and 5 becomes current. If no search finds it the list keeps its
                    // own index.
                    int index = other.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // playbackState is copied whenever the service has any playlist, including the early
                // path where the list is the one already shown.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Reconciles lists on connection: an empty service receives the shown playlist, a service
        // already on the same list makes the activity adopt the service's instance so both share
        // its index and state, and a service on another list is left alone. A pending autostart or
        // start-on-connect request then runs, since refreshList could not start it before the
        // service existed.
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist other = audioService.getPlaylist();
                if (other == null || other.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(other)) {
                    playlist = other;
                    audioService.playerType = 1;
                    audioService.setAutoStart(false);
                    // The adapter is switched to the adopted instance so rows reflect the
                    // service's current item and state.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(other);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    scrollOnConnect = false;
                } else if (scrollOnConnect) {
                    playTrack(0);
                    scrollOnConnect = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Selects the shared audio_cache.dat, then calls mergeAndDelete with this activity's own
        // cache file name.
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio266296_cache.dat");
        }

        // Clearing playlistLoader ties any pending playlist loader to this connection's lifetime.
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Tick action for blinking the elapsed-time text: it applies the current phase and then flips
     * it, so with blinkVisible starting false the first tick hides the text and the second shows
     * it. Nothing happens before the time view has been found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text and reposts itself after 1000 ms
     * only while the service is playing, so a pause or stop ends the loop and a new post is needed
     * to restart it. A position of -1 shows 0:00, and onStop nulling seekBar also ends it.
     */
    private Runnable seekBarUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    String timeText;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(seekPosition);
                        timeText = "0:00";
                    }
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(timeText);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Shows the refresh spinner by expanding the refresh item's action view; without the item it
     * records progressWhenReady so onCreateOptionsMenu starts it once the item exists.
     */
    private void startRefreshProgress() {
        boolean showProgress = (refreshMenuItem == null);
        if (!showProgress) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressWhenReady = showProgress;
    }

    /**
     * Collapses the spinner and drops any deferred request, so a later menu creation does not
     * restart it.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Publishes the shown playlist as the manager's current one and sends SAVE with the json file
     * name; completion arrives as PLAYLIST_SAVED, which the receiver takes without action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266296.PlaylistManager.action.SAVE", null, this,
                Audio266296_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266296_playlist.json");
        Audio266296_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Background pass that brings the cache service's record for each playlist item in line with
     * cached files on disk and with the service's playback, returning whether any record changed.
     * activity must be set before execute; onPostExecute redraws the list on a change unless the
     * task was cancelled, and isCancelled is checked per item so cancelling stops the loop early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio266296 activity;

        protected final Object doInBackground(Object[] args) {
            boolean itemsUpdated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // With caching disabled, keepCachedFiles is false, so every pinned or downloaded
                // record is treated as having no file.
                boolean keepCachedFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Update the cache states to match the current state of the audio service.
                    boolean isPlayingThisPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With the service on another list the current item is AudioItem.empty(), and
                    // isPlayingThisPlaylist guards the playback marks below as well.
                    AudioItem currentItem = isPlayingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int songCount = activity.playlist.size();
                    for (int i = 0; i < songCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.url;
                            boolean matchingItems = item.matches(currentItem);
                            if (activity.cacheService.isCached(audioUri)) {
                                CacheItem ci = activity.cacheService.getCacheItem(audioUri);
                                boolean cachedFileExists = false;
                                // A pinned item stays pinned only while its file exists; a
                                // DOWNLOADED item is pinned when its file exists and reset to NONE
                                // otherwise, and either outcome counts as a change.
                                if (ci.pinned) {
                                    cachedFileExists = keepCachedFiles &&
                                            activity.cacheService != null &&
                                            ci.fileName != null &&
                                            ci.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(ci.fileName)).exists();
                                    if (!cachedFileExists) {
                                        activity.cacheService.setItemPinned(audioUri, false);
                                        itemsUpdated = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    cachedFileExists = keepCachedFiles &&
                                            activity.cacheService != null &&
                                            ci.fileName != null &&
                                            ci.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(ci.fileName)).exists();
                                    if (cachedFileExists) {
                                        activity.cacheService.setItemPinned(audioUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    itemsUpdated = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // QUEUED items are downloaded when auto download is on and the
                                // item is cacheable and not live; a PLAYING or STREAMING mark on
                                // anything but the service's current item in this list becomes
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingThisPlaylist || !matchingItems) {
                                        activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                                        itemsUpdated = true;
                                    }
                                }
                            }
                            // The current item then gets STREAMING, PLAYING or PAUSED from the
                            // service; a stopped service adds no mark here.
                            if (isPlayingThisPlaylist && matchingItems) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.PLAYING);
                                    }
                                    itemsUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.PAUSED);
                                    itemsUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run: a pinned item whose file exists
                    // and items in other states are skipped with continue, so only real pin or
                    // status changes set itemsUpdated.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.url;
                            if (activity.cacheService.isCached(audioUri)) {
                                CacheItem ci = activity.cacheService.getCacheItem(audioUri);
                                boolean cachedFileExists = false;
                                if (ci.pinned) {
                                    cachedFileExists = keepCachedFiles &&
                                            activity.cacheService != null &&
                                            ci.fileName != null &&
                                            ci.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(ci.fileName)).exists();
                                    if (cachedFileExists) {
                                        continue;
                                    }
                                    activity.cacheService.setItemPinned(audioUri, false);
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    cachedFileExists =
                                            keepCachedFiles &&
                                                    activity.cacheService != null &&
                                                    ci.fileName != null &&
                                                    ci.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getFilePath(ci.fileName)).exists();
                                    if (cachedFileExists) {
                                        activity.cacheService.setItemPinned(audioUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                itemsUpdated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService acs = activity.cacheService;
            }
            return itemsUpdated;
        }

        protected final void onCancelled() {

        }

        /**
         * result is the Boolean from doInBackground; changes are not tracked per row, so
         * notifyDataSetChanged redraws the whole list.
         */
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles context-menu choices, where the item id carries the list position and the group id
     * picks the action; id -1 and unknown groups go to the superclass. Each listed group returns
     * true even when its guard skips the action. Groups 1 to 3 first check the settings grant:
     * group 2 at position 4 with the grant goes to setRingtoneWithPermission(2, 4), which sets
     * item 4 as the notification sound.
     */
    public boolean onContextItemSelected(MenuItem inputItem) {
        int position = inputItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(inputItem);
        }
        switch (inputItem.getGroupId()) {
            case 1:
                if (!canSetRingtone) {
                    break;
                }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if (!canSetNotificationSound) {
                    break;
                }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if (!canSetAlarmSound) {
                    break;
                }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
                break;
            case 4: {
                if (!canShare) {
                    break;
                }
                Intent intent = null;
                String nowPlaying = "";
                AudioItem item = null;
                // Share builds text from the chosen item and names the app when that text is
                // empty; a missing playlist or item shows a toast and starts nothing.
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        nowPlaying = buildNowPlayingText(item);
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to,
                                    ThemeHelper.getAppName(this, themeColor));
                        }
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (item != null) {
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
            case 6: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(3);
                    }
                }
            }
            break;
            case 11: {
                // Play the item through the audio cache
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null
                            && item.isCacheable()
                            && !item.type.isLive()) {
                        // Two RequestCodes.next() values give the play and load PendingIntents
                        // distinct request codes, so each stays a separate PendingIntent with its
                        // own extras instead of matching an earlier one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String audioTitle = item.title;
                        Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID",
                                    currentPlaylist.playlistId);
                        }
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio266296_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            playIntent.putExtra("com.evretec.ringtones.extra.TITLE", audioTitle);
                        }
                        Intent loadIntent = Audio266296_PlaylistManager.createLoadIntent(this, "Audio266296_playlist.json");
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A bound cache service gets the download call with pendingIntent
                        // directly; otherwise a DOWNLOAD intent to AudioCacheService carries the
                        // same PendingIntent with AUTOPLAY true.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(item.url, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evretec.ringtones.extra.FROM_URI", item.url);
                                intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getSoundboardEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            case 12: {
                // Download the item into the cache
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null
                            && item.isCacheable()
                            && !item.type.isLive()) {
                        // Same route as group 11 but with AUTOPLAY false and no play intent.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evretec.ringtones.extra.FROM_URI", item.url);
                            intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(item.url);
                        }
                    }
                }
            }
            break;
            case 13: {
                // Cancel caching
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.url);
                    }
                }
            }
            break;
            // Groups 14 and 15 both play the chosen position.
            case 14:
            case 15:
                playTrack(position);
                getSoundboardEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service is on this list and the chosen position
                // is its current track, so a menu opened on another row does not affect the
                // playing one.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18: {
                // Clear the cache status of the item
                boolean updated = false;
                // For the current track the service is reset before the cache size is zeroed; for
                // other rows only the size is zeroed, which needs the bound cache service. Rows
                // are redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoStart(false);
                        audioService.reset();
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case 19: {
                // Delete the item from the cache
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Like download, delete goes through a started AudioCacheService when the
                        // cache service is not bound.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evretec.ringtones.extra.FROM_URI", item.url);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(item.url);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(inputItem);
        }
        return true;
    }

    /**
     * Initial state: -1 marks unset values for the rotation, autoplay track, theme colour and
     * pending permission request; the three set-sound actions start enabled, while sharing starts
     * disabled and the share action hidden.
     */
    public Audio266296() {
        statusToast = null;
        defaultSeekPosition = -536870913;
        defaultDuration = -536870913;
        serviceBound = false;
        serviceStarting = false;
        canSetRingtone = true;
        canSetNotificationSound = true;
        canSetAlarmSound = true;
        canShare = false;
        showShareAction = false;
        blinkVisible = false;
        handler = new Handler();
        initialRotation = -1;
        autoPlayTrack = -1;
        showingTrackInfo = false;
        themeColor = -1;
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
        playerType = PlayerType.STREAM;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts reach this receiver whatever list the service plays, so anything arriving
            // while the service is on another list is ignored.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                // Get state and notify UI
                String state =
                        intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                int playerType =
                        intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
                // A state change can alter any row's indicator, so the whole list is redrawn.
                RecyclerView.Adapter ra = recyclerView.getAdapter();
                if (ra != null) {
                    ra.notifyDataSetChanged();
                }
            } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seek bar
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title text, which also lands in statusText
                // and survives recreation.
                String message =
                        intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evretec.ringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Installs playlists produced by the manager service. For LOADED and EXPANDED, resumeAudio
         * is decided against the old list before the field is replaced, the saved repeat and
         * shuffle modes override whatever the new list holds, and the list is synced to the
         * service and shown. LOADED also saves the list and EXPANDED stops the spinner; NOT_LOADED
         * falls back to expanding from resources.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.ringtones.Audio266296.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean resumeAudio = false;
                if (audioService != null) {
                    Playlist other = audioService.getPlaylist();
                    if (other == null || other.isSamePlaylist(playlist)) {
                        resumeAudio = true;
                    }
                }
                RepeatMode repeatMode = currentRepeatMode();
                ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Audio266296_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    // resumeAudio is only true with a non-null audioService, so this call has a
                    // service.
                    if (resumeAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.evretec.ringtones.Audio266296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.evretec.ringtones.Audio266296.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean resumeAudio = false;
                if (audioService != null) {
                    Playlist other = audioService.getPlaylist();
                    if (other == null || other.isSamePlaylist(playlist)) {
                        resumeAudio = true;
                    }
                }
                RepeatMode repeatMode = currentRepeatMode();
                ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Audio266296_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (resumeAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshProgress();
            } else if ("com.evretec.ringtones.Audio266296.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.evretec.ringtones.Audio266296.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus name, and valueOf throws for any other
                // string. Only ERROR_EXPANDING gets a reaction: stopping the spinner started by
                // expandPlaylist.
                String actionName = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if (actionName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(actionName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Finishes the storage step begun in setRingtoneWithPermission: codes 1, 2 and 3 set the
     * pending position as ringtone, notification or alarm when the first result is a grant. An
     * empty grantResults, delivered when the request is interrupted, counts as refusal, and the
     * pending values are cleared in every case.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the write-settings screen; the grant is re-checked whatever
        // resultCode says. With it, the stored request re-enters setRingtoneWithPermission, which
        // may still ask for storage permission; without it the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected void onToolbarSwatchReady(int swatch, int swatchIndex) {
        // -1 means no swatch was found and keeps the previous colour.
        if (swatch != -1) {
            toolbarColor = swatch;
        }
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets up the list, restores saved state, then gets a playlist by one of three routes: wait
     * for a manager operation already running, ask the manager to load or expand an expandable
     * list, or build a fixed list straight from the resource arrays and show it at once.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio266296_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean showingInfoDialog = false;
        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }
        // Restored state: a pending info fetch counts as a showing dialog, which below forces a
        // load with age limit 0.
        if (savedInstanceState != null) {
            showingInfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfoDialog;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingInfoDialog = true;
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
            // The spinner and refresh flags are restored so the menu rebuilt after recreation
            // matches the previous one.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent launchIntent = getIntent();
        // Launch extras are read only on a fresh start, so recreation after a rotation does not
        // replay the autoplay request.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            boolean stopOnBack = launchIntent.getBooleanExtra("fromNotification", false);
        }
        scrollOnConnect = false;
        if (!Audio266296_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean needExpansion = Playlist.isExpandable(this,
                    R.array.Audio266296_track_types, R.array.Audio266296_track_files);
            playlistExpandable = needExpansion;
            if (needExpansion) {
                needRefreshAction = true;
                // Age limit 0 while track info is shown or pending, otherwise one day: 24 × 60 ×
                // 60 × 1000 = 86,400,000 ms.
                long ageMilliSecs = showingTrackInfo || showingInfoDialog ?
                        0 : 24L * 60L * 60L * 1000L;
                loadPlaylistIfStale(ageMilliSecs);
            } else {
                // A list with nothing to expand is assembled synchronously from the four arrays
                // with the current modes and shown without involving the manager.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.name = "Audio266296/playlist_96";
                expander = expander.addTracks(this, R.array.Audio266296_track_files,
                        R.array.Audio266296_track_titles,
                        R.array.Audio266296_track_descriptions,
                        R.array.Audio266296_track_types);
                expander.source = PlaylistSource.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is busy its broadcast will deliver the list; a fresh start
            // recomputes the refresh flags that recreation would restore, and a running expansion
            // shows the spinner.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio266296_track_types, R.array.Audio266296_track_files);
                playlistExpandable = needRefreshAction;
            }
            if (Audio266296_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // The rotation at creation lets onPause tell a rotation from the user leaving.
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are re-checked on return: an EXPANDED manager status triggers a
        // new expansion and SAVED a load with a one-day age limit, while other statuses do
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio266296_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long ageMilliSecs = 24L * 60L * 60L * 1000L;
                loadPlaylistIfStale(ageMilliSecs);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Audio266296_activity_title);
    }
    
    protected String getActivityTypeForAnalytics() {
    	return "Soundboard";
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected boolean isParentReachable() {
        // Passes the theme name material to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes are ignored; any other tap plays the tapped track.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getSoundboardEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu: each entry's id is the list position and its group id 1 to 4
        // selects the action in onContextItemSelected. The ringtone entry needs telephony, the
        // same rule setRingtoneFromItem applies, and an invalid position adds nothing.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";
                String trackTitle = null;
                AudioItem currentItem = null;
                // With the service holding a track, its title is used unless it equals the
                // no_track text, and a web link's url is appended after a space.
                if (audioService != null && audioService.hasTrack()) {
                    trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.url;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    // Build the now-playing text from the playlist alone.
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                // No usable title on either route, so the text names the app instead.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            ThemeHelper.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Mode choices are handled only with a loaded playlist; otherwise handled stays
                // false and the superclass receives the item.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it when the
                // expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                handled = true;
                getSoundboardEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        // The superclass sees the item only when no case above handled it.
        return handled || super.onOptionsItemSelected(item);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu is prepared, the repeat submenu entry matching currentRepeatMode is
        // checked, defaulting to the off entry.
        MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);
        if (repeatGroup != null) {
            SubMenu subMenu = repeatGroup.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = currentRepeatMode();
                int checkId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        checkId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkItem = subMenu.findItem(checkId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Keeps share as an always-shown action or removes it, and keeps the refresh item only for
        // expandable lists; the item is remembered so a spinner requested before the menu existed
        // starts now.
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Binds SoundboardService with the START action unless a bind is active or pending, and
     * registers the audio, ringtone and playlist receivers with the local broadcast manager. Each
     * receiver is created only when its field is null, and onStop nulls them after unregistering,
     * so each start registers exactly once.
     */
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter handlerFilter =
                    new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            handlerFilter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            handlerFilter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            handlerFilter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            handlerFilter.addAction("com.evretec.ringtones.broadcast.ERROR");
            handlerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, handlerFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter plFilter =
                    new IntentFilter("com.evretec.ringtones.Audio266296.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.evretec.ringtones.Audio266296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.evretec.ringtones.Audio266296.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.evretec.ringtones.Audio266296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.evretec.ringtones.Audio266296.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, plFilter);
            }
        }
    }

    /**
     * Undoes onStart: an expandable list is saved unless the manager is already saving or
     * expanding, the cache sync is cancelled, the player service is unbound with both bind flags
     * reset so onStart binds again, receivers are unregistered, cached views are dropped and the
     * spinner collapsed.
     */
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio266296_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: /* show track info */
                // A section appears only when its text is non-empty; heading, divider and text are
                // shown or set to GONE together, so an empty section takes no space.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title)
                        );
                    }
                    View artistHeadingView =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView =
                            trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView =
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView =
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView =
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView =
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the new description text
                                // has been laid out.
                                scrollView.post(
                                        new Runnable() {
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: /* get track info */
                // Preparing the progress dialog starts the fetch for pendingItem. Live streams use
                // StreamInfoTask unless the url last failed, in which case info is shown at once
                // with empty metadata. Other items use AssetInfoTask for bundled assets and
                // RemoteInfoTask otherwise, and their callback closes the progress dialog and
                // opens dialog 2.
                final AudioItem item = pendingItem;
                if (item != null) {
                    TrackInfoCallback callback;
                    if (item.type.isLive()) {
                        if (isNewBadHtml(item.url)) {
                            pendingItem = item;
                            StreamInfoTask.MetadataCallback metadataCallback =
                                    new StreamInfoTask.MetadataCallback() {
                                        @Override
                                        public void onMetadata(TrackInfo2 info) {
                                            showTrackInfo(item, info);
                                        }

                                        @Override
                                        public void onError(String url, int errorCode) {
                                            // Errors -1 and -3 mark the url so the next request
                                            // skips StreamInfoTask; other error codes leave the
                                            // url to be fetched again.
                                            if (errorCode == -3 || errorCode == -1) {
                                                lastBadHtml = url;
                                            }
                                        }
                                    };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(metadataCallback);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        callback = new TrackInfoCallback() {
                            public void onTrackInfo(TrackInfo info) {
                                removeDialog(3);
                                pendingItem = null;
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
                                pendingTask = null;
                                showDialog(2);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            pendingTask = assetInfoTask;
                            try {
                                String audioUrl = item.url;
                                // Assets sit under the playlist folder when one is set: folder
                                // sounds with url bell.mp3 opens sounds/bell.mp3.
                                String folder = playlist != null ? playlist.folder : null;
                                String assetFile = (folder != null && !"".equals(folder)) ?
                                        folder + "/" + audioUrl : audioUrl;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                // Still show something
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            pendingItem = null;
                                            pendingTask = null;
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
                            RemoteInfoTask remoteInfoTask =
                                    new RemoteInfoTask(callback);
                            pendingTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // Nothing to fetch: the progress dialog is removed and a toast shown, both
                    // from a post because this method is still preparing that same dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio266296.this, R.string.unable_to_get_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Creates each managed dialog once; removeDialog discards it, so the next showDialog calls
     * this method again.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: /* show track info */
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState reach into this
                // view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: /* get track info */
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, but only while a task is
                // running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
     * Stops playback when leaving while the display keeps the rotation it had at creation; a
     * changed rotation is taken as a configuration change and playback continues. Example: created
     * at rotation 0 and paused at 0 stops, paused at 1 keeps playing. The scroll position is saved
     * and retainingInstance reset.
     */
    public void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            Display display =
                    ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                            getDefaultDisplay();
            if (display != null) {
                int currentRotation = display.getRotation();
                if (initialRotation == currentRotation) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Saves everything onCreate restores, under the same keys.
     */
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);


        // pendingItem is written only while a fetch is running; onCreate treats its presence as an
        // open info dialog.
        if (pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live scroll view and written only while the info
        // dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    /**
     * Called during a configuration change; the flag keeps onUserLeaveHint and onDestroy from
     * stopping playback that should continue in the new instance.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Leaving the app stops playback unless a configuration change is under way.
     */
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            startService(stopIntent);
        }
    }

    /**
     * Stops playback unless the instance is being recreated, cancels any info fetch, and drops the
     * pending item and the service reference.
     */
    public void onDestroy() {
        if (audioService != null) {
            if (!retainingInstance && audioService.isPlaying()) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands over the list and plays its current index, or index 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                    startService(playIntent);
                    getSoundboardEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next drive the service when it plays this list; otherwise they only
                // move the list's own index and redraw the rows.
                if (isPlayingThisPlaylist()) {
                    Intent rewindIntent = new Intent(audioService.getRewindAction(),
                            null, this, audioService.getClass());
                    startService(rewindIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter ra = recyclerView.getAdapter();
                    if (ra != null) {
                        ra.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent skipIntent = new Intent(audioService.getSkipAction(),
                            null, this, audioService.getClass());
                    startService(skipIntent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter ra = recyclerView.getAdapter();
                    if (ra != null) {
                        ra.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                ShuffleMode currentShuffle = currentShuffleMode();
                if (currentShuffle == ShuffleMode.SEQUENTIAL) {
                    ShuffleMode mode = ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(mode, message);
                } else {
                    ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(mode, message);
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode current = currentRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each step.
                switch (current) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }
}
