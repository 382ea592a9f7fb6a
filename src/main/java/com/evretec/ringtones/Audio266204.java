/*
 * Runs a soundboard screen. It lists tracks from a playlist and plays them through a bound audio
 * service. From the list the user can set a track as ringtone, notification or alarm sound, share
 * it, or manage its cached download. The playlist is either built straight from resource arrays
 * or, when those arrays make it expandable, loaded, expanded and saved by a playlist-manager
 * service whose answers arrive as local broadcasts handled by PlaylistManagerReceiver. onStart
 * binds the player service and registers the receivers, and onStop undoes both, so the service
 * field, the receivers and the playlist are shared state that callbacks must treat as possibly
 * null. Setting a sound passes through a write-settings check, a storage-permission request and
 * then SetRingtoneService, with pendingRequestCode and pendingTrackIndex carrying the choice
 * across each asynchronous step.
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

/**
 * Serves as its own click target for the transport buttons and as the item-click and context-menu
 * listener handed to PlaylistAdapter in refreshList, so list rows route back into playTrack and
 * onCreateItemContextMenu here.
 */
public class Audio266204 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialFlag = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the theme name it is given.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    /**
     * Last text put in the track title view, saved under StatusText so onCreate can show it again
     * after recreation.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; callers check it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set and cleared only by cacheConnection.
     */
    private boolean cacheBound;
    /**
     * Bound cache service, or null; where it is null, several cache actions fall back to starting
     * AudioCacheService with an intent instead.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private Audio266204.CacheSyncTask cacheSyncTask;
    /**
     * Root of the inflated track-info layout for dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description area, applied by a posted scrollTo once dialog 2 is laid
     * out and saved across recreation.
     */
    int trackInfoScrollY;
    /**
     * Text shown in dialog 2; an empty or null field hides its heading, divider and value in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null while dialog 3 is up, and saved so that
     * onCreate treats the fetch as pending after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running detail task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Holds the text reported by a stream info error with status -3 or -1; volatile, so a write
     * made on one thread is visible on another.
     */
    volatile String lastErrorHtml;
    /**
     * True when the track resource arrays need expanding through the playlist manager; it drives
     * loading, saving on stop, restart handling and the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and a bound service exist; cleared by
     * refreshList or onServiceConnected, whichever acts on it first.
     */
    private boolean playFirstOnConnect;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause, so onDestroy
     * and onUserLeaveHint can tell a configuration change from a real exit and keep playback going
     * during the former.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action, kept only when needRefreshAction held while the menu was built; null means
     * progress requests are deferred through startProgressOnReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can expand
     * the refresh action later; saved across recreation.
     */
    private boolean startProgressOnReady;
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be open; reset by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Current playlist, replaced wholesale by the manager's broadcasts; it can be null until a
     * load or expansion finishes.
     */
    private Playlist playlist;
    private PlaylistLoader pendingLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarSwatch;
    /**
     * -1 means not yet resolved; onCreate reads the theme colour once.
     */
    int themeColor = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * step; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int cachedFlagsA = -536870913;
    private int cachedFlagsB = -536870913;
    /**
     * serviceBound is true between connection and onStop; serviceStarting blocks a second
     * bindService call while a bind is still in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Gates for the context-menu entries, checked both when the menu is built and again when an
     * entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareOnActionBar = false;
    /**
     * Toggled by the blink runnable to flash the current-time text.
     */
    private boolean titleBlinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation; onPause compares against it to tell a rotation from a
     * real pause.
     */
    private int startRotation = -1;
    /**
     * Track requested by the launching intent's AutoPlayTrack extra, or -1; consumed once by
     * refreshList or onServiceConnected.
     */
    private int autoPlayIndex = -1;
    /**
     * On connection the activity and service reconcile playlists. A matching non-empty service
     * playlist replaces the local one so its position is kept, an empty or missing one receives
     * the local playlist, and a different non-empty one is left alone. Only after that is a
     * pending auto-play index or first-track request honoured, with the index taking priority.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is read through the binder's serviceRef; a null result skips the whole
            // reconciliation below.
            Audio266204.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio266204.this.serviceBound = true;
            if (Audio266204.this.playlist != null && Audio266204.this.audioService != null) {
                Playlist servicePlaylist = Audio266204.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's own object rather than the local one keeps its
                    // current index and state, and the adapter is repointed so the rows reflect
                    // it.
                    if (Audio266204.this.playlist.matches(servicePlaylist)) {
                        Audio266204.this.playlist = servicePlaylist;
                        Audio266204.this.audioService.playerType = 1;
                        Audio266204.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio266204.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is given this screen's playlist without
                    // starting playback.
                    Audio266204.this.audioService.setPlaylist(Audio266204.this.playlist);
                    Audio266204.this.audioService.playerType = 1;
                    Audio266204.this.audioService.setAutoPlay(false);
                }

                // Both flags are cleared here so a later refreshList does not start the same track
                // again.
                if (Audio266204.this.autoPlayIndex >= 0) {
                    Audio266204.this.playTrack(Audio266204.this.autoPlayIndex);
                    Audio266204.this.autoPlayIndex = -1;
                    Audio266204.this.playFirstOnConnect = false;
                } else if (Audio266204.this.playFirstOnConnect) {
                    Audio266204.this.playTrack(0);
                    Audio266204.this.playFirstOnConnect = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio266204.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio266204.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio266204.this.cacheBound = true;
            Audio266204.this.cacheService.selectFile("audio_cache.dat");
            Audio266204.this.cacheService.mergeAndDelete("Audio266204_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio266204.this.cacheBound = false;
            // A disconnect also drops any pending loader.
            Audio266204.this.pendingLoader = null;
        }
    };
    /**
     * Each tick flips the current-time view between visible and invisible; how often it ticks is
     * up to BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio266204.this.currentTimeView != null) {
                if (Audio266204.this.titleBlinkVisible) {
                    Audio266204.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio266204.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio266204.this.titleBlinkVisible = !Audio266204.this.titleBlinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. A position of -1 is treated as no position
     * and shown as 0:00. The runnable stops rescheduling itself as soon as playback stops, so it
     * must be posted again to resume updates.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio266204.this.audioService == null) {
                return;
            }
            if (Audio266204.this.seekBar != null) {
                int position = Audio266204.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Audio266204.this.seekBar.setProgress(position);
                    Audio266204.this.setTrackTitleTimeText(TimeFormatter.format(position));
                } else {
                    Audio266204.this.seekBar.setProgress(position);
                    Audio266204.this.setTrackTitleTimeText("0:00");
                }

                if (Audio266204.this.audioService.isPlaying()) {
                    Audio266204.this.seekBar.postDelayed(Audio266204.this.progressUpdater, 1000L);
                }

            }
        }
    };

    /**
     * Builds the share text: the listening-to string around the title, followed by any of artist,
     * album and year in parentheses joined by commas, plus the URI for web links. For title T, no
     * artist, album A and year Y the text is T (A, Y); with only a title it is T. Without a title
     * the URI alone is used, and with neither the resource is formatted with an empty string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }

                boolean hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }

                boolean hasYear;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }

                String text = title;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    text = title + ")";
                }

                description = text;
                // Web links also carry their address so the recipient can open it.
                if (item.isWebLink()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    description = text + item.uri;
                }
            } else {
                title = item.uri;
                if (title == null || title.length() <= 0) {
                    return this.getString(R.string.listening_to, description);
                }

                description = item.uri;
            }
        }

        return this.getString(R.string.listening_to, description);
    }

    /**
     * Final permission gate before setAsSound. It stores the request so a later callback can
     * finish it, asks for storage write permission if missing (showing a rationale dialog first
     * when Android advises one), and otherwise sets the sound at once. Request code 3 maps to
     * sound type 4, so choosing alarm for track 5 ends in setAsSound(5, 4).
     */
    private void requestWriteAndSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other value means the permission is still
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog uses this one listener for both buttons, so the button
                        // id decides; only OK continues, passing the stored request code so
                        // onRequestPermissionsResult can map it back to a sound type.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio266204.this.pendingRequestCode = -1;
                                Audio266204.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio266204.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio266204.this.pendingRequestCode);
                                return;
                            default:
                                Audio266204.this.pendingRequestCode = -1;
                                Audio266204.this.pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio266204.this.pendingRequestCode = -1;
                        Audio266204.this.pendingTrackIndex = -1;
                    }
                };
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), clickListener, cancelListener);
                return;
            }

            // The outcome arrives in onRequestPermissionsResult under the same request code; the
            // pending fields stay set until then.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
        }

        // Cleared here only on the direct path; the asynchronous paths clear them in their own
        // callbacks.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing a maximum age. onCreate
     * passes one day normally and 0 while track info is showing or pending, and onRestart passes
     * one day. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.evretec.ringtones.Audio266204.PlaylistManager.action.LOAD", (Uri) null, this, Audio266204_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266204_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Shows dialog 2 for a live stream, filling its fields from stream metadata when there is any.
     * The work is posted to the handler, so it runs after the current callback returns, on the
     * thread that created the activity. It then closes dialog 3 and opens dialog 2. The pending
     * item and task are cleared first, so a recreation afterwards does not start the fetch again.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio266204.this.removeDialog(3);
                    String shoutcast;
                    // Both null and the shared empty instance mean no metadata, and only the
                    // item's title is shown.
                    if (metadata != null && metadata != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title R and song title S give R, two line breaks, then
                            // S.
                            Audio266204.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            Audio266204.this.trackInfoTitle = item.title;
                        }

                        // One line each for online state, current and unique listeners, peak,
                        // maximum and bitrate, separated by the platform line separator.
                        shoutcast = Audio266204.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator + Audio266204.this.getString(R.string.metadata_current_listeners, new Object[]{metadata.currentListeners, metadata.uniqueListeners}) + lineSeparator + Audio266204.this.getString(R.string.metadata_peak_listeners, new Object[]{metadata.peakListeners}) + lineSeparator + Audio266204.this.getString(R.string.metadata_max_listeners, new Object[]{metadata.maxListeners}) + lineSeparator + Audio266204.this.getString(R.string.metadata_bitrate, new Object[]{metadata.bitrate});
                    } else {
                        Audio266204.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    Audio266204.this.trackInfoShoutcast = shoutcast;
                    // Stream metadata has no artist, album or year, so those sections of dialog 2
                    // are hidden.
                    Audio266204.this.trackInfoArtist = "";
                    Audio266204.this.trackInfoAlbum = "";
                    Audio266204.this.trackInfoYear = "";
                    Audio266204.this.trackInfoDescription = item.description;
                    Audio266204.this.trackInfoScrollY = 0;
                    Audio266204.this.showingTrackInfo = true;
                    Audio266204.this.showDialog(2);
                    Audio266204.this.isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, stores it in the shared preferences
     * file that loadRepeatMode reads, and shows the message if one is given. A null or empty
     * message saves silently, which is how the options-menu paths call it. A single Toast is
     * reused, so rapid taps replace its text instead of stacking toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = this.getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a following getRepeatMode already sees the new
                // value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Shuffle counterpart of setRepeatMode: the same service, playlist, preference and toast
     * steps, under the SHUFFLE_MODE key.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.audioService != null) {
            this.audioService.setShuffleMode(shuffleMode);
        }

        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = this.getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("SHUFFLE_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by button id; back or an outside
     * touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * False without a bound cache service or a file name; otherwise it checks the file at the path
     * the cache service gives for the name.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True when uri is non-null and differs from lastErrorHtml; onPrepareDialog uses it to decide
     * whether to query a stream again.
     */
    private boolean isNewErrorHtml(String uri) {
        return uri != null && !uri.equals(this.lastErrorHtml);
    }

    /**
     * Used when writing system settings is not yet allowed. After OK it opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * the stored request. Cancel, back or any other button clears the pending request.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.evretec.ringtones"));
                        Audio266204.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio266204.this.pendingRequestCode = -1;
                        Audio266204.this.pendingTrackIndex = -1;
                        return;
                }

                Audio266204.this.pendingRequestCode = -1;
                Audio266204.this.pendingTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio266204.this.pendingRequestCode = -1;
                Audio266204.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * when both playlists are the same.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            // With no service playlist, the new one is handed over as is.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // PlaylistManagerReceiver assigns the field before calling, so on that path this
                // test and the next compare against the same object.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Carries the playing position over. The service's index is kept if the new
                    // playlist holds the same item there; otherwise the current item is searched
                    // by identity and then by URI, so an item moved from index 2 to index 4 is
                    // found at 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // A lookup that found nothing leaves -1, which fails this check and leaves the
                    // new playlist's index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied so the new playlist reports the same playing or
                // paused state as the service.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // Player type 1 is the value this class sets whenever it hands a playlist to the
            // service.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }

    /**
     * Updates the track title text and remembers it for state saving; the view is looked up lazily
     * because playTrack and onStop clear the cached reference.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Makes index current in the local playlist. When the adapter has an item there and the
     * service is bound, it hands the playlist to the service and starts the service's play action
     * with the index, and the same intent binds if no binding exists yet. recyclerView must
     * already exist, which onCreate ensures.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        // Without a bound service only the local index moves and nothing plays.
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
     * for ringtones only, a phone-capable device, and each failure ends with a toast. Then
     * SetRingtoneService receives the item, the playlist folder and the sound type (1 ringtone, 2
     * notification, 4 alarm) and reports back by broadcast.
     */
    private void setAsSound(int index, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        } else {
            AudioItem item;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only type 1 needs a phone; isCellular is false only when the telephony
                    // service reports no phone type.
                    if (!this.isCellular() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps sound types to names: 1 ringtone, 2 notification sound, 4 alarm sound. 3 and any other
     * value throw IllegalArgumentException, so callers must turn request code 3 into type 4 first.
     */
    private String getSoundTypeName(int soundType) {
        int nameRes;
        switch (soundType) {
            case 1:
                nameRes = R.string.ringtone;
                break;
            case 2:
                nameRes = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            case 4:
                nameRes = R.string.alarm_sound;
        }

        return this.getString(nameRes);
    }

    /**
     * Evaluates to soundboard_event.
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Starts a full rebuild of the playlist from the resource arrays in the playlist manager, with
     * saving afterwards. The manager's current playlist is first set to an empty one carrying this
     * screen's name, modes and id. The result comes back as PLAYLIST_EXPANDED or an ERROR
     * broadcast, either of which can stop the refresh progress started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266204.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Audio266204_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio266204/playlist_4";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        Audio266204_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266204_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266204_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266204_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266204_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266204_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Shows the current playlist: the adapter is created once and later only has its playlist
     * swapped, then the saved scroll position is restored. With a bound service it consumes a
     * pending auto-play index or first-track request; without one the flags stay for
     * onServiceConnected.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio266204));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            boolean samePlaylist;
            if (this.autoPlayIndex >= 0) {
                samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // Reads as stopped, or paused on another playlist; a paused track of this same
                // playlist is not restarted. Example: service paused on this playlist with
                // autoPlayIndex 3 gives no playback, but the index is still cleared.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayIndex);
                }

                this.autoPlayIndex = -1;
            } else {
                if (!this.playFirstOnConnect) {
                    return;
                }

                samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }

            this.playFirstOnConnect = false;
        }

    }

    /**
     * The stored preference wins. loadRepeatMode defaults to OFF, so the playlist, service and OFF
     * fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The stored preference wins. Because loadShuffleMode defaults to SEQUENTIAL, the playlist and
     * service fallbacks are used only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads REPEAT_MODE from the shared soundboard preferences, defaulting to OFF; valueOf throws
     * IllegalArgumentException if the stored text is not a mode name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = this.getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        return repeatMode;
    }

    /**
     * A missing key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = this.getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a mode name.
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }

        return shuffleMode;
    }

    /**
     * Sets the elapsed-time text, looking the view up once and reusing it.
     */
    private void setTrackTitleTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Scrolls to the index saved by saveListPosition in this activity's own preferences, or to 0
     * when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Saves the first fully visible row; -1, returned when no row is fully visible, is stored as
     * 0.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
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
     * True when the service is bound and its playlist matches this screen's; the transport buttons
     * and the player broadcasts act on the service only then.
     */
    private boolean isPlayingPlaylist() {
        boolean playing;
        if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist())) {
            playing = true;
        } else {
            playing = false;
        }

        return playing;
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * A missing telephony service counts as cellular; only an explicit PHONE_TYPE_NONE gives
     * false.
     */
    private boolean isCellular() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        boolean cellular;
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            cellular = false;
        } else {
            cellular = true;
        }

        return cellular;
    }

    private static boolean isExternalStorageMounted() {
        // The literal is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action as a progress indicator, or defers the request to
     * onCreateOptionsMenu when the menu is not built yet.
     */
    private void startRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressOnReady = false;
        } else {
            this.startProgressOnReady = true;
        }

    }

    /**
     * Collapses the refresh action and drops any deferred request.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressOnReady = false;
    }

    /**
     * Hands the current playlist to the manager and asks it to save it to the JSON file; the
     * receiver takes no action on the PLAYLIST_SAVED answer.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266204.PlaylistManager.action.SAVE", (Uri) null, this, Audio266204_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266204_playlist.json");
        Audio266204_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices are ignored.
        if (index < 0) {
            return;
        }

        this.playTrack(index);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(index)) {
                AudioItem item = this.playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (this.ringtoneMenuEnabled && this.isCellular()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }

                if (this.notificationMenuEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if (this.alarmMenuEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (this.shareMenuEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }

            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio266204_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. If access is now granted, the stored
     * request moves on to the storage step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestWriteAndSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport and mode buttons. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
     * and shuffle toggles between SEQUENTIAL and SHUFFLE. Next and previous go to the service when
     * it plays this playlist; otherwise they only move the local index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    return;
                case R.id.indicator_shuffle:
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
                        String message = this.getString(R.string.audio_shuffle_is_on);
                        this.setShuffleMode(shuffleOn, message);
                        return;
                    }

                    Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = this.getString(R.string.audio_shuffle_is_off);
                    this.setShuffleMode(shuffleOff, message);
                    return;
                case R.id.next:
                    // isPlayingPlaylist also guarantees audioService is non-null on this path.
                    if (this.isPlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass()));
                        return;
                    }

                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                case R.id.play:
                    // Play always hands this playlist to the service and starts at its current
                    // index, or at 0 without a playlist.
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 1;
                        Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                        int trackIndex;
                        if (this.playlist != null) {
                            trackIndex = this.playlist.getCurrentIndex();
                        } else {
                            trackIndex = 0;
                        }

                        intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                        this.startService(intent);
                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        return;
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
                    }
                    return;
                case R.id.prev:
                    if (this.isPlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), (Uri) null, this, this.audioService.getClass()));
                        return;
                    }

                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                    }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Item id -1 carries no track index and goes to the superclass.
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Group 6 fetches track details: the item is parked in pendingItem and dialog 3 starts the
        // fetch in onPrepareDialog.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }

            return true;
        }

        // Groups 1 to 4 come from onCreateItemContextMenu; 11 to 19 act on cache and playback.
        // Every handled group returns true, even when its checks let nothing happen.
        switch (groupId) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    // With write-settings access the storage step follows; without it,
                    // requestSettingsPermission sends the user to system settings first.
                    if (this.canWriteSettings()) {
                        this.requestWriteAndSet(1, itemId);
                        return true;
                    }

                    this.requestSettingsPermission(1, itemId);
                }

                return true;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestWriteAndSet(2, itemId);
                        return true;
                    }

                    this.requestSettingsPermission(2, itemId);
                }

                return true;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestWriteAndSet(3, itemId);
                        return true;
                    }

                    this.requestSettingsPermission(3, itemId);
                }

                return true;
            case 4:
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    int errorRes;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String description = this.describeItem(item);
                            String text = description;
                            // An empty description falls back to listening-to text with the app
                            // name.
                            if (description.length() == 0) {
                                text = this.getString(R.string.listening_to, ThemeHelper.getAppName(this, this.themeColor));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            errorRes = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        errorRes = R.string.error_no_playlist;
                        Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }

                return true;
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    // Download-and-play applies only to remote, non-live items.
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // The play and load PendingIntents each get their own request code, so the
                        // system keeps them as distinct intents.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        // The play intent names AudioService directly and carries track index,
                        // player type, playlist id, the manager's preference name and, when
                        // present, the title.
                        Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", (Uri) null, this, AudioService.class);
                        playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266204_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio266204_PlaylistManager.createLoadIntent(this, "Audio266204_playlist.json");
                        // Also carried is a PendingIntent that starts the manager's load intent
                        // for this playlist's file.
                        playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service gets a direct call; otherwise the cache
                            // service is started with a DOWNLOAD intent carrying the same URI and
                            // play PendingIntent.
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                return true;
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    // Download without autoplay, also limited to remote, non-live items.
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.cacheService.downloadFile(item.uri);
                        }
                    }
                }

                return true;
            case 13:
                // Cancelling needs a bound cache service; without one nothing happens.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }

                return true;
            case 14:
            // Groups 14 and 15 both play the track.
            case 15:
                this.playTrack(itemId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the service plays this playlist and itemId is its
                // current track.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 1;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
                }

                return true;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 1;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }

                return true;
            case 18:
                // Resets the player when the track is the current one, and zeroes the cached size
                // for the track's URI when the cache service is bound; the list redraws only if
                // one of these happened.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        this.audioService.reset();
                        if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        }

                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            case 19:
                // Deletes the cached copy, either directly through a bound cache service or by
                // starting the service with a DELETE intent.
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.cacheService.deleteCachedFile(item.uri);
                        }
                    }
                }

                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Sets up the list, restores dialog and progress state, and reads AutoPlayTrack on a fresh
     * launch. It then obtains the playlist: loaded through the manager when the arrays make it
     * expandable, built directly from the arrays otherwise, or left to an operation the manager
     * already has running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio266204_activity_title);
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = ThemeHelper.getThemeColor(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // A parcelled pending item means a detail fetch was interrupted, so it counts as track
            // info pending and the load below uses a zero maximum age.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // Deferred progress and refresh-menu flags survive recreation, so the menu rebuilt
            // afterwards looks the same.
            this.startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();
        // Only on a fresh launch, so recreation does not replay the auto-play request; the index
        // is -1 when the extra is absent.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstOnConnect = false;
        // When the manager is idle the playlist is obtained now; otherwise the manager's pending
        // broadcast will deliver it.
        if (!Audio266204_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio266204_track_types, R.array.Audio266204_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built in place from the four resource arrays with
                // the stored repeat and shuffle modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio266204/playlist_4";
                Playlist.PlaylistExpander builder = expander.addTracks(this, R.array.Audio266204_track_files,
                        R.array.Audio266204_track_titles, R.array.Audio266204_track_descriptions,
                        R.array.Audio266204_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }
        } else {
            // After recreation the saved flags already hold, so they are recomputed only on a
            // fresh launch.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio266204_track_types, R.array.Audio266204_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // An expansion already running shows progress; a running load does not.
            if (Audio266204_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            // Recorded for the rotation check in onPause.
            this.startRotation = display.getRotation();
        }

    }

    /**
     * Dialog 2 shows track details and dialog 3 is the indeterminate progress shown during a
     * fetch. showDialog builds each one here when no instance is held, and onPrepareDialog
     * refreshes it every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio266204.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio266204.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running task and removes the dialog, so the next
                        // showDialog(3) builds a fresh one.
                        if (Audio266204.this.infoTask != null) {
                            Audio266204.this.infoTask.cancel(true);
                            Audio266204.this.infoTask = null;
                            Audio266204.this.pendingItem = null;
                            Audio266204.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share is pinned to the action bar when shareOnActionBar is set and removed otherwise.
     * Refresh is kept only when needRefreshAction holds, and it picks up any deferred progress
     * request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (this.shareOnActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressOnReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback on a real exit; during a configuration change retainingInstance is true and
     * playback continues. Any running detail task is cancelled.
     */
    @Override
    public void onDestroy() {
        if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
        }

        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles refresh (saving the scroll position, then re-expanding), repeat and shuffle choices
     * without toasts, share and stop. Repeat and shuffle items count as handled only when a
     * playlist exists; unhandled items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, (String) null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, (String) null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, (String) null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            // Share prefers the service's now-playing text while it is active, skipping the
            // no-track placeholder and appending a web link's URI. Otherwise it describes the
            // playlist's current item, and with neither it falls back to the app name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, ThemeHelper.getAppName(this, this.themeColor))
                        : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (this.playlist != null) {
                    this.setShuffleMode(shuffleMode, (String) null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (this.playlist != null) {
                    this.setShuffleMode(shuffleMode, (String) null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Stops playback when the screen is paused while the display is still in its creation
     * rotation; a pause where the rotation has changed leaves it playing. Also saves the scroll
     * position and clears retainingInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.audioService != null && this.audioService.isPlaying()) {
            Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (this.startRotation == rotation) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
            }
        }

        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2 it fills each section from the trackInfo fields. For dialog 3 it starts the
     * detail fetch for pendingItem: StreamInfoTask for live streams, AssetInfoTask for bundled
     * assets and RemoteInfoTask otherwise. The successful paths end by closing dialog 3 and
     * opening dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    // An empty title falls back to the no-title text.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    } else {
                        title = this.getString(R.string.track_has_no_title);
                    }

                    titleText.setText(title);
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView valueText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(this.trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                valueText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(this.trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                valueText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(this.trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(this.trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                valueText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(this.trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the description's
                            // height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio266204.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                return;
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // A stream whose URI equals lastErrorHtml is not queried again and shows empty
                // metadata instead.
                if (item.type.isLiveStream()) {
                    if (this.isNewErrorHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.MetadataCallback() {
                            @Override
                            public final void onMetadata(TrackInfo2 metadata) {
                                Audio266204.this.showTrackInfo(item, metadata);
                            }

                            @Override
                            public final void onError(String html, int status) {
                                // Only statuses -3 and -1 record the error text; other errors
                                // leave it unchanged.
                                if (status == -3 || status == -1) {
                                    Audio266204.this.lastErrorHtml = html;
                                }

                            }
                        });
                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                            // Closes the progress dialog, copies artist, album and year (empty
                            // when no info came back), and opens dialog 2 with the item's own
                            // title and description.
                            Audio266204.this.removeDialog(3);
                            Audio266204.this.pendingItem = null;
                            Audio266204.this.trackInfoTitle = item.title;
                            if (trackInfo != null) {
                                Audio266204.this.trackInfoArtist = trackInfo.artist;
                                Audio266204.this.trackInfoAlbum = trackInfo.album;
                                Audio266204.this.trackInfoYear = trackInfo.year;
                            } else {
                                Audio266204.this.trackInfoArtist = "";
                                Audio266204.this.trackInfoAlbum = "";
                                Audio266204.this.trackInfoYear = "";
                            }

                            Audio266204.this.trackInfoShoutcast = "";
                            Audio266204.this.trackInfoDescription = item.description;
                            Audio266204.this.trackInfoScrollY = 0;
                            Audio266204.this.showingTrackInfo = true;
                            Audio266204.this.infoTask = null;
                            Audio266204.this.showDialog(2);
                        }
                    };
                    // Bundled assets are read through a file descriptor from the asset manager.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.infoTask = assetTask;

                        try {
                            String fileName = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Assets live under the playlist folder when one is set: folder F and
                            // file a give F/a, and no folder gives a.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio266204.this.removeDialog(3);
                                        Audio266204.this.pendingItem = null;
                                        Audio266204.this.infoTask = null;
                                        Audio266204.this.trackInfoTitle = item.title;
                                        Audio266204.this.trackInfoArtist = "";
                                        Audio266204.this.trackInfoAlbum = "";
                                        Audio266204.this.trackInfoYear = "";
                                        Audio266204.this.trackInfoShoutcast = "";
                                        Audio266204.this.trackInfoDescription = item.description;
                                        Audio266204.this.trackInfoScrollY = 0;
                                        Audio266204.this.showingTrackInfo = true;
                                        Audio266204.this.showDialog(2);
                                    }
                                });
                            }

                            return;
                        }
                    }

                    // Anything else is read from its URI by RemoteInfoTask.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                    this.infoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio266204.this.removeDialog(3);
                        Toast.makeText(Audio266204.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }

    /**
     * Checks the repeat submenu entry that matches the current mode, OFF by default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage-permission request from requestWriteAndSet: on grant, codes 1, 2 and 3
     * set sound types 1, 2 and 4 for the stored track. The pending request is cleared whatever the
     * result, so a denial ends it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // 0 is PackageManager.PERMISSION_GRANTED; an empty result array counts as denied.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * When the screen comes back after being stopped, an expandable playlist is refreshed from the
     * manager. It is re-expanded if its last status is EXPANDED, reloaded with a one-day maximum
     * age if SAVED, and otherwise left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio266204_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * The platform calls this when the activity is rebuilt for a configuration change, so the flag
     * tells onDestroy not to stop playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, detail, progress and status state under the keys onCreate reads; the scroll
     * offset is read from the live view only while dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the soundboard service once per start, with serviceStarting blocking a second bind
     * before the connection arrives. Registers the receivers for player, ringtone and
     * playlist-manager broadcasts with the local broadcast manager, each only if it is not already
     * registered.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", (Uri) null, this, SoundboardService.class);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266204.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266204.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.ringtones.Audio266204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.ringtones.Audio266204.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then undoes
     * onStart: it unbinds, unregisters the receivers and drops view references so they are looked
     * up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio266204_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding only when bound avoids the IllegalArgumentException that unbindService throws
        // for an unknown connection; serviceStarting is reset so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // -1 means no swatch and keeps the previous value.
        if (swatch != -1) {
            this.toolbarSwatch = swatch;
        }

    }

    /**
     * Leaving through the home key or a similar user action stops playback unless a configuration
     * change is in progress.
     */
    @Override
    protected void onUserLeaveHint() {
        if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
        }

    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evretec.ringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist-manager results. LOADED and EXPANDED both install the manager's current
     * playlist with the stored repeat and shuffle modes, attach it to the service and redraw the
     * list; LOADED also saves it and EXPANDED also ends the refresh progress. NOT_LOADED falls
     * back to expanding, and an ERROR with status ERROR_EXPANDING ends the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean reattach = false;
            if ("com.evretec.ringtones.Audio266204.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced, so the service is compared against the old
                // playlist: a service with no playlist, or with this screen's playlist, is
                // re-pointed at the new one.
                if (Audio266204.this.audioService != null
                        && (Audio266204.this.audioService.getPlaylist() == null || Audio266204.this.audioService.getPlaylist().matches(Audio266204.this.playlist))) {
                    reattach = true;
                }

                Playlist.RepeatMode repeatMode = Audio266204.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio266204.this.getShuffleMode();
                // A null result leaves the screen's playlist unchanged.
                Playlist loaded = Audio266204_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio266204.this.playlist = loaded;
                    Audio266204.this.playlist.repeatMode = repeatMode;
                    Audio266204.this.playlist.shuffleMode = shuffleMode;
                    Audio266204.this.attachPlaylistToService(Audio266204.this.playlist);
                    Audio266204.this.refreshList();
                    // The loaded playlist, now carrying the stored modes, is written back to the
                    // JSON file.
                    Audio266204.this.savePlaylist();
                    if (reattach) {
                        Audio266204.this.audioService.setPlaylist(Audio266204.this.playlist);
                        Audio266204.this.audioService.playerType = 1;
                    }
                }
                return;
            }

            if ("com.evretec.ringtones.Audio266204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio266204.this.expandPlaylist();
                return;
            }

            if ("com.evretec.ringtones.Audio266204.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio266204.this.audioService != null
                        && (Audio266204.this.audioService.getPlaylist() == null || Audio266204.this.audioService.getPlaylist().matches(Audio266204.this.playlist))) {
                    reattach = true;
                }

                Playlist.RepeatMode repeatMode = Audio266204.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio266204.this.getShuffleMode();
                Playlist expanded = Audio266204_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio266204.this.playlist = expanded;
                    Audio266204.this.playlist.repeatMode = repeatMode;
                    Audio266204.this.playlist.shuffleMode = shuffleMode;
                    Audio266204.this.attachPlaylistToService(Audio266204.this.playlist);
                    Audio266204.this.refreshList();
                    if (reattach) {
                        Audio266204.this.audioService.setPlaylist(Audio266204.this.playlist);
                        Audio266204.this.audioService.playerType = 1;
                    }
                }

                // Progress stops even when no playlist came back.
                Audio266204.this.stopRefreshProgress();
                return;
            }

            if (!"com.evretec.ringtones.Audio266204.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evretec.ringtones.Audio266204.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException if the status text is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio266204.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the screen from player broadcasts. STATE_CHANGED redraws the rows, POSITION_CHANGED
     * moves the seek bar and time text, and ERROR puts its message in the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingPlaylist is false while the service is unbound or plays another playlist,
            // so broadcasts arriving then are ignored.
            if (!Audio266204.this.isPlayingPlaylist()) {
                return;
            }

            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Audio266204.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio266204.this.seekBar != null) {
                    int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    Audio266204.this.seekBar.setProgress(position);
                    Audio266204.this.setTrackTitleTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }

            if (!"com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio266204.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache records with the playlist off the UI thread and returns whether any record
     * changed, so onPostExecute redraws the list only then; activity must be set before execute.
     * Each item's pin is matched to whether its file exists and caching is on. With a player
     * service present, queued items can start downloading and play states follow the current item.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio266204 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.cacheService != null) {
                boolean cacheAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    // A pin whose file is gone, or whose cache is disabled, is
                                    // removed.
                                    if (!(cacheAvailable && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when auto-download is on and
                                // the item is remote and not live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only pin state is reconciled.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws only if the task was not cancelled, something changed and the list still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
