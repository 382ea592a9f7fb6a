/*
 * Shows a fixed set of audio tracks as a soundboard list. Tapping a row plays that track through a
 * bound playback service. Long-pressing a row can hand the track to a separate service that sets
 * it as ringtone, notification or alarm sound, after the write-settings and storage permission
 * checks. The playlist is either built straight from string-array resources in onCreate or, when
 * those resources are expandable, loaded or expanded by a playlist-manager service;
 * PlaylistManagerReceiver takes the result from that service's local broadcasts, stores it in the
 * playlist field, shows it through refreshList and passes it to the player with
 * applyLoadedPlaylist. onStart binds the player and registers the receivers, and onStop saves,
 * unbinds and unregisters them in turn. The track-info dialog flow (dialog ids 2 and 3) keeps its
 * state in fields that are saved and restored with the instance state, so a recreated activity
 * shows the same dialog contents.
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

import java.io.File;
import java.io.IOException;

/**
 * Main soundboard activity.
 */
public class Audio266298 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sDefaultEnabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screen can be reached with the "material" key.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * Last status or error text put into the title view; it is saved under "StatusText" and
     * applied again in onCreate after recreation.
     */
    private String statusText;
    /**
     * Set when the playback service connects and cleared in onDestroy; most playback actions do
     * nothing while it is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection; when it is null, download and delete actions start the cache service
     * with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so a sync never outlives the started state.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog for dialog 2; onPrepareDialog and onSaveInstanceState look
     * up the dialog's child views through it.
     */
    private View trackInfoView;
    /**
     * True when the track resources must be expanded by the playlist manager; this gates loading
     * in onCreate, reloading in onRestart and saving in onStop. It is saved with the instance
     * state.
     */
    private boolean playlistExpandable;
    /**
     * When set and no explicit autoplay index is waiting, track 0 starts as soon as both the
     * service and the list are ready; it is cleared once acted on.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; while it is true,
     * onDestroy and onUserLeaveHint do not send a stop to the player.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is only set when the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    /**
     * Dropped whenever the cache service disconnects.
     */
    private PlaylistLoader playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarColor;
    /**
     * -1 until onCreate reads the theme color; it is used to look up the app name for share text.
     */
    int themeId = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) of the permission flow that is in
     * progress, or -1 when none is; it is cleared together with pendingTrackIndex whenever a flow
     * ends or is cancelled.
     */
    private int pendingRequestCode = -1;
    /**
     * List position that the pending permission flow will apply to, or -1.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is reused so a new repeat or shuffle message replaces the text of the previous one
     * instead of queueing another.
     */
    private Toast toast = null;
    private int defaultFlags = -536870913;
    private int savedFlags = -536870913;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrack binds
     * again while it is false.
     */
    private boolean serviceBound = false;
    /**
     * Prevents onStart from binding twice while a bind is still pending; onStop resets it together
     * with serviceBound.
     */
    private boolean serviceBindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean showShareAction = false;
    /**
     * Flipped on each blink tick, so successive ticks alternate the time view between visible and
     * invisible.
     */
    private boolean indicatorVisible = false;
    /**
     * Created together with the activity, so the Runnables posted to it from task callbacks run on
     * the activity's thread, where dialog methods may be called.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; onPause compares the current rotation with it.
     */
    private int initialRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
     * used once and then reset so that reconnects and refreshes do not play it again.
     */
    private int autoPlayTrackIndex = -1;

    // DIALOG VARIABLES

    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoYear;
    /**
     * Multi-line stream statistics text built for live streams; it is empty for all other items,
     * which hides its section in the dialog.
     */
    String trackInfoShoutcast;
    /**
     * Vertical scroll offset of the dialog's description, saved on recreation and restored by a
     * posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched while dialog 3 is up; it is saved as a parcelable so a
     * recreated activity can resume the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set from the stream-info error callback and compared by isNewErrorHtml; volatile so that a
     * write made on another thread is seen by the UI thread.
     */
    volatile String lastErrorHtml;

    // END DIALOG VARIABLES

    private ServiceConnection playerConnection = new ServiceConnection() {

        // On bind, takes the service from the binder's reference. If the activity already has a
        // playlist, it gives the service that list when the service has none or an empty one. When
        // the service already holds the same playlist, the activity instead adopts the service's
        // instance, so the list and the player share one object. A different playlist on the
        // service is left alone.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Without a local playlist there is nothing to hand over yet; the playlist broadcasts
            // pass it to the service later through applyLoadedPlaylist.
            if (playlist == null || audioService == null) {
                return;
            }
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
            } else {
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    // After this assignment the list and the service use the same Playlist object,
                    // so the service's current-index changes show in the rows.
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
            }
            // An explicit index from the launching intent takes precedence over pendingAutoPlay.
            // Both are consumed here so a later reconnect does not replay them; for example,
            // AutoPlayTrack=4 plays track 4 and then resets the index to -1.
            if (autoPlayTrackIndex >= 0) {
                playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                playTrack(0);
                pendingAutoPlay = false;
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Keeps the service reference and then makes two calls to the cache service in this order:
        // it selects the shared cache file, then passes the activity-specific file name to
        // mergeAndDelete.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio266298_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Any outstanding playlistLoader is dropped together with the connection.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    private BlinkTimer blinkTimeTask = new BlinkTimer(new Runnable() {
        // Each run switches the current-time view between visible and invisible. It does nothing
        // until that view has been looked up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (indicatorVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                indicatorVisible = !indicatorVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        // Copies the player position into the seek bar and the time text. A position of -1 means
        // there is no position, so the text shows "0:00". It reposts itself every 1000 ms only
        // while the service reports playing, so the updates stop by themselves when playback
        // stops.
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. Artist, album and year are joined by commas inside
     * parentheses, skipping empty ones; for title "Bell", artist "Band", album "Chimes" and no
     * year this gives "Bell (Band, Chimes)". Web links append the uri after a space, and an item
     * without a title uses its uri alone. The result is always wrapped in the listening_to format
     * string.
     */
    private String formatTrackTitle(AudioItem item) {
        String title = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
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
                } else if (hasAlbum) {
                    title += album;
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasYear) {
                    title += year;
                }
                title += ")";
            }
            // Only reached when the item has a title, so the uri follows the title text.
            if (item.isWebLink()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }
        } else if (item != null) {
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
                title = item.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Second permission step, after write-settings. The request is stored first so the dialog and
     * result callbacks can finish it. When external storage write access is missing, the method
     * either explains the request in a dialog or asks for it directly, using requestCode as the
     * permission request code; onRequestPermissionsResult maps 1, 2 and 3 back to a sound type.
     */
    private void applyWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (PackageManager.PERMISSION_GRANTED != permission) {
            boolean showExplanation = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showExplanation) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK goes on to the system prompt, using the stored code; Cancel and
                        // any other button drop the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio266298.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                // The request code travels through the permission request so that the result
                // callback knows which sound type to set.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }

        // Access is already granted, so the sound is applied at once. Codes other than 1 to 3 do
        // nothing, and the pending state is cleared either way.
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist-manager service to load the saved JSON playlist, passing the allowed age
     * in milliseconds. PlaylistManagerReceiver handles the loaded and not-loaded broadcasts that
     * report the outcome.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.evretec.ringtones.Audio266298.PlaylistManager.action.LOAD", null, this, Audio266298_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266298_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Used for live streams once stream metadata is known, or with TrackInfo2.empty() when a
     * lookup is skipped. The task state is cleared at once, and the dialog work is posted to the
     * handler so that removeDialog and showDialog run on the activity's thread.
     */
    private void showTrackInfo(AudioItem trackItem, TrackInfo2 info) {
        final AudioItem item = trackItem;
        final TrackInfo2 metadata = info;
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops the progress dialog instance so the next showDialog(3) builds and
                    // prepares it fresh.
                    removeDialog(3);

                    String newLine = System.getProperty("line.separator");
                    // The != comparison is by reference, so only the exact instance returned by
                    // empty() is treated as having no data.
                    if (metadata != null && metadata != TrackInfo2.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            // With a song title the dialog title becomes the item title, a blank
                            // line, then the song; for example, "Radio" and "Song" give "Radio",
                            // an empty line, and "Song".
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status selects the online text, and zero selects offline.
                        String statusString = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListenersString = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakListenersString = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListenersString = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrateString = getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast =
                                statusString + newLine +
                                        currentListenersString + newLine +
                                        peakListenersString + newLine +
                                        maxListenersString + newLine +
                                        bitrateString;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream items have no tag data, so these are blanked and onPrepareDialog
                    // hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the local playlist, then stores the enum name under
     * REPEAT_MODE so that loadRepeatMode can turn it back with valueOf. commit writes
     * synchronously. A null or empty message, as menu choices pass, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save the most recent setting.
        SharedPreferences preferences =
                getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences != null ? preferences.edit() : null;
        if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null ) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Same steps as setRepeatMode for shuffle: the service, then the playlist, then SHUFFLE_MODE
     * in the shared preferences file, then an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (audioService != null) {
            audioService.setShuffleMode(mode);
        }

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        SharedPreferences preferences =
                getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences != null ? preferences.edit() : null;
        if (editor != null) {
            editor.putString("SHUFFLE_MODE", mode.name());
            editor.commit();
        }

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button argument;
     * dismissing the dialog with back or outside the dialog reaches only cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * True when the string is non-null and differs from the last recorded error value; null always
     * gives false.
     */
    private boolean isNewErrorHtml(String html) {
        return (html != null && !html.equals(lastErrorHtml));
    }

    /**
     * False when the cache service is not bound or the name is empty; otherwise it checks whether
     * a file exists at the path the cache service builds for the name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * First permission step on systems that need the modify-system-settings grant. It stores the
     * request, then on OK opens the system screen for this package with request code 50;
     * onActivityResult checks the grant again and continues with the stored values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.evretec.ringtones"));
                        startActivityForResult(intent, 50);
                        // Handle rest of results in onActivityResult.
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without disturbing playback. If
     * the service already holds a playlist that neither matches the activity's one nor is the same
     * playlist, the method returns and the service keeps its list.
     */
    private void applyLoadedPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // In the receivers the playlist field already refers to newPlaylist when this
                // runs; the index is remapped only when the service's list does not match it.
                if (!oldPlaylist.matches((Object) playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keep the service's current track selected in the new playlist.
                    int listIndex = oldPlaylist.getCurrentIndex();
                    // The old index is applied to the new playlist unchanged, and only while the
                    // new playlist's item there is the service's current item. Otherwise the
                    // current item is searched for in the new playlist, first as an item and then
                    // by its uri.
                    if (listIndex == -1 ||
                            !AudioItem.areSame(newPlaylist.getItem(listIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Worked case: the old index is 3, the new playlist holds another item
                            // at 3, and the service's current item is at 5 in the new list, so the
                            // index becomes 5. If neither the item nor its uri is found, the index
                            // stays -1.
                            listIndex = newPlaylist.indexOf(currentItem);
                            if (listIndex == -1) {
                                listIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            listIndex = -1;
                        }
                    }
                    // setCurrentIndex is only called when isValidIndex accepts the index, so a
                    // failed lookup leaves the new playlist's own current index as it was.
                    if (newPlaylist.isValidIndex(listIndex)) {
                        newPlaylist.setCurrentIndex(listIndex);
                    }
                }
                // Carries the playback state over so that replacing the list does not restart
                // the track. This runs whenever the service already had a playlist, whether or not
                // it matched.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Stores the text for saving and looks up the title view lazily. playTrack and onStop clear
     * the cached view so that the next call finds it again in the current layout.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    /**
     * Looks up the time view lazily and skips the update when the layout has none.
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
     * Marks the index as current, then needs both an item from the adapter and a bound service. It
     * gives the playlist to the service and sends the play action with TRACK_INDEX through
     * startService, so playback continues after unbinding. When the service is not bound yet, it
     * binds with the same intent. recyclerView must already be set, as it is in onCreate.
     */
    private void playTrack(int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(listIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", listIndex);
            startService(intent);

            // Clears the cached title view so the next status text looks it up again.
            titleView = null;

            // Binding here covers a tap made after onStop has unbound the player, or before
            // onStart's bind connects.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks the conditions in this order: external storage mounted, a playlist present, an item
     * at a valid index, not a live stream, and a phone radio for ringtones. Each failure shows a
     * long toast. When every check passes, SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String toastText = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType));
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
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
            String toastText = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than notification, ringtone or alarm;
     * every caller in this class passes only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Negative positions are ignored; any other row starts playing at once.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        // This is called when a list item is clicked or tapped.
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Lower-cases the type name and appends a suffix, giving "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * The group id carries the action (1 ringtone, 2 notification sound, 3 alarm sound, 4 share)
     * and the item id carries the list position; onContextItemSelected reads both back. The
     * ringtone entry is only offered on devices with a phone radio.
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
            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds an empty playlist holding the id, source, current modes and class name, and stores it
     * through setCurrentPlaylist. It then sends EXPAND with the resource ids for track files,
     * titles, descriptions and types and asks for the result to be saved. The refresh animation
     * runs until PLAYLIST_EXPANDED, or an ERROR_EXPANDING status, reaches the receiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evretec.ringtones.Audio266298.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio266298_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio266298/playlist_98";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio266298_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio266298_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio266298_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio266298_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio266298_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266298_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist; it
     * then restores the saved scroll position. Autoplay runs only when the service is stopped, or
     * paused on a different playlist, so a track from this playlist that is playing or paused is
     * not restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // specify an adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266298));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Precedence makes this isStopped() || (isPaused() && !samePlaylist); for example,
                // when paused on this same playlist the whole condition is false and nothing
                // plays.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                // The explicit index is consumed even when playback was not started, so it never
                // fires later.
                autoPlayTrackIndex = -1;
            } else {
                // Returns early when nothing is pending, leaving the flag untouched.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * The saved preference comes first. Because loadRepeatMode already returns OFF for a missing
     * key, the fallback to the playlist, then the service, then OFF is used only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the saved preference, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A missing key yields OFF. valueOf throws IllegalArgumentException if the stored string is
     * not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences =
                getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            String repeatModeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        return repeatMode;
    }

    /**
     * A missing key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences =
                getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            String shuffleModeString = preferences.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException for a stored string that is not a
            // ShuffleMode name.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        return shuffleMode;
    }

    /**
     * Reads the activity's own private preferences, not the shared mode file; without a saved
     * value it scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row. NO_POSITION, as when no row is fully visible, is saved
     * as 0 so restoring always gets a valid start.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences != null ? preferences.edit() : null;
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.commit();
            }
        }
    }

    /**
     * True only when both sides exist and the service holds this activity's playlist; the
     * broadcast receiver and the prev/next buttons use it to decide whether to act on the service.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime grant for system settings, so this is true there; from API
     * 23 it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                android.provider.Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasPhoneRadio() {
        // The return value will be true if we do have a phone radio.
        boolean hasPhone = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * Only the fully mounted state counts; read-only and absent media give false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * If the menu has not been created yet, the flag stays true and onCreateOptionsMenu calls this
     * again once the item exists.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Clears the deferred flag as well, so a later menu rebuild does not start the animation
     * again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /*
     * Save any temporary changes to the current playlist.
     */
    private void savePlaylist() {
        // The playlist is stored through setCurrentPlaylist before the SAVE intent is sent, so the
        // manager service can read it when it handles the intent.
        Intent intent = new Intent("com.evretec.ringtones.Audio266298.PlaylistManager.action.SAVE", null, this, Audio266298_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266298_playlist.json");
        Audio266298_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266298_activity_title);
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
        // Class names of parent activities come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. On return the grant
        // is checked again; if it is now granted and a request is stored, the flow continues to
        // the storage step, otherwise the pending request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        applyWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Play sends the playlist's current index, or 0 without a playlist, with player type 1.
        // Prev and next ask the service to move when it is playing this playlist; otherwise only
        // the local index moves and the list is redrawn. The shuffle indicator toggles between two
        // modes, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
        // a toast each time.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before play so that the index in the
                    // intent refers to it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without the service on this playlist, only the highlighted row changes;
                    // nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, message);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, message);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Worked cycle: starting from OFF, three taps give ONE_TRACK, ALL_TRACKS, then OFF
                // again.
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // This is called when a context menu item is selected.
        int listIndex = item.getItemId();
        boolean handled = true;
        if (listIndex != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 first make sure the app may change system settings, then apply
                // through the storage-permission step; each group only acts while its menu flag is
                // enabled.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            // Already got app info permission.
                            applyWithPermission(1, listIndex);
                        } else {
                            requestWriteSettingsPermission(1, listIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            applyWithPermission(2, listIndex);
                        } else {
                            requestWriteSettingsPermission(2, listIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            // Already got app info permission.
                            applyWithPermission(3, listIndex);
                        } else {
                            requestWriteSettingsPermission(3, listIndex);
                        }
                    }
                    break;
                case 4:
                    // Shares the formatted title as plain text, falling back to the app name when
                    // the title is empty.
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(listIndex);
                            if (audioItem != null) {
                                String title = formatTrackTitle(audioItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the item and shows progress dialog 3; onPrepareDialog starts the actual
                // lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Builds a PendingIntent that starts AudioService to play this row, carrying the
                // playlist id, the manager action prefix, the title and a nested PendingIntent
                // that reloads the saved playlist. The cache download runs with autoplay and is
                // handed that intent, either directly or through a DOWNLOAD intent when the cache
                // service is not bound. Live streams and non-downloadable items are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), so the play and load intents are not taken for
                            // the same PendingIntent.
                            int requestCode = RequestCodes.next();
                            Playlist localPlaylist = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", listIndex);
                            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                            if (localPlaylist != null) {
                                intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", localPlaylist.id);
                            }
                            intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266298_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.evretec.ringtones.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio266298_PlaylistManager.createLoadIntent(this, "Audio266298_playlist.json");
                            intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Downloads without autoplay, through the bound cache service or a DOWNLOAD
                // intent; live streams and non-downloadable items are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the choice does nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Fall through
                case 15:
                    playTrack(listIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop (17) only act when the row is the current track of the playlist
                // the service is playing, so a row from another list cannot interrupt playback.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(listIndex)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(listIndex)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Resets the player when the row is the current track, and sets the cached size to
                // 0 whenever the cache service is bound. The list is redrawn only when one of
                // these happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean cancelCache = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(listIndex)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(listIndex), 0);
                            }
                            cancelCache = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(listIndex), 0);
                                cancelCache = true;
                            }
                        }
                        if (cancelCache) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy for the row's uri, directly or through a DELETE intent
                // when the cache service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The list view and its layout manager are set up before any playlist work, because
        // refreshList and restoreListPosition depend on them.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio266298_activity_title);

        recyclerView = findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeHelper.getThemeColor(this);
        }

        // Restores the dialog and refresh state so that a rotation during a track-info lookup or
        // an expansion resumes where it left off.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so recreation does not replay autoplay.
        if (null != intent && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is idle, an expandable playlist is loaded from the saved file and a
        // fixed one is built at once from the resource arrays. When it is already busy, only the
        // flags are restored and a running expansion shows the animation; the broadcast result
        // fills the list later.
        if (!Audio266298_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio266298_track_types,
                    R.array.Audio266298_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean skipLoading = showingTrackInfo || pendingTrackItem != null;
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms; 0 is passed instead while a
                // track-info dialog or lookup is being restored.
                long maxAgeMillis = skipLoading ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio266298/playlist_98";
                Playlist.PlaylistExpander builder = expander.addTracks(this,
                        R.array.Audio266298_track_files,
                        R.array.Audio266298_track_titles,
                        R.array.Audio266298_track_descriptions,
                        R.array.Audio266298_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio266298_track_types,
                        R.array.Audio266298_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio266298_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        // Remembers the starting rotation for the comparison in onPause.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track details, and both OK and cancel clear showingTrackInfo. Dialog 3 is
        // an indeterminate progress dialog; cancelling it cancels the task and removes the dialog,
        // so the next showDialog(3) builds a new one and runs onPrepareDialog again.
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
            case 2:
                LayoutInflater li = LayoutInflater.from(this);
                // The view is kept in a field so that onPrepareDialog can fill it on every
                // showing.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder2 = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder2.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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
                return dialog;

            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            // removeDialog discards the cached instance; without it a later
                            // showDialog(3) could reuse the cancelled one.
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned as an icon only when showShareAction is set and is removed
        // otherwise. The refresh item is kept, and its reference stored for the animation, only
        // when needRefreshAction is set; a deferred animation request starts here.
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
    }

    @Override
    public void onDestroy() {
        // Stops the player when the activity is really going away, but not when it is being
        // recreated for a configuration change.
        if (audioService != null &&
            !retainingInstance && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // The service reference is dropped after the stop intent has been built from it.
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean itemHandled = false;
        Playlist.RepeatMode mode;
        switch (item.getItemId()) {
            // Share text is chosen in this order: the service's now-playing text (unless it is the
            // no_track text) plus the uri for web links, then the formatted current playlist item,
            // then the app name. Refresh saves the scroll position before expanding. Mode choices
            // pass a null message, so no toast is shown; without a playlist they are not handled
            // here and go to the base class.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isWebLink()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.uri;
                    }
                } else if (playlist != null) {
                    // An index of -1 means no current track, so the message stays empty and the
                    // app-name fallback is used.
                    if (playlist.getCurrentIndex() != -1) {
                        message = formatTrackTitle(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                itemHandled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    itemHandled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    itemHandled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    itemHandled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;
            default:
                break;
        }
        return itemHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // While playing, playback is stopped only if the rotation matches the one at onCreate, so
        // a pause caused by rotating the device keeps the sound going. The scroll position is
        // saved, and retainingInstance is cleared for the next cycle.
        super.onPause();

        if (audioService != null &&
            audioService.isPlaying()) {
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (initialRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;
        ScrollView scrollView;

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out its
                                // text; scrolling earlier would have no content height to move
                                // within.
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
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                final AudioItem pending = pendingTrackItem;
                if (pending != null) {
                    // For a live stream whose uri equals the last recorded error value, the lookup
                    // is skipped and the dialog opens with no stream data.
                    if (pending.type.isLiveStream()) {
                        if (!isNewErrorHtml(pending.uri)) {
                            showTrackInfo(pending, TrackInfo2.empty());
                        } else {
                            pendingTrackItem = pending;
                            StreamInfoTask.MetadataCallback callback = new StreamInfoTask.MetadataCallback() {
                                @Override
                                public void onMetadata(TrackInfo2 info) {
                                    showTrackInfo(pending, info);
                                }

                                @Override
                                public void onError(String html, int reason) {
                                    // Only reasons -3 and -1 record the value; any other error
                                    // leaves it, so the next request tries again.
                                    if (reason == -3 || reason == -1) {
                                        lastErrorHtml = html;
                                    }
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            this.trackInfoTask = task;
                            task.execute(pending.uri);
                        }
                    } else {
                        pendingTrackItem = pending;
                        // Used by both the asset and the remote task: it closes the progress
                        // dialog and fills the tag fields, or blanks them when the result is null.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                removeDialog(3);
                                pendingTrackItem = null;

                                trackInfoTitle = pending.title;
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
                                trackInfoDescription = pending.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;

                                trackInfoTask = null;
                                showDialog(2);
                            }
                        };
                        if (pending.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            this.trackInfoTask = task;
                            AssetFileDescriptor asset = null;
                            try {
                                String path = pending.uri;
                                String pathPrefix = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder; for example,
                                // folder "sounds" and uri "bell.mp3" open "sounds/bell.mp3", and a
                                // null or empty folder leaves the uri as is.
                                if (pathPrefix != null && !"".equals(pathPrefix)) {
                                    path = pathPrefix + "/" + path;
                                }
                                asset = getAssets().openFd(path);
                                task.execute(asset);
                            } catch (IOException e)  {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post( new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            pendingTrackItem = null;
                                            trackInfoTask = null;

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
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            this.trackInfoTask = task;
                            task.execute(pending.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post( new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio266298.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry for the current repeat mode; OFF and any other value select
        // repeat_mode_off.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemID = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(itemID);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from applyWithPermission and map back to ringtone, notification and
        // alarm; empty results mean the request was cancelled, so nothing is set. The pending
        // state is cleared after every result, including ones passed to the base class.
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int type;
                    switch (requestCode) {
                        case 1:
                            type = RingtoneManager.TYPE_RINGTONE;
                            break;
                        case 2:
                            type = RingtoneManager.TYPE_NOTIFICATION;
                            break;
                        default:
                            type = RingtoneManager.TYPE_ALARM;
                            break;
                    }
                    // Uses the stored track index, because the permission result does not carry
                    // it.
                    setAsSound(pendingTrackIndex, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // For an expandable list, an EXPANDED status starts a new expansion and a SAVED status
        // reloads the file when it is older than one day.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio266298_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload expanded playlist if it's more than a day old.
                loadPlaylist(24 * 60 * 60 * 1000);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming destroy as a configuration change so that onDestroy does not stop
        // playback.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is read from the dialog only while it is showing; otherwise the key is
        // left out and onCreate falls back to 0.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        View scrollView;
        if (showingTrackInfo && trackInfoView != null) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds once to SoundboardService with player type 1. Each receiver is registered with the
        // local broadcast manager only if onStop has cleared it, so repeated starts do not
        // register twice.
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266298.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266298.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.ringtones.Audio266298.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.ringtones.Audio266298.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding. It then
        // cancels the cache sync, unbinds, unregisters the receivers and drops the cached views.
        // Resetting serviceBindRequested lets the next onStart bind again.
        super.onStop();

        if (playlistExpandable &&
                !Audio266298_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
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
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        // -1 means no color was found, so the previous toolbar color is kept.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Called when the user moves away, for example with the Home button; playback stops unless
        // the activity is being retained for recreation.
        if (audioService != null &&
            !retainingInstance && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the cache entries of every playlist item in line with the files on disk and, when a
     * player is bound, with the player's state. It returns whether anything changed so that
     * onPostExecute can redraw the list. isCancelled is checked on each loop pass, so the cancel
     * in onStop stops the walk early.
     */
    final class CacheSyncTask extends AsyncTask<Void, CharSequence, Boolean> {
        /**
         * Must be assigned before execute, because doInBackground reads the playlist and both
         * services through it straight away.
         */
        Audio266298 activity;

        @Override
        protected Boolean doInBackground(Void... nothing) {
            Playlist localPlaylist = activity.playlist;
            boolean changed = false;
            if (localPlaylist != null && activity.cacheService != null) {
                boolean cacheSettingsEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Do a synch of cache status with player status.
                    boolean playlistOnService = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // When the service is not on this playlist, AudioItem.empty() is used as the
                    // item that rows are compared with.
                    AudioItem currentItem =
                            playlistOnService ?
                                    activity.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int count = 0; count < trackCount && !isCancelled(); count++) {
                        AudioItem item = activity.playlist.getItem(count);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matchesCurrentItem = item.matches(currentItem);
                            // If the file isn't in the cache list, no action is needed.
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A pinned entry whose file is gone, or with caching turned off,
                                // is unpinned. A DOWNLOADED entry is pinned when its file exists
                                // and reset to NONE otherwise; either way it counts as a change.
                                if (cacheItem.pinned) {
                                    // Ensure it's still really cached, and update the status if not.
                                    boolean cached = cacheSettingsEnabled &&
                                            activity.cachedFileExists(cacheItem.fileName);
                                    if (!cached) {
                                        activity.cacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Ensure it's still really cached, and update the status if not.
                                    boolean cached = cacheSettingsEnabled &&
                                            activity.cachedFileExists(cacheItem.fileName);
                                    if (cached) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state was read before the updates above, so these rules see
                                // the entry's earlier state.
                                CacheItem.CacheState trackStatus = cacheItem.state;
                                // With auto-download on, a QUEUED entry starts downloading if it
                                // is downloadable and not live. A PLAYING or STREAMING entry that
                                // is not the player's current item on this playlist is reset to
                                // STOPPED.
                                if (autoDownloadEnabled &&
                                        trackStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((trackStatus == CacheItem.CacheState.PLAYING ||
                                                trackStatus == CacheItem.CacheState.STREAMING)
                                        && (!playlistOnService || !matchesCurrentItem)) {
                                    // Player status isn't really playing, so reset it.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state is taken from the live player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; other player states
                            // leave it unchanged.
                            if (playlistOnService && matchesCurrentItem) {
                                // Sync the cache status with the current player state.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    //  Just do a synch of cache status with cache file contents.
                    int trackCount = activity.playlist.size();
                    for (int count = 0; count < trackCount && !isCancelled(); count++) {
                        AudioItem item = activity.playlist.getItem(count);
                        if (item != null) {
                            String uri = item.uri;
                            // If the file isn't in the cache list, no action is needed.
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    // Ensure it's still really cached, and update the status if not.
                                    boolean cached = cacheSettingsEnabled &&
                                            activity.cachedFileExists(cacheItem.fileName);
                                    // Without a player, only the file checks run; continue skips
                                    // the change flag when an entry is already correct.
                                    if (cached) {
                                        continue;
                                    }
                                    activity.cacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // Ensure it's still really cached, and update the status if not.
                                    boolean cached = cacheSettingsEnabled &&
                                            activity.cachedFileExists(cacheItem.fileName);
                                    if (cached) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Redraws only when the task finished without being cancelled and something changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service is playing this activity's playlist. State
            // changes redraw the rows, position changes move the seek bar and time text, and
            // errors show their message as the status text.
            String action = intent.getAction();
            // Verify that the soundboard player is on the same playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evretec.ringtones.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loaded: the service is given the new list when it has none or the same one. The
            // stored modes are applied, then the list is merged with the service state, shown and
            // saved. Not loaded: an expansion starts. Expanded: the same handover happens without
            // saving, and the animation stops. Error: only ERROR_EXPANDING stops the animation.
            if ("com.evretec.ringtones.Audio266298.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean play = false;
                // Hand the new playlist to the service if it has none or the same one.
                if (audioService != null) {
                    // Worked out before the playlist field is replaced, so the comparison is with
                    // the list the activity showed before.
                    play = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist freshPlaylist = Audio266298_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    // Stored modes override whatever the loaded file held, so the user's last
                    // choice wins.
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.evretec.ringtones.Audio266298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist since there wasn't one or it was out of date.
                expandPlaylist();
            } else if ("com.evretec.ringtones.Audio266298.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean play = false;
                // Hand the new playlist to the service if it has none or the same one.
                if (audioService != null) {
                    play = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist freshPlaylist = Audio266298_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.evretec.ringtones.Audio266298.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evretec.ringtones.Audio266298.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status string is not a
                    // PlaylistStatus name.
                    PlaylistStatus eventStatus = PlaylistStatus.valueOf(status);
                    switch (eventStatus) {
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
