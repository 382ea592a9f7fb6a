/*
 * Shows a list of audio tracks, plays them through a bound audio service, and lets the user set a
 * track as the ringtone, notification sound or alarm sound. The playlist is either built straight
 * from resource arrays or, when it is expandable, loaded, expanded and saved by a playlist-manager
 * service, which reports back through local broadcasts handled by PlaylistManagerReceiver.
 * Playback commands go out as explicit service intents, and state, position and error updates come
 * back through AudioServiceReceiver. onStart binds the service and registers the receivers, and
 * onStop undoes each step, so the two must stay paired. Shuffle and repeat modes persist in shared
 * preferences, and a two-dialog flow fetches track metadata in the background before showing it.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity listens for its own button clicks and for row clicks and context-menu creation from
 * the playlist adapter, so the adapter calls back into onItemClick and onCreateItemContextMenu
 * with a row index.
 */
public class Audio266275 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Keys for intent extras and saved-state bundle entries. onSaveInstanceState writes and
     * onCreate reads with the same constant, so changing a key on one side alone silently loses
     * that piece of state after a rotation.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Read only from a fresh launch intent, never after recreation. It holds a track index to
     * start once both the list and the service are ready, and -1 means none.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_PENDING_TRACK = "GettingTrackInfo";
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_IS_REFRESHING = "StartProgressWhenActionReady";
    private static final String EXTRA_NEEDS_REFRESH = "NeedRefreshAction";
    private static final String EXTRA_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    /**
     * Used both as the analytics activity type and as the base of the event name; lowercasing and
     * adding the suffix gives soundboard_event.
     */
    private static final String EVENT_CATEGORY = "Soundboard";
    /**
     * The load, expand and save requests and the auto-play reload intent all pass this same file
     * name to the playlist manager, so they all read and write one saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio266275_playlist.json";
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    // Dialog IDs
    final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the two managed dialogs. The progress dialog starts the metadata fetch in
     * onPrepareDialog, and the fetch result replaces it with the info dialog.
     */
    final int DIALOG_GETTING_TRACK_INFO = 3;
    private static boolean debugEnabled = true;
    /**
     * Scroll offset of the info dialog's scroll view. It is saved across recreation so a restored
     * dialog returns to where the user was reading, and it is reset to 0 whenever fresh info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the info dialog, kept in fields so onPrepareDialog can refill the view after
     * recreation. A null or empty field hides its heading, divider and text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose metadata is being fetched. Non-null means a fetch is in flight; it is saved with
     * the instance, and onCreate then loads the playlist with a max age of 0 instead of one day.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask activeTask;
    /**
     * Written by the stream metadata error callback and compared against a stream URL by
     * isNewError. When they are equal, the info dialog opens with empty metadata instead of
     * querying the stream again. volatile makes a write from any thread visible to later reads on
     * the UI thread.
     */
    volatile String lastErrorHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the info dialog is meant to be open. Its OK and cancel handlers clear it, it is
     * saved with the instance, and while it is set onCreate loads the playlist with a max age of
     * 0.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not yet resolved. onCreate fills it from the theme, and it is passed in when the
     * app name is looked up for share text.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Cache reconciliation task; onStop cancels it if it is set.
     */
    private SoundboardLoadTask loadTask;
    private View trackInfoView;
    private LocalBroadcastManager localBroadcastManager;
    private String statusText;
    /**
     * Set by audioConnection and cleared in onDestroy. Binding completes asynchronously, so
     * commands here check it for null before sending service intents.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * True between onServiceConnected and onStop's unbind, and cleared by onServiceDisconnected.
     */
    private boolean serviceBound;
    /**
     * Set while the instance is being kept across a configuration change. onDestroy and
     * onUserLeaveHint skip stopping playback while it is set, and onPause clears it.
     */
    private boolean retainingInstance;
    private boolean playlistExpandable;
    /**
     * Guards onStart against binding twice. It is set before the bind call and stays true until
     * onStop unbinds, so a bind still in flight is not repeated.
     */
    private boolean serviceStarted;
    /**
     * When set, refreshList or the connection callback starts track 0 if the service is idle.
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean cacheBound;
    /**
     * Set by cacheConnection. While it is null, the context-menu cache actions send intents to the
     * cache service instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One toast is reused so that rapid mode toggles replace the message on screen instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int savedFlagsA = -536870913;
    private int savedFlagsB = -536870913;
    /**
     * Switches for which actions the menus offer. onContextItemSelected checks them again, so an
     * action that is switched off does nothing even if its group id arrives.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = false;
    private boolean showShareAction = false;
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there
     * and can touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private TextView titleView;
    private TextView currentTimeView;
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        // Each run flips the current-time label between visible and invisible, which gives a
        // blinking time display. Before the label has been looked up, a run does nothing.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private Playlist playlist;
    private SeekBar seekBar;

    /**
     * Builds share text from the title plus a bracketed list of album, artist and year joined by
     * commas, skipping empty parts. For example, title Song, empty album, artist Band and year
     * 1999 give Song (Band, 1999); with none of the three it is just Song. An untitled item falls
     * back to its URL, a null item to an empty name, and the name is always wrapped in the
     * listening_to string.
     */
    private String getListeningText(AudioItem track) {
        String trackName = "";

        if (track != null) {
            String title = track.title;

            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    trackName = title + " (";

                    if (hasAlbum) {
                        trackName = trackName + album;

                        if (hasArtist) {
                            trackName = trackName + ", " + artist;
                        }

                        if (hasYear) {
                            trackName = trackName + ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            trackName = trackName + artist;

                            if (hasYear) {
                                trackName = trackName + ", " + year;
                            }
                        } else if (hasYear) {
                            trackName = trackName + year;
                        }
                    }

                    trackName = trackName + ")";
                } else {
                    trackName = title;
                }

                // The URL is added in both the plain and the bracketed case, so a web link shares
                // as, for example, Song (Band) followed by a space and its URL.
                if (track.isWebLink()) {
                    if (trackName.length() > 0) {
                        trackName = trackName + " ";
                    }

                    trackName = trackName + track.url;
                }
            } else {
                String url = track.url;

                if (url != null && url.length() > 0) {
                    trackName = track.url;
                }
            }
        }

        return getString(R.string.listening_to, trackName);
    }

    /**
     * Sets a track as a system sound once storage write permission is held. Request codes 1, 2 and
     * 3 mean ringtone, notification and alarm, matching the context-menu group ids and
     * onRequestPermissionsResult. The code and index are parked in the pending fields first
     * because the permission request is asynchronous, and the result callback reads
     * pendingItemIndex to finish the job.
     */
    private void setAsSound(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, an explanation dialog comes first. Only its
            // positive button goes on to request the permission; any other button or cancelling
            // drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio266275.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the permission is requested directly, and the pending
                // fields stay set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                return;
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Clearing after a direct set stops a later permission or settings result from
            // applying the same request again.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * the maximum-age extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.evretec.ringtones.Audio266275.PlaylistManager.action.LOAD", null, this,
                Audio266275_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called with the stream metadata result. It clears the in-flight markers at once and posts
     * the dialog work to the handler so it runs on the UI thread. A real result, non-null and not
     * the shared empty value, puts the current song under the item title after a blank line and
     * adds status, listener and bitrate lines. Otherwise only the item title shows, and artist,
     * album and year are blanked for streams in every case.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        activeTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the dialog, rather than dismissing it, also drops it from the
                    // managed-dialog state, so it is not brought back when the activity is
                    // recreated.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";

                    if (info != null && info != TrackInfo2.empty()) {
                        String delimiter = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + delimiter + delimiter + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        // A nonzero status picks the online text. The listener counts and the
                        // bitrate are formatted into string resources; for example, current and
                        // unique listeners share one line.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + delimiter + getString(R
                                .string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + delimiter + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + delimiter + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + delimiter + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                    }

                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewError(item.url);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, then stores it under
     * REPEAT_MODE so getRepeatMode returns it even before a playlist or service exists. commit
     * writes synchronously, so the value is saved before the toast appears. A null or empty status
     * skips the toast, which the options menu uses for silent changes.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context
                .MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            String message = status;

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
    }

    /**
     * Same steps as setRepeatMode, for shuffle: service, playlist, the SHUFFLE_MODE preference,
     * then an optional message through the shared toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context
                .MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("SHUFFLE_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(status);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. The
     * cancel listener covers the back key and taps outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface
            .OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Returns false without a bound cache service or with a null or empty name. Otherwise it asks
     * the cache for the full path and checks that the file exists on disk.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * True when html is non-null and differs from the last recorded error value; null input gives
     * false. Callers pass a stream URL to decide whether to query its metadata again.
     */
    private boolean isNewError(String html) {
        return html != null && !html.equals(lastErrorHtml);
    }

    /**
     * For devices where writing system settings needs a special grant. The request code and item
     * are parked, then a confirmation dialog opens the system write-settings screen for this
     * package with request code 50. onActivityResult checks that code and retries setAsSound if
     * the grant now holds.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evretec.ringtones"));
                                Audio266275.this.startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its place. The
     * index is carried over only when the service's playlist differs from the activity's old one
     * but matches the new one. The current index is checked against the new playlist and, if the
     * item there is not the one playing, looked up by item and then by URL. For example, after a
     * reorder the playing track found at index 4 becomes the new current index.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // The service stays on its own unrelated list: neither the index, the
                        // playback state nor the new playlist is handed over.
                        return;
                    }

                    // Keep the track the service is on selected in the new playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // -1 means the service reports no current index, so the track is looked up
                    // instead.
                    if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();

                        if (serviceTrack != null) {
                            trackIndex = newPlaylist.indexOf(serviceTrack);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(serviceTrack.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // If the track is found nowhere, the new playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The playback state is carried over whenever the service has a playlist, even when
                // the content checks above skip the index transfer.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached whenever both the service and the new playlist exist, including when the
            // service had no playlist yet. Every play path in this activity sets playerType to 1
            // along with the playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Stores the text so it survives recreation through EXTRA_STATUS_TEXT and shows it in the
     * title view. The view is looked up lazily because playTrack and onStop clear the cached
     * reference.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Marks the index current, gives the service this playlist with auto-play off, then sends an
     * explicit play intent carrying the index. Nothing happens if the adapter has no item at that
     * index or the service is not connected yet. If the service is not bound, the same intent also
     * binds it so that later commands can reach the service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView is used without a null check, so this must run after onCreate has set it.
        // The adapter, not the playlist, decides whether the index has an item.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);

            startService(playIntent);

            // Clearing the cached title view makes setStatusText look it up again next time.
            titleView = null;

            if (!serviceBound) {
                serviceStarted = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Final step for the ringtone, notification and alarm actions. SetRingtoneService does the
     * work and receives the item, the playlist's folder and the RingtoneManager type. It refuses
     * with a long toast when external storage is not mounted, when there is no playlist or item,
     * when the item is a live stream, or when a ringtone is asked for on a device without
     * telephony.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String toastMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName
                                (ringtoneType));
                        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundType = getSoundTypeName(ringtoneType);
            String toastMessage = getString(R.string.unable_to_set_no_external_storage, soundType);
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, so callers may pass only the three supported types.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /**
     * Get name of event to capture on every track played
     *
     * @return the event name
     */
    private static String getEventName() {
        // For the Soundboard category this yields soundboard_event.
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager service. A
     * skeleton playlist with the path, manual source, saved shuffle and repeat modes and this
     * class as owner is handed to the manager first. The intent then names the four parallel
     * resource arrays and asks for a save after expanding. The result arrives as
     * PLAYLIST_EXPANDED, and the refresh progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266275.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio266275_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio266275/playlist_75";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The skeleton is handed over before the intent is sent, because the intent itself carries
        // only resource ids, the file name and the save flag.
        Audio266275_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266275_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266275_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio266275_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio266275_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use and swapping its
     * playlist afterwards, then restores the saved scroll position. A pending auto-play is handled
     * once both the playlist and the service exist, and an explicit autoPlayTrack wins over
     * autoPlayPending's track 0. Playback starts only if the service is stopped, or paused on a
     * different list, so a paused session of this same list is kept.
     */
    private void refreshList() {
        PlaylistAdapter adapter;

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio266275);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreScrollPosition();
        } else {
            return;
        }

        if (playlist != null && audioService != null) {
            // The index is used up whether or not playback started, so one launch intent plays at
            // most once.
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so the method returns before clearing the flag.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Tries the preference first, then the playlist, then the service, then OFF. loadRepeatMode
     * gives OFF for a missing key whenever preferences exist, so the later fallbacks apply only
     * when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                // We give up
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: preference, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                // We give up
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored string is not the name of a
     * RepeatMode constant, so the key must only hold name() values, as setRepeatMode writes.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            String savedRepeatMode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedRepeatMode);
        }

        return repeatMode;
    }

    /**
     * A missing key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            String savedShuffleMode = preferences.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same valueOf rule as loadRepeatMode: a stored name that matches no ShuffleMode
            // constant throws.
            shuffleMode = Playlist.ShuffleMode.valueOf(savedShuffleMode);
        }

        return shuffleMode;
    }

    /**
     * Finds the time label lazily; if the layout has no such view, the update is skipped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Uses the activity's own preferences, separate from the shared mode preferences, and defaults
     * to row 0 when nothing has been saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Records the first fully visible row. NO_POSITION, for example from an empty list or a row
     * taller than the screen, is stored as 0. Nothing is saved before the layout manager exists.
     */
    private void saveScrollPosition() {
        int index = 0;

        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and holds a playlist that matches this screen's
     * list. It gates the prev and next commands, the per-row pause, stop and clear actions, and
     * broadcast handling.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) this returns true without checking; from M on, the user's write-settings
     * grant is checked through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager counts as having telephony. Only a reported PHONE_TYPE_NONE,
     * such as on a Wi-Fi-only tablet, counts as none, which hides and refuses the ringtone action.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the fully mounted read-write state counts; a read-only mount gives false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        // On connect, takes the service from the binder and reconciles playlists. A service with
        // no playlist or an empty one receives this playlist. One that already holds the same list
        // is adopted, so the activity shows the service's live current index and state, and a
        // service on a different list keeps it. Any pending auto-play then runs, because playTrack
        // does nothing until the service is known.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist aPlaylist = audioService.getPlaylist();

                if (aPlaylist == null || aPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(aPlaylist)) {
                    // Adopt the service's playlist
                    playlist = aPlaylist;
                    // The adapter is pointed at the adopted instance, so the rows reflect the
                    // service's live index and state.
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(aPlaylist);
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Shows refresh progress by expanding the refresh item's action view. If the menu has not been
     * created yet, progressRunning records the request so onCreateOptionsMenu can show it later;
     * after a direct expand the flag is false.
     */
    private void showRefreshAction() {
        boolean startWhenReady;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            // The menu isn't there yet; show the progress once it is created
            startWhenReady = true;
        }

        progressRunning = startWhenReady;
    }

    /**
     * Collapses the progress if the menu item exists and always clears the pending request, so the
     * next menu creation does not show it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressRunning = false;
    }

    /**
     * Hands the in-memory playlist to the manager through its static slot, then asks it to write
     * the file. The manager reads that slot, so the slot must be set before the intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266275.PlaylistManager.action.SAVE", null,
                this, Audio266275_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio266275_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Switches the cache service to the shared cache file and merges this screen's own cache
        // file into it.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio266275_cache.dat");
        }

        // Clears the bound flag and drops the playlist loader reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };
    private Runnable seekUpdater = new Runnable() {
        // Reads the service position, updates the bar and label, and reschedules itself one second
        // later only while playing, so polling stops by itself after a pause or stop. A position
        // of -1 sets the bar to -1 and the label to 0:00.
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();

                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000L);
                }
            }
        }
    };
    private boolean progressRunning;
    private MenuItem refreshMenuItem;
    private PlaylistLoader playlistLoader;
    /**
     * Display rotation at creation; onPause compares against it to tell leaving the screen from a
     * rotation.
     */
    private int startRotation = -1;
    private boolean needsRefresh;
    /**
     * -1 means no request is pending. setAsSound and requestWriteSettings set these fields, and
     * the permission and activity result callbacks read and clear them.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Track index from the launch intent, used up by refreshList or the connection callback; -1
     * means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Negative indexes, such as -1, are ignored; any other row is played at once through
     * playTrack.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu for one row. Each entry's group id selects the action (1 ringtone, 2
     * notification, 3 alarm, 4 share), and its item id carries the row index, which
     * onContextItemSelected reads back as position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Group ids are handled in onContextItemSelected
            if (showRingtoneOption && hasTelephony()) {
                // The ringtone entry also needs telephony, matching the refusal in setRingtone.
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266275_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of possible parent screens come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Whether the parent screen can be reached is decided by the shared static checker.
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
     * Request code 50 comes from the write-settings screen opened by requestWriteSettings. The
     * result code is ignored and the grant is checked again. If it now holds and a request is
     * parked, setAsSound resumes it, which may in turn ask for storage permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setAsSound(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts its current index, or index 0 without a
     * playlist. Prev and next go to the service only when it is playing this list; otherwise they
     * just move the local selection and redraw. Shuffle toggles between two modes, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int viewId = v.getId();

            switch (viewId) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        final int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", playIndex);
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case R.id.prev:
                    // While the service is on another list or not connected, prev only moves this
                    // list's selection and never sends a service command.
                    if (isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getRewindAction(),
                                null, this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.moveToPrevious();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getSkipAction(),
                                null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode newMode;
                    String status;
                    // The current mode comes from getShuffleMode, so the toggle follows the saved
                    // value rather than only the playlist's field.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        newMode = Playlist.ShuffleMode.SHUFFLE;
                        status = getString(R.string.audio_shuffle_is_on);
                    } else {
                        newMode = Playlist.ShuffleMode.SEQUENTIAL;
                        status = getString(R.string.audio_shuffle_is_off);
                    }
                    setShuffleMode(newMode, status);
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    switch (repeatMode) {
                        case OFF:
                            // Was off, now repeat one track
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            // Was repeating one track, now repeat all tracks
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Dispatches on the group id, using the item id as the row index. Groups 1 to 4 come from
     * onCreateItemContextMenu, and the others handle cache and per-track playback actions. An
     * unknown group, or an item id of -1, falls through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();

        if (position != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case 19:
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem aItem = playlist.getItem(position);

                        if (aItem != null) {
                            Intent deleteIntent;

                            // Without a bound cache service, the request is sent as an intent to
                            // the cache service; otherwise the service is called directly.
                            if (cacheService == null) {
                                deleteIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", aItem.url);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteCachedFile(aItem.url);
                            }
                        }
                    }

                    break;

                case 12:
                    // Download the file
                    if (playlist != null) {
                        AudioItem aItem = playlist.getItem(position);

                        // Live streams and items that are not downloadable are ignored without any
                        // message.
                        if (aItem != null && aItem.isDownloadable() && !aItem.type.isLiveStream()) {
                            Intent downloadIntent;

                            if (cacheService == null) {
                                downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", aItem.url);
                                downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.downloadFile(aItem.url);
                            }
                        }
                    }
                    break;

                case 13:
                    // Stop downloading
                    if (playlist != null && cacheService != null) {
                        AudioItem aItem = playlist.getItem(position);

                        if (aItem != null) {
                            // The cache service is asked to stop the download for this row's URL.
                            cacheService.cancelDownload(aItem.url);
                        }
                    }
                    break;

                // Both groups play the row directly, like a row click.
                case 14:
                case 15:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 11:
                    // Download, then play when done
                    if (playlist != null) {
                        AudioItem aItem = playlist.getItem(position);

                        if (aItem != null && aItem.isDownloadable() && !aItem.type.isLiveStream()) {
                            // When the download completes, playPendingIntent plays the row through
                            // AudioService. It carries the playlist id, the manager prefix, the
                            // title when present, and a nested pending intent that reloads the
                            // saved playlist file. Each pending intent gets its own request code
                            // from RequestCodes.next.
                            int autoplayId = RequestCodes.next();
                            Playlist aPlaylist = playlist;
                            String title = aItem.title;

                            Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);

                            if (aPlaylist != null) {
                                playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", aPlaylist.id);
                            }

                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio266275_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio266275_PlaylistManager.createLoadIntent
                                    (Audio266275.this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent playPendingIntent = PendingIntent.getService(Audio266275.this, autoplayId,
                                    playIntent, 0);

                            // A null pending intent ends with an error toast instead of a
                            // download.
                            if (playPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(aItem.url, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", aItem.url);
                                    downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);

                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 16:
                    // Pause the track
                    if (audioService != null && playlist != null) {
                        // Only the row that is current in the list the service is playing is
                        // paused; other rows ignore the action.
                        boolean isCurrent = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);

                        if (isCurrent) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    // Stop the track
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);

                        if (isCurrent) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18:
                    // Clear the track and reset its saved position
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        // For the current track the service is also reset. In both branches the
                        // cache size for the row's URL is set to 0, and the list redraws only when
                        // something changed.
                        if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.reset();

                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUrl(position), 0);
                            }

                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUrl(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Each sound action first needs the write-settings grant. Without it, the request
                // is parked and the system settings screen is offered, and onActivityResult
                // resumes the request.
                case 1:
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            setAsSound(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            setAsSound(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            setAsSound(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;

                // Shares the row's listening text as plain text, falling back to the app name when
                // the text is empty, and toasts when there is no playlist or item.
                case 4:
                    if (showShareOption) {
                        Intent shareIntent = null;
                        String text;

                        if (playlist != null) {
                            AudioItem aItem = playlist.getItem(position);

                            if (aItem != null) {
                                text = getListeningText(aItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ThemeHelper.getAppName(this, accentColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem aItem = playlist.getItem(position);

                        if (aItem != null) {
                            // pendingTrack must be set before showDialog, because onPrepareDialog
                            // reads it to choose and start the metadata task.
                            pendingTrack = aItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
        } else {
            handled = false;
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores dialog, status and refresh state from a saved bundle, and reads
     * the auto-play index only on a fresh launch. If the manager is not already loading, an
     * expandable playlist is loaded in the background, while a fixed one is built from the
     * resource arrays and shown at once. If a load is in progress, the refresh flags are
     * recomputed on a fresh launch, and progress shows if the manager is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio266275_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value already set is kept.
        if (accentColor == -1) {
            accentColor = ThemeHelper.getThemeColor(this);
        }

        boolean isGettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            lastErrorHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrack = savedInstanceState.getParcelable(EXTRA_PENDING_TRACK);

            // A saved pending track means a fetch was in flight when the activity went away; here
            // it only affects the load age chosen below.
            if (pendingTrack != null) {
                isGettingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);

            if (statusText != null) {
                setStatusText(statusText);
            }

            progressRunning = savedInstanceState.getBoolean(EXTRA_IS_REFRESHING);
            needsRefresh = savedInstanceState.getBoolean(EXTRA_NEEDS_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_IS_EXPANDABLE);
        }

        Intent intent = getIntent();

        if (intent != null && savedInstanceState == null) {
            // Extras are read only on a fresh launch, so a rotation does not replay the auto-play.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // Avoids starting a second load while the manager is still working on a request from an
        // earlier instance.
        if (!Audio266275_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio266275_track_types,
                    R.array.Audio266275_track_files);

            if (playlistExpandable) {
                needsRefresh = true;

                // Normally a saved playlist up to one day old is accepted. While track info is
                // showing or being fetched, the max age passed is 0.
                long maxAge = !showingTrackInfo && !isGettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                // A list that is not expandable is built at once from the four parallel resource
                // arrays, so refreshList can run immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio266275/playlist_75";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio266275_track_files,
                        R.array.Audio266275_track_titles, R.array.Audio266275_track_descriptions,
                        R.array.Audio266275_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();

                refreshList();
            }
        } else {
            // Recomputed only on a fresh launch; after recreation the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio266275_track_types,
                        R.array.Audio266275_track_files);
                needsRefresh = playlistExpandable;
            }

            if (Audio266275_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Recorded so onPause can tell leaving the screen from a rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            startRotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs, and onPrepareDialog fills their content later. The info
     * dialog's OK and cancel handlers both clear showingTrackInfo so it is not rebuilt after
     * recreation. Cancelling the progress dialog cancels the running task and removes the dialog;
     * if no task is set yet, cancelling leaves the state as it is.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * When enabled, the share item is shown as an always-visible action with its icon; otherwise
     * it is removed. The refresh item stays only while the playlist needs refreshing, and its
     * reference is kept for showRefreshAction. A progress request recorded before the menu existed
     * is shown here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into its container when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback on a real exit, but not when the instance is being kept for a configuration
     * change. It then cancels any metadata task and drops the service and pending references
     * before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
            startService(stopIntent);
        }

        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position before expanding, so the rebuilt list can return there.
     * The mode items change silently and count as handled only when a playlist exists. Share
     * prefers the service's now-playing text while it is active, skips the no_track placeholder
     * and adds a web link's URL. Otherwise it uses the playlist's current item, and finally the
     * app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(newMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(newMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;

            case R.id.share:
                Intent intent;
                String songName = "";

                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string
                            .no_track))) {
                        songName = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem aItem = audioService.getCurrentItem();

                    if (aItem != null && aItem.isWebLink()) {
                        if (songName.length() > 0) {
                            songName = songName + " ";
                        }

                        songName = songName + aItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    songName = getListeningText(playlist.getCurrentItem());
                }

                if (songName.length() == 0) {
                    songName = getString(R.string.listening_to, ThemeHelper.getAppName(this, accentColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, songName);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * While playing, if the rotation still matches the one at creation, the pause is treated as
     * leaving the screen and playback stops. A changed rotation lets it continue; for example,
     * created at ROTATION_0 and paused at ROTATION_90 means no stop. The scroll position is then
     * saved.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            if (display != null) {
                int rotation = display.getRotation();

                if (startRotation == rotation) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }

        saveScrollPosition();

        // Cleared on every pause. onRetainCustomNonConfigurationInstance runs between onStop and
        // onDestroy during a configuration change and sets it again before onDestroy reads it.
        retainingInstance = false;
    }

    /**
     * For the info dialog, fills each field from the stored strings and shows or hides its
     * heading, divider and text together, so an empty field leaves no gap. For the progress
     * dialog, starts the fetch. A live stream goes through the stream task unless isNewError
     * rejects its URL, in which case empty info is shown. An asset is read through a descriptor,
     * and any other item goes through the remote task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fields are filled only while showingTrackInfo is set, so a dialog whose state
                // has been cleared is left as it is.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        String title;

                        if (trackTitle != null && trackTitle.length() > 0) {
                            title = trackTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }

                        textView.setText(title);
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);

                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);

                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);

                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);

                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Posted so the scroll happens after the view is laid out with its new
                            // text; scrolling before layout would not reach the saved offset.
                            final ScrollView scrollview = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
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

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingTrack;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewError(item.url)) {
                            pendingTrack = item;

                            StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback() {
                                @Override
                                public void onMetadata(TrackInfo2 result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String html, int reason) {
                                    // Only reasons -3 and -1 are recorded. Other errors leave
                                    // lastErrorHtml unchanged, so a later request queries the
                                    // stream again.
                                    if (reason == -3 || reason == -1) {
                                        lastErrorHtml = html;
                                    }
                                }
                            };

                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            activeTask = streamTask;
                            streamTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrack = item;

                        // Shared by the asset and remote tasks. It fills the fields from the
                        // result, blanking them when the result is null, then replaces the
                        // progress dialog with the info dialog.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                pendingTrack = null;

                                trackTitle = item.title;

                                if (result != null) {
                                    trackArtist = result.artist;
                                    trackAlbum = result.album;
                                    trackYear = result.year;
                                } else {
                                    trackArtist = "";
                                    trackAlbum = "";
                                    trackYear = "";
                                }

                                trackShoutcast = "";
                                trackDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                activeTask = null;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            activeTask = assetTask;

                            try {
                                String filename = item.url;
                                // Assets are opened relative to the playlist's folder; for
                                // example, folder sounds and url a.mp3 open sounds/a.mp3, and an
                                // empty folder opens a.mp3.
                                String folder = playlist != null ? playlist.folder : null;

                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                activeTask = null;
                                pendingTrack = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            pendingTrack = null;
                                            activeTask = null;

                                            trackTitle = item.title;
                                            trackArtist = "";
                                            trackAlbum = "";
                                            trackYear = "";
                                            trackShoutcast = "";
                                            trackDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            activeTask = remoteTask;
                            remoteTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no pending track, the progress dialog is removed and a toast reports
                    // that no info could be fetched.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio266275.this, R.string.unable_to_get_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the repeat submenu entry that matches the saved mode. OFF, or any mode not listed,
     * keeps the default off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();

            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = repeatModeMenu.findItem(menuItemId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the storage requests from setAsSound; when granted, the parked index is set
     * as ringtone, notification or alarm. The pending fields are cleared for every code, granted
     * or not, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * On returning to an expandable screen, reads the manager's last status. After an expansion
     * the list is expanded again, and after a save the saved file is reloaded with a one-day max
     * age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio266275_PlaylistManager.readStatus(this);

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
     * Marks that the instance is being kept across a configuration change, so onDestroy and
     * onUserLeaveHint leave playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, status and refresh state that onCreate reads back. The info dialog's live
     * scroll offset is captured only while it is showing. Otherwise no offset is written, and
     * onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable(EXTRA_PENDING_TRACK, pendingTrack);
        }

        outState.putString(LAST_BAD7_HTML, lastErrorHtml);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View trackView = trackInfoView.findViewById(R.id.scrollview);

            if (trackView != null) {
                trackInfoScrollY = trackView.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(EXTRA_TRACK_INFO_TITLE, trackTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackDescription);

        outState.putBoolean(EXTRA_IS_REFRESHING, progressRunning);
        outState.putBoolean(EXTRA_NEEDS_REFRESH, needsRefresh);
        outState.putBoolean(EXTRA_IS_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    /**
     * Binds to the soundboard service unless it is already bound or a bind is in flight, then
     * registers three local receivers, each only if it is not already registered. onStop undoes
     * each of these steps, so every registration here has a matching unregister there.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a changed player preference applies on return.
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

            Intent startIntent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this,
                    SoundboardService.class);
            startIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);

            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;

        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio266275.AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio266275.SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.evretec.ringtones.Audio266275.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266275.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.ringtones.Audio266275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.ringtones.Audio266275.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio266275.PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding. The
     * reconciliation task is then cancelled, and the service is unbound with both flags reset so
     * the next onStart binds again. Finally the receivers are removed, cached views dropped and
     * the refresh progress hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio266275_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A value of -1 leaves the stored toolbar colour unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int vibrantDark) {
        if (vibrant != -1) {
            toolbarColor = vibrant;
        }
    }

    /**
     * When the user leaves the screen, for example with the Home key, playback stops unless the
     * instance is being kept for a configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
            startService(stopIntent);
        }
    }

    /**
     * Supplies the main layout for this screen.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Works on the owning activity's playlist, cache service and audio service, so activity must
     * be set before execute. onPostExecute redraws the list only if doInBackground reported a
     * change.
     */
    final class SoundboardLoadTask extends AsyncTask {
        Audio266275 activity;

        /**
         * Reconciles cache records with the files on disk and the player's state, row by row, and
         * stops early when cancelled. A pinned record whose file is missing is unpinned; a
         * downloaded, unpinned record is pinned if its file exists, otherwise reset to NONE. With
         * a service, queued rows download when auto-download is on, stale playing marks become
         * STOPPED, and the current row takes the live player state.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsNotify = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean retainCache = CacheSettings.isCacheEnabled();
                boolean cacheNext = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playlistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For a playlist the service is not playing, the current track is the empty
                    // item, so no row counts as current.
                    AudioItem currentTrack = playlistIsCurrent
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem aItem = activity.playlist.getItem(i);

                        if (aItem != null) {
                            String uri = aItem.url;
                            boolean trackIsCurrent = aItem.isSameTrack(currentTrack);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.pinned) {
                                    // With caching disabled a pinned file counts as missing, so
                                    // every pinned record is unpinned.
                                    boolean fileExists = retainCache && activity.cachedFileExists(cacheItem.fileName);

                                    if (!fileExists) {
                                        activity.cacheService.setItemPinned(uri, false);
                                        needsNotify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = retainCache && activity.cachedFileExists(cacheItem.fileName);

                                    if (fileExists) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    needsNotify = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                if (cacheNext && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (aItem.isDownloadable() && !aItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(aItem.url);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A row still marked as playing or streaming after the player
                                    // moved to another track or list is set to STOPPED.
                                    if (!playlistIsCurrent || !trackIsCurrent) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        needsNotify = true;
                                    }
                                }
                            }

                            // For the current row, the live player state replaces whatever the
                            // record held; a stopped player leaves it unchanged.
                            if (playlistIsCurrent && trackIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    needsNotify = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    needsNotify = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the pinned and downloaded checks apply; no playback
                    // states are touched.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem aItem = activity.playlist.getItem(i);

                        if (aItem != null) {
                            String uri = aItem.url;

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.pinned) {
                                    boolean fileExists = retainCache && activity.cachedFileExists(cacheItem.fileName);

                                    if (!fileExists) {
                                        activity.cacheService.setItemPinned(uri, false);
                                        needsNotify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = retainCache && activity.cachedFileExists(cacheItem.fileName);

                                    if (fileExists) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    needsNotify = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return needsNotify;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task never touches the adapter, even if it found changes.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsNotify = (Boolean) result;

            if (!isCancelled()) {
                if (needsNotify) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evretec.ringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * A loaded playlist replaces the current one, takes the saved repeat and shuffle modes, is
         * synced to the service, shown and saved back. A failed load falls back to expanding from
         * the resource arrays. An expanded playlist is applied the same way without the save and
         * ends the refresh progress. Of the remaining actions, only an ERROR with status
         * ERROR_EXPANDING changes anything, and it hides the progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playerIsCurrent = false;

            if ("com.evretec.ringtones.Audio266275.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playerIsCurrent is decided against the old list, before playlist is replaced. A
                // service with no playlist, or one on the same list as before, then receives the
                // new playlist.
                if (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    playerIsCurrent = true;
                }

                // The modes come from preferences rather than from the loaded file, so the user's
                // latest choice wins.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio266275_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (playerIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                return;
            }

            if ("com.evretec.ringtones.Audio266275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.evretec.ringtones.Audio266275.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    playerIsCurrent = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio266275_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (playerIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                hideRefreshAction();
                return;
            }

            if (!"com.evretec.ringtones.Audio266275.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evretec.ringtones.Audio266275.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws for a status string that is not the name of a PlaylistStatus
                    // constant.
                    PlaylistStatus s = PlaylistStatus.valueOf(status);

                    switch (s) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service is playing this screen's list. A state change
         * redraws the list, a position change moves the seek bar and time label, and an error
         * message becomes the status text.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                int playerType = intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra gives 0, which shows as the start of the track.
                    int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");

                if (errorText != null) {
                    setStatusText(errorText);
                }
            }
        }
    }
}
