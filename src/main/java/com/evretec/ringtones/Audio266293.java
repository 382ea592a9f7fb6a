/*
 * Lists sound tracks, plays them through a bound audio service, and turns row, context menu and
 * toolbar choices into ringtone, share, cache and track info actions. The playlist is either built
 * in onCreate from resource arrays or requested from the playlist manager service, whose results
 * arrive as local broadcasts that install the playlist, sync it with the audio service and redraw
 * the list. onStart binds the player service and registers the receivers, and onStop saves,
 * unbinds and unregisters them. Setting a sound chains write settings permission, storage
 * permission and SetRingtoneService, with pendingGroupId and pendingItemId carrying the choice
 * between system callbacks.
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
 * Receives play control clicks and PlaylistAdapter row clicks and context menu requests. Handlers
 * share the playlist and audioService fields, and either may be null until the playlist arrives or
 * the service connects, so most handlers check both before acting.
 */
public class Audio266293
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by all instances and used only by isParentReachable to decide whether up navigation
     * has a parent screen to return to.
     */
    private final static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();



    private static boolean debugMode;

    static {
        debugMode = true;
    }


    /**
     * Builds the share text for one item by passing a composed track description into the
     * listening_to format string. With a null item, or one with neither title nor url, the format
     * receives an empty string.
     */
    private String buildListeningText(final AudioItem item) {
        String trackText = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final boolean haveArtist = (artist != null && artist.length() > 0);

                final String album = item.album;
                final boolean haveAlbum = (album != null && album.length() > 0);

                final String year = item.year;
                final boolean haveYear = (year != null && year.length() > 0);

                // Extra details are joined inside parentheses after the title. Example: title
                // "Bell", artist "Ann", no album, year "1999" gives "Bell (Ann, 1999)"; title
                // "Bell" with only album "Chimes" gives "Bell (Chimes)"; a title alone gives just
                // "Bell".
                if (haveArtist || haveAlbum || haveYear) {
                    trackText = title +  " (";
                    if (haveArtist) {
                        trackText += artist;
                        if (haveAlbum) {
                            trackText += ", " + album;
                        }
                        if (haveYear) {
                            trackText += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            trackText += album;
                            if (haveYear) {
                                trackText += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                trackText += year;
                            }
                        }
                    }
                    trackText += ")";
                } else {
                    trackText = title;
                }

                // Web links also carry their url, separated by a space, so "Bell (Ann)" becomes
                // "Bell (Ann) " followed by the url.
                if (item.isWebLink()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.url;
                }

            } else {
                // Without a title the url stands in for the whole description, and the artist,
                // album and year are ignored.
                final String url = item.url;
                if (url != null && url.length() > 0) {
                    trackText = item.url;
                }
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * Menu group and playlist row of a set-as-sound request that is waiting on a permission step;
     * -1 in both means nothing is pending. They are cleared on every refusal, cancel or completion
     * path.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;
    /**
     * Second step of the set-sound chain: makes sure storage write permission is held, then calls
     * setTrackAs. If permission is missing, it either explains first in a dialog or asks directly,
     * and the result resumes in onRequestPermissionsResult using the stored pending ids.
     */
    private void requestStorageThenSet(int groupId, final int id) {
        pendingGroupId = groupId;
        pendingItemId = id;
        // Permission is missing; the system decides whether a rationale should be shown before
        // asking.
        if (ContextCompat.checkSelfPermission(Audio266293.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio266293.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener doIt = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The menu group id doubles as the permission request code, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm requests apart by requestCode alone.
                                ActivityCompat.requestPermissions(Audio266293.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingGroupId);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining the rationale, or any button other than OK, drops the
                                // pending request so a later permission result cannot act on stale
                                // ids.
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), doIt, onCancel);
            } else {
                // No rationale is needed, so the request goes straight to the system with the
                // group id as the request code.
                ActivityCompat.requestPermissions(Audio266293.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        groupId);
            }
        } else {
            // Permission already held: the menu group is translated to the sound type that
            // setTrackAs and getRingtoneTypeName expect. Note the alarm group is 3 but its type is
            // 4; ringtone is 1 to 1 and notification 2 to 2.
            switch (groupId) {
                case MENU_GROUP_SET_RINGTONE:
                    setTrackAs(id, 1);
                    break;
                case MENU_GROUP_SET_NOTIFICATION:
                    setTrackAs(id, 2);
                    break;
                case MENU_GROUP_SET_ALARM:
                    setTrackAs(id, 4);
                    break;
                default:
            }

            // The request finished synchronously, so nothing remains pending.
            pendingGroupId = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
     * milliseconds. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent load = new Intent("com.evretec.ringtones.Audio266293.PlaylistManager.action.LOAD", null, this, Audio266293_PlaylistManager.class);
        load.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266293_playlist.json");
        load.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }


    /**
     * Contents of the track info dialog. They are filled by showTrackInfo or the non-stream
     * callback in onPrepareDialog, read by onPrepareDialog, and saved and restored across
     * recreation so the dialog can be rebuilt with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The running info fetch and the item it is for. pendingTrackItem is set before the progress
     * dialog opens and is what onPrepareDialog reads to start the fetch; both are cleared when a
     * result arrives or the fetch is cancelled.
     */
    TrackInfoTask trackInfoTask;
    AudioItem pendingTrackItem;

    /**
     * True while the track info dialog is open; cleared by its OK button or by cancelling it, and
     * saved so the dialog is reopened after recreation.
     */
    boolean showingTrackInfo;
    View trackInfoView;

    /**
     * Callback target for stream metadata. Clears the pending fetch state at once, then posts the
     * dialog update to the handler so the progress dialog is removed and the info dialog shown on
     * the thread that created the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTrackItem = null;
        trackInfoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(MAIN_DIALOG_PROGRESS);
                    String shoutcast = "";
                    // A null result, or the exact object returned by TrackInfo2.empty(), yields a
                    // title-only dialog with no stream statistics section.
                    if (info != null && info != TrackInfo2.empty()) {
                        final String newLine = System.getProperty("line.separator");

                        // The current song is appended after a blank line. Example: item "Radio X"
                        // playing "Tune" gives "Radio X", an empty line, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String spacer = newLine;
                        // Each statistic goes on its own line: status (online when status is
                        // nonzero, otherwise offline), current and unique listeners, peak, maximum
                        // and bitrate, each through its own format string.
                        shoutcast = getString(info.status != 0? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + spacer +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) +
                                spacer +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) +
                                spacer +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) +
                                spacer +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Stream results carry no artist, album or year, so those sections are emptied
                    // and onPrepareDialog hides them; the scroll position is reset for the fresh
                    // content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(MAIN_DIALOG_TRACK_INFO);
                    isNewErrorMessage(item.url);
                }
            });
        }
    }

    /**
     * Applies a repeat mode everywhere it is held: the running service, the current playlist and
     * the shared preferences read back by loadRepeatMode. A toast is shown only for a non-empty
     * message, so menu choices pass null and stay silent.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Same preference file as the shuffle mode and the load methods; commit writes
        // synchronously, so the value is on disk before the next getRepeatMode call.
        final SharedPreferences sharedPreferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                // One Toast instance is created lazily and reused, with its text replaced for each
                // message.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shuffle counterpart of setRepeatMode: updates service, playlist and stored preference, then
     * shows the optional toast through the same reused Toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        final SharedPreferences sharedPreferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }


    /**
     * Shows an OK/Cancel dialog whose two buttons share one click listener; callers tell the
     * buttons apart by the which argument. Dismissing without a button goes to onCancel instead.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener onClick,
                                      final DialogInterface.OnCancelListener onCancel) {
        final android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Url of the last stream whose metadata fetch reported one of the recorded error codes;
     * volatile so a write from another thread is seen by the UI thread. It is saved and restored
     * with the instance state.
     */
    volatile String lastErrorMessage;
    /**
     * True when the given url differs from the recorded one. Example: lastErrorMessage "u1",
     * argument "u2" gives true; "u1" gives false; null always gives false.
     */
    private boolean isNewErrorMessage(final String errorMessage) {
        return (errorMessage != null && !errorMessage.equals(lastErrorMessage));
    }

    /**
     * False when the cache service is not connected or the name is null or empty; otherwise checks
     * the file at the path the cache service builds for that name.
     */
    private boolean cachedFileExists(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Asks the user to allow modifying system settings and opens the system screen that grants it.
     * @param groupId the menu group ID selected
     * @param itemId the menu item ID selected
     */
    private void requestWriteSettingsThenSet(final int groupId, final int itemId) {
        // Saved before leaving for the system settings screen, because onActivityResult needs them
        // to continue to the storage step.
        pendingGroupId = groupId;
        pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen for this package's modify-settings permission;
                        // the outcome returns to onActivityResult under REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evretec.ringtones"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingGroupId = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        });
    }


    /**
     * Used to register and unregister the three receivers; broadcasts through it stay inside this
     * app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cache reconciliation task; cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Keeps the text in statusText so onSaveInstanceState can store it, then shows it in the title
     * view. The view reference is looked up again when null, since playTrack and onStop clear it.
     */
    private void setStatusText(final String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }


    /**
     * Starts playback of one row: moves the playlist cursor, hands the playlist to the service,
     * and sends a play intent carrying the index. Nothing is sent when the adapter has no item at
     * that index or the service is not yet connected.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is read through the adapter, not the playlist, so a row index that the list
        // does not show is not played.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // The service is given this playlist before the play intent so the index refers to the
            // right list; autostart is turned off so only the explicit intent starts playback.
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoStart(false);

            final Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
            startService(play);

            // Forces setStatusText to find the title view again after playback starts.
            trackTitleView = null;

            // If playTrack runs before the onStart binding connects, binding with the play intent
            // ensures playerConnection is called; serviceBinding marks the bind as in progress.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Third step of the set-sound chain. Checks in order: external storage mounted, playlist
     * present, index valid, item not a live stream, and for type 1 a phone radio present; each
     * failure shows its own toast. Otherwise SetRingtoneService receives the item, playlist folder
     * and sound type.
     */
    private void setTrackAs(final int position, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams cannot be used; the toast names the sound type, for example the
                    // ringtone string for type 1.
                    if (item.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone is refused on devices without a phone radio, while
                        // notification and alarm sounds are still allowed.
                        if (!hasPhoneService() && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            final Intent intent = new Intent(Audio266293.this, SetRingtoneService.class);
                            intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps sound type 1, 2 or 4 to its display string for toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of those three types.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        final int resId;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resId);
    }

    /**
     * Returns true if the device has a phone radio, or if the telephony service is unavailable.
     * @return false only if the device reports no phone type
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony service counts as having one, so only a device that explicitly
        // reports no phone type hides ringtone options.
        final boolean has = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return has;
    }






    /**
     * Lower-cases the activity type name, giving "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist holding only settings (name, source, modes, id) through the manager's
     * static setter before the service fills it from the resource arrays. The name and id must
     * match those built in onCreate, or the two playlists will not compare as the same.
     */
    private void startPlaylistExpand() {
        // Built on the application context, so the request does not refer to this activity
        // instance.
        final Intent expand = new Intent("com.evretec.ringtones.Audio266293.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266293_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio266293/playlist_93";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        // Publishing through the static setter is how the manager service receives this playlist
        // shell; the intent only carries resource ids and options.
        final Playlist playlist = expander.build();
        Audio266293_PlaylistManager.setCurrentPlaylist(playlist);

        // The four resource arrays supply files, titles, descriptions and types; they are the same
        // arrays onCreate uses when it builds the playlist itself.
        expand.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266293_track_files);
        expand.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266293_track_titles);
        expand.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266293_track_descriptions);
        expand.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266293_track_types);
        expand.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266293_playlist.json");
        // The manager saves the filled playlist to the same file that loadPlaylist reads.
        expand.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);

        // The refresh spinner runs until the EXPANDED or ERROR_EXPANDING broadcast calls
        // stopRefreshing.
        startRefreshing();
    }

    /**
     * Pushes the current playlist into the list, creating the adapter on first use and replacing
     * its playlist after that, then restores the saved scroll position and handles any requested
     * auto play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266293));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Auto play needs both a playlist and a connected service; otherwise the request stays
        // pending for playerConnection to pick up.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts if the service is stopped, or if it
                // is paused on a different playlist. A pause on this same playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track request is consumed even if playback was not started.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            } else {
                // With no auto play request, leave before the autoPlayFirst reset below.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Prefers the stored preference. loadRepeatMode defaults to OFF when the key is missing, so
     * the playlist, service and OFF fallbacks here apply only when no preferences object is
     * returned.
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
     * loadShuffleMode returns null only when no preferences object is available, because it
     * defaults to SEQUENTIAL. The playlist and service fallbacks apply only then.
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
     * Reads the stored enum name, defaulting to OFF. Enum valueOf throws IllegalArgumentException
     * if the stored text is not one of the RepeatMode names.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences sharedPreferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;
        if (sharedPreferences != null) {
            final Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString(PREF_REPEAT_MODE, defaultRepeatMode.name()));
        }

        return repeatMode;
    }

    /**
     * A missing key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences sharedPreferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        Playlist.ShuffleMode shuffleMode = null;
        if (sharedPreferences != null) {
            final Playlist.ShuffleMode defaultShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            // Enum valueOf throws IllegalArgumentException for text that is not a ShuffleMode
            // name.
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString(PREF_SHUFFLE_MODE, defaultShuffleMode.name()));
        }

        return shuffleMode;
    }

    /**
     * Scrolls the list to the first row index stored by saveListPosition in this activity's own
     * preferences, using 0 when nothing was stored.
     */
    private void restoreListPosition() {
        int firstItemIndex = 0;
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            firstItemIndex = sp.getInt(STATE_FIRST_ITEM_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItemIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row for restoreListPosition. When no row is fully visible the
     * layout manager returns NO_POSITION, which is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemIndex == RecyclerView.NO_POSITION) {
                firstItemIndex = 0;
            }

            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor edit = sp.edit();
                if (edit != null) {
                    edit.putInt(STATE_FIRST_ITEM_INDEX, firstItemIndex);
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and holds the same playlist as this screen; playback
     * broadcasts and the prev and next buttons depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 the permission needs no user grant, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }


    /**
     * Set when the spinner is wanted before the options menu exists; onCreateOptionsMenu starts
     * the spinner once the refresh item is found. Saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Expands the refresh item's action view as a busy indicator, or defers it until the menu is
     * created.
     */
    private void startRefreshing() {
        MenuItem item = refreshMenuItem;
        boolean deferStart = item == null;
        if (deferStart) {
            startProgressWhenReady = true;
        } else {
            startProgressWhenReady = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the indicator and cancels any deferred start, so a menu created later does not
     * start it again.
     */
    private void stopRefreshing() {
        MenuItem item = refreshMenuItem;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; onUserLeaveHint and
     * onDestroy skip stopping playback while it is true.
     */
    private boolean configChanging;
    /**
     * Request to play row 0 when the playlist and service are both ready; consumed by
     * refreshPlaylistView or playerConnection.
     */
    private boolean autoPlayFirst;
    /**
     * True when the playlist comes from the manager service rather than being built locally; it
     * enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    private String statusText;
    /**
     * Null until onCreateOptionsMenu finds the item, and null again when the refresh action is
     * removed.
     */
    private MenuItem refreshMenuItem;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Publishes the current playlist through the manager's static setter, then asks the service to
     * write it to the playlist file.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.evretec.ringtones.Audio266293.PlaylistManager.action.SAVE", null, this, Audio266293_PlaylistManager.class);
        save.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266293_playlist.json");
        Audio266293_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Carries the current track and playback state of the service's playlist over to a newly loaded one
     * and hands it to the service.
     */
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        // Nothing happens without a connected service and a new playlist. When the service has no
        // playlist, the new one is handed over without copying state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already plays the screen's current playlist, the new playlist
                // keeps its own cursor and only the playback state is copied below.
                if (!servicePlaylist.matches((Object) playlist)) {
                    // A service playing some other playlist is left alone; returning here also
                    // skips handing the new playlist to the service.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if the new playlist holds the same item
                    // there. Otherwise the current item is searched by identity and then by url.
                    // Example: service at index 3 on item "b", but the new list has "b" at 5 gives
                    // index 5; if not found, -1 leaves the cursor unchanged.
                    int index = servicePlaylist.getCurrentIndex();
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
                // Copying the playback state keeps a playing or paused indication correct on the
                // new playlist object.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service then works on the new object, so its cursor changes show up in this
            // screen's list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Row taps with a negative index, meaning no valid row, are ignored; others start playback of
     * that row.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds the set-as-sound and share entries with the action as the group id and the playlist row
     * as the item id, which onContextItemSelected decodes. Invalid indexes produce an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a phone radio, matching the check
            // in setTrackAs.
            if (showRingtoneMenu && hasPhoneService()) {
                menu.add(MENU_GROUP_SET_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(MENU_GROUP_SET_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(MENU_GROUP_SET_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Created with the activity, so posted runnables run on the thread that built the activity,
     * and dialog changes from task callbacks happen there.
     */
    private final Handler handler = new Handler();

    /**
     * serviceBound is true between onServiceConnected and unbinding or disconnect; serviceBinding
     * marks a bind that was started, so onStart and playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private Playlist playlist;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private PlaylistLoader pendingPlaylistLoad;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Lazily created and shared by setRepeatMode and setShuffleMode.
     */
    private Toast toast = null;


    /**
     * These flags control both which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = false;
    private boolean showShareAction = false;
    /**
     * Context menu group ids. Groups 1 to 3 also serve as permission request codes, so
     * onRequestPermissionsResult relies on these values staying distinct from
     * REQUEST_WRITE_SETTINGS and from other request codes.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_1 = 14;
    private static final int MENU_GROUP_PLAY_2 = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_CLEAR_DOWNLOAD = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOADED_FILE = 19;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int MAIN_DIALOG_TRACK_INFO = 2;
    private static final int MAIN_DIALOG_PROGRESS = 3;
    /**
     * Preference keys: the list position goes into the activity preferences, and the modes go into
     * the shared SoundBoardActivity file.
     */
    private static final String STATE_FIRST_ITEM_INDEX = "listIndex";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "SHUFFLE_MODE";
    /**
     * Request code for the system write settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Handles playlist manager results. A loaded or expanded playlist replaces the screen's
     * playlist, takes the stored modes and is synced with the service; a missing saved file
     * triggers an expand; an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.ringtones.Audio266293.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist, before it is replaced. A service with no
                // playlist counts as a match. The value can only become true when audioService is
                // non-null, which makes the later service calls safe to reach.
                boolean isSamePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        isSamePlaylist = audioService.getPlaylist().isSamePlaylist(playlist);
                    } else {
                        isSamePlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result through a static getter rather than the intent,
                // so the playlist is read from there.
                Playlist loadedPlaylist = Audio266293_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Stored preferences override whatever modes were in the saved file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();

                    // The loaded playlist is written back with the stored modes applied.
                    savePlaylist();

                    // When the service was playing the old copy of this playlist, or had none, it
                    // is switched to the newly loaded object.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.evretec.ringtones.Audio266293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: rebuild it from the resource arrays.
                startPlaylistExpand();
            } else if ("com.evretec.ringtones.Audio266293.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        isSamePlaylist = audioService.getPlaylist().isSamePlaylist(playlist);
                    } else {
                        isSamePlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio266293_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // The expand finished, so the busy indicator is collapsed. No save is requested
                // here because the expand intent already asked the manager to save.
                stopRefreshing();
            } else if ("com.evretec.ringtones.Audio266293.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evretec.ringtones.Audio266293.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum valueOf throws IllegalArgumentException if the status text is not a
                    // PlaylistStatus name; only ERROR_EXPANDING has a reaction.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                    }
                }
            }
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

    /**
     * Reacts to playback broadcasts from the audio service, but only while that service is playing
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another screen's playlist would otherwise redraw or move this
            // screen's controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                int playerType = intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);

                // A state change can alter any row's play or pause indication, so the whole list
                // is redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates only apply when a seek bar is present; the value is also shown
                // as formatted time in the current time view.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        String seconds = TimeFormatter.format(position);
                        currentTimeView.setText(seconds);
                    }
                }
            } else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.evretec.ringtones.broadcast.ERROR".equals(action)) {
                // Error text from the service replaces the track title through setStatusText, so
                // it is also saved with the instance state.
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

    /**
     * Final step of the storage permission request. The request code is the menu group from
     * requestStorageThenSet, and the stored row is set as the matching sound type. Pending ids are
     * cleared afterwards whether or not permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_SET_RINGTONE: {
                // An interrupted request gives empty result arrays, so the length is checked
                // before reading the first entry.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingItemId, 1);
                }
                break;
            }

            case MENU_GROUP_SET_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingItemId, 2);
                }
                break;
            }

            case MENU_GROUP_SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingItemId, 4);
                }
                break;
            }

            // Other codes go to the parent class, but the pending ids are still cleared below.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingGroupId = -1;
        pendingItemId = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {  // Handles the request from the system write permission dialog
        // The settings screen returns no useful result code, so permission is checked again. If
        // granted and a request is pending, the chain continues into the storage step; otherwise
        // the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingGroupId != -1 && pendingItemId != -1) {
                    requestStorageThenSet(pendingGroupId, pendingItemId);
                }
            } else {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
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

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen classes come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reloads the content ad into the same layout used in onCreate once the parent class signals a
     * delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Routes the player control buttons. Play, pause and stop go to the service as intents; prev
     * and next go to the service only while it plays this playlist and otherwise just move the
     * local cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before play so the index refers to it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent play = new Intent(audioService.getPlayAction(), null, Audio266293.this, audioService.getClass());
                    // Resumes from the playlist's current row, or row 0 without a playlist.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    play.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
                    play.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                    startService(play);
                    final String eventName = getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null, Audio266293.this, audioService.getClass());
                    startService(pause);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, Audio266293.this, audioService.getClass());
                    startService(stop);
                }
            } else if (id ==  R.id.prev) {
                // While another playlist is playing, or nothing is, prev only moves this
                // playlist's cursor and redraws the list, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent rewind = new Intent(audioService.getRewindAction(), null, Audio266293.this, audioService.getClass());
                    startService(rewind);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else  {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id ==  R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent skip = new Intent(audioService.getSkipAction(), null, Audio266293.this, audioService.getClass());
                    startService(skip);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else  {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {

                // Shuffle toggles between two states; a stored SHUFFLE becomes SEQUENTIAL and the
                // reverse, with a toast stating the new state.
                final boolean isSequential = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;

                if (isSequential) {
                    Playlist.ShuffleMode newShuffleValue = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(newShuffleValue, getString(R.string.audio_shuffle_is_on));
                } else {
                    Playlist.ShuffleMode newShuffleValue = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(newShuffleValue, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each
                // new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * True only when external storage reports the mounted state.
     */
    private static boolean isExternalStorageMounted() {
        return (!(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())));
    }

    /**
     * Decodes the chosen action from the group id and the playlist row from the item id, both set
     * when the menu was built. Handled groups return true; an item id of -1 or an unknown group
     * goes to the parent class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            boolean refreshNeeded = false;
            switch (groupId) {
                case MENU_GROUP_SET_RINGTONE:
                    if (showRingtoneMenu) {
                        // First step of the set-sound chain: if system settings can already be
                        // written, go straight to the storage check; otherwise ask for the write
                        // settings permission first.
                        if (canWriteSettings()) {
                            requestStorageThenSet(groupId, index);
                        } else {
                            requestWriteSettingsThenSet(groupId, index);
                        }
                    }
                    break;
                case MENU_GROUP_SET_NOTIFICATION:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(groupId, index);
                        } else {
                            requestWriteSettingsThenSet(groupId, index);
                        }
                    }
                    break;
                case MENU_GROUP_SET_ALARM:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(groupId, index);
                        } else {
                            requestWriteSettingsThenSet(groupId, index);
                        }
                    }
                    break;
                // Sends the same text that buildListeningText produces through a plain text share
                // intent. An empty text falls back to the listening_to string with the app name.
                case MENU_GROUP_SHARE:
                    if (showShareMenu) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String trackText = buildListeningText(selectedItem);
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
                                }
                                share = new Intent(android.content.Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else  {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                // Downloads the item and plays it when the download completes. A pending play
                // intent describes the track, playlist and manager, and the cache service fires it
                // after downloading. Streams and items that are not downloadable are ignored.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            if (item2.isDownloadable() && !item2.type.isStream()) {

                                // A fresh request code for each pending intent keeps it from
                                // matching and replacing an earlier one built from an equal
                                // intent.
                                final int requestCode = RequestCodes.next();

                                final Playlist playlist = this.playlist;
                                final String title = item2.title;

                                final Intent play = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
                                play.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
                                play.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                                if (playlist != null) {
                                    play.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", playlist.id);
                                }
                                final String managerPrefix = Audio266293_PlaylistManager.getPrefix();
                                play.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
                                if (title != null && ! title.isEmpty()) {
                                    play.putExtra("com.evretec.ringtones.extra.TITLE", title);
                                }

                                // A second pending intent, with its own request code, lets the
                                // player reload this playlist file if it does not already hold it.
                                final Intent load = Audio266293_PlaylistManager.makeLoadIntent(this, "Audio266293_playlist.json");
                                play.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), load, 0));

                                PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, play, 0);
                                if (pendingPlay != null) {
                                    // With the cache service bound, the download is started
                                    // directly; otherwise an intent to the cache service carries
                                    // the same url, autoplay flag and pending play.
                                    if (cacheService != null) {
                                        cacheService.download(item2.url, false, true, pendingPlay);
                                    } else {
                                        final Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.evretec.ringtones.extra.FROM_URI", item2.url);
                                        intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                        intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", pendingPlay);
                                        startService(intent);
                                    }
                                    final String eventName = getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Download only: same downloadable, non-stream check as above, and no play
                // request.
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(item2.url);
                            } else {
                                final Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evretec.ringtones.extra.FROM_URI", item2.url);
                                intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the selection is accepted
                // but does nothing.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        final AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            final String uriString = item2.url;
                            cacheService.cancelDownload(uriString);
                        }
                    }
                    break;
                // Both play groups start the row like a tap.
                case MENU_GROUP_PLAY_1:
                case MENU_GROUP_PLAY_2:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service plays this playlist and the row is
                // playable, so choosing them on another screen's playback does nothing.
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean shouldPause = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index);
                        if (shouldPause) {
                            audioService.playerType = 1;
                            audioService.setAutoStart(false);
                            Intent pause = new Intent(audioService.getPauseAction(), null, Audio266293.this, audioService.getClass());
                            startService(pause);
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean shouldStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index);
                        if (shouldStop) {
                            audioService.playerType = 1;
                            audioService.setAutoStart(false);
                            Intent stop = new Intent(audioService.getStopAction(), null, Audio266293.this, audioService.getClass());
                            startService(stop);
                        }
                    }
                    break;
                // Marks the row's cached data as cleared by setting its size to 0. If the service
                // is playing this playlist and the row is playable, the player is reset first. The
                // list is redrawn whenever a change was made.
                case MENU_GROUP_CLEAR_DOWNLOAD:
                    if (audioService != null && playlist != null) {
                        boolean shouldStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index);
                        if (shouldStop) {
                            audioService.playerType = 1;
                            audioService.setAutoStart(false);
                            audioService.reset();
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            refreshNeeded = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(index), 0);
                                refreshNeeded = true;
                            }
                        }
                        if (refreshNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                        }
                    }
                    break;
                // Deletes the cached file through the bound cache service, or through a delete
                // intent to the cache service when it is not bound.
                case MENU_GROUP_DELETE_DOWNLOADED_FILE:
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item2.url);
                            } else {
                                final Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evretec.ringtones.extra.FROM_URI", item2.url);
                                startService(intent);
                            }
                        }
                   }
                    break;
                // Stores the item and opens the progress dialog; onPrepareDialog reads
                // pendingTrackItem and starts the matching info fetch.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            pendingTrackItem = item2;
                            showDialog(MAIN_DIALOG_PROGRESS);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Analytics title, taken from the same string resource as the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266293_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * -1 means not yet resolved; onCreate reads the theme color once, and share fallbacks use it
     * to look up the app name.
     */
    private int themeColor = -1;

    /**
     * Sets up the list, restores dialog and status state from a saved bundle, then obtains the
     * playlist: from the manager service when the resource arrays describe an expandable playlist,
     * or built directly from them otherwise. If the manager is already busy, the request in flight
     * is left to finish.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio266293_activity_title);




        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        boolean restoringTrackInfo = false;
        // Restoring the track info dialog: either it was open, or a fetch was pending when the
        // state was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            // Key names must match those written in onSaveInstanceState; the keys are used exactly
            // as written there.
            lastErrorMessage = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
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
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // An auto play row request from the launching intent is honoured only on a fresh start, so
        // recreation does not restart the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // No load or expand is in progress, so this call decides how the playlist is obtained.
        if (!Audio266293_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio266293_track_types, R.array.Audio266293_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist older than a day is not accepted normally; while the track info
                // dialog is shown or being restored, the maximum age passed is 0 instead.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                // The name and id must match those in startPlaylistExpand so isSamePlaylist treats
                // both builds as the same playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio266293/playlist_93";
                expander = expander.addTracks(this, R.array.Audio266293_track_files, R.array.Audio266293_track_titles, R.array.Audio266293_track_descriptions, R.array.Audio266293_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // A load or expand started by an earlier instance is still running; after a fresh
            // start the flags are recomputed, and an expand in progress shows the spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio266293_track_types, R.array.Audio266293_track_files);
            }
            if (Audio266293_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }


        // Hardware volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The starting rotation is stored for onPause, which compares it to decide whether to stop
        // playback.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

    }

    /**
     * Builds the two managed dialogs. Their contents are filled later in onPrepareDialog, which
     * runs each time the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case MAIN_DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text views and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Indeterminate progress shown while track info is fetched. Cancelling it stops a
            // running fetch, drops the pending item and removes the dialog so it is built again
            // next time.
            case MAIN_DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(MAIN_DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }



    /**
     * Rotation recorded in onCreate; -1 until then or if no display is available.
     */
    private int displayRotation = -1;
    private int toolbarColor;
    private boolean titleVisible = false;
    private TextView trackTitleView;
    TextView currentTimeView;
    SeekBar seekBar;


    /**
     * Polls the service position into the seek bar and time label, and reschedules itself every
     * 1000 ms while playing. A position of -1 is passed to the seek bar and shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(position));
                        }
                    } else {
                        seekBar.setProgress(position);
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

    /**
     * Row to play automatically once playlist and service are ready; -1 means none.
     */
    private int autoPlayTrack = -1;


    private int flagsSeed = -536870913;
    private int flagsMask = -536870913;


    /**
     * Inflates the options menu, keeping the share action only when enabled and the refresh item
     * only when the playlist is expandable. Finding the refresh item here also starts a spinner
     * that startRefreshing had to defer.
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The menu entry only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String trackText = "";
                // Prefers the service's current title, skipping the no_track placeholder, and
                // appends the url for web links. Without a service track, the playlist's current
                // item is described instead; an empty result falls back to the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getCurrentTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to , trackTitle);
                    }
                    AudioItem file = audioService.getCurrentItem();
                    if (file != null && file.isWebLink()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += file.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = buildListeningText(playlist.getCurrentItem());
                }

                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
                }
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                startActivity(share);
                handled = true;
                break;
            // Repeat and shuffle choices apply only when a playlist exists; otherwise they are
            // left unhandled for the parent class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, Audio266293.this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            // Saves the scroll position first so the rebuilt list reopens at the same rows, then
            // rebuilds the playlist from the resource arrays.
            case R.id.refresh:
                saveListPosition();
                startPlaylistExpand();
                final String eventName = getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        // Unhandled items go to the parent class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // A color of -1 is ignored and the previous toolbar color kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * Stops playback when the screen is paused while playing, unless the display rotation differs
     * from the one recorded in onCreate, so a pause that comes with an orientation change leaves
     * playback running. Example: recorded rotation 0 and still 0 when the user switches away sends
     * the stop intent.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (audioService != null) {
            if (audioService.isPlaying()) {
                final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
                final Display display = wm.getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    if (displayRotation == rotation) {
                        Intent stop = new Intent(audioService.getStopAction(), null, Audio266293.this, audioService.getClass());
                        startService(stop);
                    }

                }
            }
        }

        // Clearing configChanging here means only a retain call after this pause can suppress the
        // stop in onDestroy.
        saveListPosition();
        configChanging = false;
    }

    /**
     * Refreshes a managed dialog each time it is shown. The info dialog shows the stored fields,
     * hiding every section whose text is empty; the progress dialog starts the fetch for
     * pendingTrackItem, choosing stream metadata, embedded asset tags or remote tags by item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == MAIN_DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // Missing titles show the track_has_no_title string instead of an empty
                        // heading.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            titleText.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleText.setText(trackInfoTitle);
                        }
                    }

                    // Each section has a heading, a separator line and a text view, shown together
                    // only when its text is non-empty. The same pattern repeats for artist, album,
                    // year, stream statistics and description.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoArtist);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    trackInfoText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoAlbum);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    trackInfoText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoYear);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    trackInfoText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoShoutcast);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    trackInfoText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoDescription);
                            trackInfoText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out, restoring the offset saved before recreation.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == MAIN_DIALOG_PROGRESS) {
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // Streams skip the metadata fetch when their url matches the last recorded failure
                // and show title-only info at once.
                if (trackItem.type.isStream()) {
                    if (isNewErrorMessage(trackItem.url)) {
                        pendingTrackItem = trackItem;
                        StreamInfoTask.MetadataCallback listener = new StreamInfoTask.MetadataCallback() {
                            @Override
                            public void onMetadata(final TrackInfo2 trackInfo) {
                                showTrackInfo(trackItem, trackInfo);
                            }

                            @Override
                            public void onError(final String currentTextUrl, final int errorCode) {
                                // When onError reports code -3 or -1, the stream's url is
                                // recorded, so the next info request for the same stream shows
                                // title-only info without fetching.
                                if (errorCode == -3 || errorCode == -1) {
                                    Audio266293.this.lastErrorMessage = currentTextUrl;
                                }
                            }
                        };
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(trackItem.url);
                    } else {
                        showTrackInfo(trackItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;

                    // Shared by the asset and remote fetches: fills the dialog fields from the
                    // tags, or empties them when no tags are returned, then swaps the progress
                    // dialog for the info dialog.
                    final TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            removeDialog(MAIN_DIALOG_PROGRESS);
                            pendingTrackItem = null;
                            trackInfoTitle = trackItem.title;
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
                            trackInfoDescription = trackItem.description;
                            trackInfoScrollY = 0;

                            trackInfoTask = null;
                            showingTrackInfo = true;
                            showDialog(MAIN_DIALOG_TRACK_INFO);
                        }
                    };

                    if (trackItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String filename = trackItem.url;
                            // Assets are looked up under the playlist folder when one is set.
                            // Example: folder "sounds" and url "bell.mp3" open "sounds/bell.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && ! "".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            // The asset could not be opened, so the dialog falls back to title and
                            // description only. The change is posted, so the progress dialog is
                            // removed after the current preparation returns.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(MAIN_DIALOG_PROGRESS);
                                        pendingTrackItem = null;
                                        trackInfoTask = null;
                                        trackInfoTitle = trackItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(MAIN_DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Tracks that are not assets are read from their url.
                        final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(trackItem.url);
                    }
                }



            } else {
                // The dialog was shown with no item to look up, for example after state was lost,
                // so it is closed and an error toast shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(MAIN_DIALOG_PROGRESS);
                            Toast.makeText(Audio266293.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Marks the repeat submenu item matching the stored mode each time the menu is shown, so the
     * radio choice follows changes made from the repeat button.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the radio button for the correct repeat mode.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    default:
                }
                MenuItem checkedItem = subMenu.findItem(checkId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-based playlists are refreshed on return. An EXPANDED status rebuilds the
        // playlist and a SAVED one reloads it with a one-day limit.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio266293_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED){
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
     * Called when the activity is recreated for a configuration change; setting the flag keeps
     * onUserLeaveHint and onDestroy from stopping playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, status and refresh state that onCreate reads back. The pending item is
     * stored only while a fetch is outstanding.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastErrorMessage);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is open; otherwise the last
        // stored trackInfoScrollY is kept.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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

    /**
     * Binds the soundboard player service and registers the audio, ringtone and playlist
     * receivers. Each receiver is created and registered only if not already present, so repeated
     * starts do not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        // A bind already done, or under way from playTrack, is not repeated.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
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
            audioServiceReceiver = new Audio266293.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio266293.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266293.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266293.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.ringtones.Audio266293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.ringtones.Audio266293.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Stores the bound service and reconciles playlists. A service with no or an empty playlist
     * receives this one; one holding the same playlist has its object adopted so both share cursor
     * and state. Pending auto play requests run once both are ready.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // The service instance is obtained through the binder's reference.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoStart(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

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

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service and switches it to the shared cache file, then merges in this
     * activity's own cache file so its entries are kept.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio266293_cache.dat");

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Disconnect clears the bound flag and any pending playlist load.
            pendingPlaylistLoad = null;
        }
    };

    /**
     * Each tick flips the current time label between visible and invisible; the view must be
     * present.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible? View.VISIBLE: View.INVISIBLE);
                titleVisible = ! titleVisible;
            }
        }
    });

    /**
     * Stops playback when the user navigates away, unless the activity is only being recreated for
     * a configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
            if (!configChanging && audioService.isPlaying()) {
                Intent stop = new Intent(audioService.getStopAction(), null, Audio266293.this, audioService.getClass());
                startService(stop);
            }
        }
    }

    /**
     * Saves a manager-based playlist unless the manager is already saving or expanding, cancels
     * the cache task, unbinds the player, unregisters the three receivers registered in onStart
     * and drops view references, reversing onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && ! Audio266293_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }



        // serviceBinding is reset too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshing();
    }

    @Override
    public void onDestroy() {




        // Same rule as onUserLeaveHint: playback stops on destruction unless a configuration
        // change is under way.
        if (audioService != null) {
            if (!configChanging && audioService.isPlaying()) {
                Intent stop = new Intent(audioService.getStopAction(), null, Audio266293.this, audioService.getClass());
                startService(stop);
            }
        }


        // A running info fetch is cancelled so its callback does not act after the activity is
        // gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        
        super.onDestroy();
    }

    /**
     * Brings the cache state of the playlist's items in line with the cached files and the player's current state.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
        /**
         * Activity whose playlist, cacheService and audioService the task reads; it must be set
         * before execute, since doInBackground dereferences it at once.
         */
        Audio266293 activity;

        @Override
        protected Boolean doInBackground(Object... objects) {
            final Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // Cache settings are read once per run and apply to every row in it.
                final boolean keepCached = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Rows are compared against the service's current item only when the service
                    // plays this playlist; otherwise an empty item is used, so no row counts as
                    // current.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;

                            boolean isCurrent = item.isSameItem(currentItem);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A pinned entry is unpinned when caching is disabled or its file
                                // is missing, so turning caching off unpins entries on the next
                                // pass.
                                if (cacheItem.pinned) {
                                    boolean fileMissing = !(keepCached && activity.cachedFileExists(cacheItem.fileName));
                                    if (fileMissing) {
                                        activity.cacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A downloaded but unpinned entry becomes pinned when its file
                                    // is kept, or falls back to NONE when it is not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileMissing = !(keepCached && activity.cachedFileExists(cacheItem.fileName));
                                        if (fileMissing) {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.cacheService.setItemPinned(uri, true);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries start downloading when auto download is on, for
                                // downloadable non-stream items only.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // An entry still marked playing or streaming that is not the
                                    // current row of this playlist is marked STOPPED.
                                    if (!playingThisPlaylist || !isCurrent) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row takes its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped player leaves
                            // it unchanged.
                            if (playingThisPlaylist) {
                                if (isCurrent) {
                                    CacheItem.CacheState status = CacheItem.CacheState.NONE;
                                    boolean updateNeeded = false;
                                    if (activity.audioService.isPlaying()) {

                                        if (activity.audioService.isStreaming()) {
                                            status = CacheItem.CacheState.STREAMING;
                                        } else {
                                            status = CacheItem.CacheState.PLAYING;
                                        }
                                        updateNeeded = true;
                                    } else if (activity.audioService.isPaused()) {

                                        status = CacheItem.CacheState.PAUSED;
                                        updateNeeded = true;
                                    }

                                    if (updateNeeded) {
                                        activity.cacheService.setItemStatus(uri, status);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected player only file consistency is checked, using the same
                    // pinned and downloaded rules as above.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A pinned entry whose file is kept counts as unchanged and the
                                // loop moves on.
                                if (cacheItem.pinned) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemPinned(uri, false);
                                } else {
                                    // Unpinned entries other than DOWNLOADED are left as they are.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after an update, so the list is redrawn at the end.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The list is redrawn only when an entry changed and the task was not cancelled.
            if (!isCancelled() && changed) {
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
