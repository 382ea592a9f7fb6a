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
 * Serves as its own listener for the player buttons (onClick), for row taps (onItemClick) and for
 * building row context menus, so the adapter created in refreshList is given this activity for all
 * three roles.
 */
public class Audio266272 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean isFirstLaunch = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Obtained in onCreate; onStart and onStop register and unregister all three receivers through
     * this same instance, so it must not be replaced between them.
     */
    private LocalBroadcastManager localBroadcastManager = null;
    /**
     * The three receiver fields are non-null only between onStart and onStop; the null checks in
     * onStart keep a second onStart from registering a duplicate receiver.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Assigned asynchronously in onServiceConnected and cleared in onDestroy, which is why nearly
     * every use is guarded by a null check; until the connection arrives, taps on play or rows do
     * nothing.
     */
    private AudioService playerService = null;
	private AudioCacheService cacheService = null;
	/**
	 * True from onServiceConnected until onStop or a disconnect; playTrack and onStart only bind
	 * when it is false.
	 */
	private boolean serviceBound = false;
    /**
     * Item whose track details are being fetched for progress dialog 3; it is saved in the bundle,
     * and a non-null value on recreation makes onCreate treat the info dialog as showing so the
     * playlist is reloaded with a zero maximum age.
     */
    AudioItem pendingTrackItem;
	private CacheSyncTask cacheTask = null;
	/**
	 * Running info task, kept so cancelling dialog 3 or destroying the activity can cancel it; the
	 * info callbacks set it back to null when they finish.
	 */
	TrackInfoTask currentTask = null;
	/**
	 * When true and no auto-play track is waiting, the first track is played once the service is
	 * connected and the list is refreshed; every path that acts on it resets it.
	 */
	private boolean refreshPending;
	/**
	 * Uri of a live stream whose metadata fetch failed with error -1 or -3; isNewBadHtml compares
	 * against it so dialog 3 shows empty info instead of fetching that uri again, and it survives
	 * recreation under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the options menu keeps the refresh item; set when the playlist is expandable and
	 * saved across recreation.
	 */
	private boolean needRefreshAction = false;
	/**
	 * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu can expand
	 * the refresh action later; saved across recreation.
	 */
	private boolean refreshWhenReady = false;
	private boolean playlistExpandable = false;
	/**
	 * Set by onRetainCustomNonConfigurationInstance during a configuration change, so onDestroy
	 * and onUserLeaveHint leave playback running; onPause resets it.
	 */
	private boolean configChanging = false;
	boolean showingTrackInfo = false;
	private View trackInfoView = null;
	/**
	 * Scroll offset of the info dialog's text, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog; reset to 0 each time new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * -1 means not resolved yet; onCreate fills it from ThemeHelper, and the share fallbacks pass
	 * it when asking for the app name.
	 */
	int themeIndex = -1;
	private int toolbarColor;
	private Playlist playlist = null;
	private String statusText;
	/**
	 * Sound type waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, -1 none. The
	 * same value is used as the permission request code, so onRequestPermissionsResult can map the
	 * code straight back to a type.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist position that goes with pendingRequestCode; both are reset together to -1 when the
	 * request finishes, is refused or is cancelled.
	 */
	private int pendingTrackIndex = -1;
	private boolean cacheBound = false;
	/**
	 * Overwritten from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
    private PlaylistLoader playlistLoader = null;
    private SeekBar seekBar = null;
    private Toast toast = null;
    private TextView titleView = null;
	private TextView currentTimeView = null;
    private int previousFlags = -536870913;
    private int initialFlags = -536870913;
   	/**
   	 * Captured in onCreateOptionsMenu only when the refresh item is kept; showRefreshAction and
   	 * hideRefreshAction act on it when non-null.
   	 */
   	private MenuItem refreshMenuItem = null;
	/**
	 * Prevents a second bindService call while a bind is still waiting for its connection; onStop
	 * clears it together with serviceBound.
	 */
	private boolean serviceStarting = false;
	/**
	 * These flags decide which context-menu entries and options-menu actions appear;
	 * onContextItemSelected checks them again before acting, so an entry whose flag is false does
	 * nothing even if selected.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = false;
	private boolean showShareAction = false;
	private boolean timeVisible = false;
	/**
	 * Created with the activity, so its Runnables run on the main thread; the info callbacks post
	 * through it to touch dialogs safely.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate; onPause compares the current rotation with it to tell
	 * a rotation apart from leaving the screen.
	 */
	private int startRotation = -1;
	/**
	 * Each run flips the visibility of the current-time label, so successive runs alternately show
	 * and hide it.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() 	// Runnable to hide or show the current time
	{
		@Override
		public final void run() 
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	/**
	 * Track position requested by the launching intent's "AutoPlayTrack" extra; it is consumed
	 * (reset to -1) the first time refreshList or onServiceConnected finds both the playlist and
	 * the service ready.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds the share text for an item: the title followed by whichever of artist, album and year
	 * are non-empty in brackets, then the uri for web links; with no title the uri alone is used.
	 * For example title "Bell", no artist, album "Chimes" gives "Bell (Chimes)". The result is
	 * always wrapped in the listening_to string, even when empty.
	 */
	private String getAudioTitle(AudioItem item)
    {
        String result = "";

        if (item != null)
        {
            final String title = item.title;

            if (title != null && title.length() > 0)
            {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean haveArtist = artist != null && artist.length() > 0;
                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;
                String details = title;

                // Brackets are added only when at least one detail exists, so a bare title stays
                // bare.
                if (haveArtist || haveAlbum || haveYear)
                {
                    details += " (";

                    // With an artist, album and year follow it after commas; without one, album
                    // leads, then year, so no leading comma appears.
                    if (haveArtist)
                    {
                       details += artist;

                       if (haveAlbum)
                           details += ", " +album;

                       if (haveYear)
                           details += ", " + year;
                    }
                    else
                    {
                        if (haveAlbum)
                        {
                            details += album;

                            if (haveYear)
                                details += ", " + year;
                        }
                        else if (haveYear)
                            details += year;
                    }

                    details = details + ")";
                }

                // For web links the uri is appended after a space, giving the recipient something
                // to open.
                if (item.isWebLink())
                {
                    if (details.length() > 0)
                        details += " ";

                    details += item.uri;
                }

                result = details;
            }
            else
            {
                // Without a title the uri stands in; if that is empty too, result stays "" and
                // only the listening_to wrapper remains.
                String fileName = item.uri;

                if (fileName != null && fileName.length() > 0)
                    result = item.uri;
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Records the type and position before any dialog so the later permission callbacks can finish
     * the job. When storage permission is already granted the sound is set at once and the pending
     * fields are cleared; otherwise the request goes to the system, directly or after a rationale
     * dialog, and onRequestPermissionsResult completes it.
     */
    private void requestPermissionAndSet(int type, int position)
    {
        String reason;

        pendingRequestCode = type;
        pendingTrackIndex = position;

        // Reached only after canWriteSettings has passed, either directly from
        // onContextItemSelected or via onActivityResult after the settings screen.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the user first confirms; OK requests the
            // permission using the stored type as the request code, while Cancel, back or any
            // other button drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                reason = getString(R.string.file_save_permission_request);
                showChoiceDialog
                        (
                                reason,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which)
                                    {

                                        switch (which)
                                        {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Audio266272.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                            default:
                                                pendingRequestCode = -1;
                                                pendingTrackIndex = -1;
                                                break;
                                        }
                                    }
                                },
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public final void onCancel(DialogInterface dialog)
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                }
                        );
            }
            else
            {
                // The type itself is the request code, matching the cases 1 to 3 in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Maps the stored type to a RingtoneManager constant; any other type does nothing but
            // still clears the pending fields below.
            switch (type)
            {
                case 1:
                    setAsSoundType(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSoundType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSoundType(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Binds this screen's playlist to the player. On connect, an empty service queue is given this
     * playlist; a service queue that is the same playlist replaces the local object so the list
     * shows the service's live index and state; a different playlist is left untouched so playback
     * elsewhere is not disturbed.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is expected to be a ServiceBinder whose serviceRef holds the
            // AudioService; any other binder would fail this cast.
            playerService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            if (playlist != null && playerService != null)
            {
                Playlist loadedPlaylist = playerService.getPlaylist();

                // Every adopting branch also sets player type 1 and turns auto-advance off, so one
                // track plays per request.
                if (loadedPlaylist == null || loadedPlaylist.size() == 0) //does not exist or is empty -- we will copy whatever we have now to it.
                {
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 1;
                    playerService.setAutoAdvance(false);
                }
                else if (playlist.isSamePlaylist(loadedPlaylist))
                {
                    playlist = loadedPlaylist;
                    playerService.playerType = 1;
                    playerService.setAutoAdvance(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (playlistAdapter != null)
                        playlistAdapter.setPlaylist(loadedPlaylist);
                }

                // An auto-play request outranks a pending refresh, and both are cleared here so
                // refreshList will not play again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; playerService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is given the shared file and this screen's own file.
     * Disconnect also drops playlistLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // selectFile runs before mergeAndDelete, so the entries of this screen's own file are
        // merged into the file just selected before that own file is deleted.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio266272_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Takes the result of a live-stream metadata fetch and opens info dialog 2. The task and
     * pending item are cleared at once, while the dialog work is posted to the handler so it runs
     * on the main thread wherever the callback came from. Artist, album and year are blanked
     * because stream metadata does not carry them; onPrepareDialog later hides those sections.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        currentTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post
                    (
                            new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    // Closes progress dialog 3 before dialog 2 is shown, so both
                                    // never stay up together.
                                    Audio266272.this.removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;

                                    // A null result or the sentinel from TrackInfo2.empty()
                                    // (compared by reference) leaves only the item's own title and
                                    // description.
                                    if (info != null && info != TrackInfo2.empty())
                                    {
                                        final String lineSeparator = System.getProperty("line.separator");

                                        // The song title goes two line breaks below the item
                                        // title, so the dialog shows the station name above the
                                        // current song.
                                        if (info.getSongTitle().length() > 0)
                                            trackInfoTitle += lineSeparator + lineSeparator + info.getSongTitle();

                                        // Builds the stream statistics text: a nonzero status
                                        // reads as online, followed by current and unique
                                        // listeners, peak, maximum and bitrate, one per line.
                                        trackInfoShoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
                                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
                                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
                                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                                    }

                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                    isNewBadHtml(item.uri);
                                }
                            }
                    );
        }
    }

    /**
     * Present the user with a dialog prompting for a choice.
     * @param message the message to display
     * @param clickListener dialog click listener
     * @param cancelListener dialog cancel listener
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True when the uri is non-null and differs from the last failed uri; with lastBadHtml still
     * null, every non-null uri counts as new.
     */
    private boolean isNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used when the app may not modify system settings. It keeps the pending type and position,
     * then on OK opens the system write-settings screen for this package with request code 50;
     * onActivityResult picks up from there. Cancel or back drops the pending request.
     */
    private void requestWriteSettingsAndSet(int type, int position)
    {
        pendingRequestCode = type;
        pendingTrackIndex = position;
        showChoiceDialog
                (
                        getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                Intent intent;
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        intent.setData(Uri.parse("package:" + "com.evretec.ringtones"));
                                        startActivityForResult(intent, 50);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping what is playing. When the
     * service holds a different object for the same playlist, its current index is carried over:
     * if the item at the service's index in the new list is not the playing item, the item is
     * searched for, then its uri. For example the service at index 3 playing X, with X now at 5,
     * gives index 5.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        if (playerService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = playerService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // When the service playlist does not match this screen's playlist and is not the
                // same playlist as the new one, the method returns without changing the service.
                if (!servicePlaylist.matches((Object) playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();

                    // Find the track the service is playing in the new playlist
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), playerService.getCurrentItem()))
                    {
                        AudioItem currentItem = playerService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    // An index that could not be found (-1) or is out of range leaves the new
                    // playlist's current index as it is.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Playback state is copied from the service so rows show the live state after the
                // list is replaced.
                newPlaylist.playbackState = playerService.getPlaybackState();
            }

            // Reached also when the service had no playlist, in which case the new list is simply
            // handed over.
            playerService.setPlaylist(newPlaylist);
            playerService.playerType = 1;
        }
    }

    /**
     * Updates the seek bar and time label from the service position, then schedules itself on the
     * seek bar one second later only while the service is playing, so pausing or stopping ends the
     * cycle. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() 
    {
        @Override
        public final void run()
        {
            if (playerService != null && seekBar != null)
            {
                int currentPosition = playerService.getPosition();
                String currentText = "0:00";

                if (currentPosition != -1)
                    currentText = TimeFormatter.format(currentPosition);

                seekBar.setProgress(currentPosition);

                if (currentTimeView == null)
                    currentTimeView = findViewById(R.id.time_current);

                if (currentTimeView != null)
                    currentTimeView.setText(currentText);

                //if still playing, repeat it again a second from now
                if (playerService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Applies the repeat mode to the service and the local playlist, then persists its enum name
     * under REPEAT_MODE so getRepeatMode finds it even when the list is rebuilt. commit writes
     * synchronously. A null or empty message, as the options menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (playerService != null)
            playerService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                String modeName = mode.name();
                editor.putString("REPEAT_MODE", modeName);
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            if (msg != null && msg.length() > 0)
            {
                // One Toast is created lazily and reused, so quick repeated taps replace the
                // message instead of queueing several toasts.
                if (toast == null)
                    toast =  Toast.makeText(this, "", Toast.LENGTH_SHORT);

                if (toast != null)
                {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Same pattern as setRepeatMode: service, local playlist, the SHUFFLE_MODE preference, and an
     * optional toast through the shared Toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        if (playerService != null)
            playerService.setShuffleMode(mode);

        if (playlist != null)
            playlist.shuffleMode = mode;

        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                String modeName = mode.name();
                editor.putString("SHUFFLE_MODE", modeName);
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
                toast =  Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * statusText is stored as well as shown so onSaveInstanceState can restore the title after
     * recreation; the view lookup is cached until onStop or playTrack drops it.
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
     * Selects position in the local playlist, then, only when the adapter has an item there and
     * the service is connected, gives the playlist to the service and sends a play intent carrying
     * TRACK_INDEX. startService keeps the service running after this screen unbinds. With no
     * service yet, only the selection changes.
     */
    private void playTrack(int position)
    {
        AudioItem selectedItem = null;

        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

        selectedItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;

        if (selectedItem != null && playerService != null)
        {
            playerService.setPlaylist(playlist);
            playerService.playerType = 1;
            playerService.setAutoAdvance(false);

            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());

            intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view forces setTitleText to look it up again next time.
            titleView = null;

            // Start and bind the service
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }

        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid position, not a live
     * stream, and for ringtones a phone-capable device. Each failure shows a toast; success starts
     * SetRingtoneService with the item, the playlist folder and the type, and its outcome is
     * broadcast back to SetRingtoneReceiver.
     */
    private void setAsSoundType(int position, int rtype)
    {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem clickedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (clickedItem != null)
                {
                    String basePath = playlist.folder;
                    Intent intent;

                    if (clickedItem.type.isLiveStream())
                    {
                        String errorMsg = getString(R.string.unable_to_set_live_stream, soundTypeLabel(rtype));
                        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Only ringtones need telephony; notification and alarm sounds are still
                        // set on devices without a phone radio.
                        if (!isPhoneDevice() && rtype == RingtoneManager.TYPE_RINGTONE)
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        else
                        {
                            intent = new Intent(Audio266272.this, SetRingtoneService.class);
                            intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", clickedItem);
                            intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", basePath);
                            intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", rtype);
                            startService(intent);
                        }
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            String errorMsg = getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(rtype));
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display label; any other type throws, and the callers
     * here pass only the three supported constants.
     */
    private String soundTypeLabel(int rtype)
    {
        int labelId;

        switch (rtype)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(rtype));
        }

        return getString(labelId);
    }

    /**
     * Returns "soundboard_event".
     */
    private static String getEventName()
    {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
     * save it to Audio266272_playlist.json. A skeleton with path, source, current modes and this
     * class name as id is put in the manager's static slot before the EXPAND intent is sent. The
     * refresh action stays expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.evretec.ringtones.Audio266272.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266272_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio266272/playlist_72";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio266272_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266272_track_files);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266272_track_titles);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266272_track_descriptions);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266272_track_types);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266272_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

	/**
	 * Asks the manager to load the saved JSON if it is no older than ageMilliseconds; 0 is passed
	 * when track info was showing. PLAYLIST_LOADED adopts the result, while PLAYLIST_NOT_LOADED
	 * falls back to expandPlaylist.
	 */
	private void loadPlaylistFile(long ageMilliseconds)
    {
        Intent intent = new Intent("com.evretec.ringtones.Audio266272.PlaylistManager.action.LOAD", null, this, Audio266272_PlaylistManager.class);
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266272_playlist.json");
        intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);
        startService(intent);
    }

	/**
	 * Creates the adapter on first use and afterwards only swaps the playlist into it, then
	 * restores the saved scroll position. When both the playlist and service exist, a waiting
	 * auto-play or refresh request plays its track only if the service is stopped, or paused on
	 * another playlist, so a track already playing from this list is not restarted.
	 */
	private void refreshList()
	{
        PlaylistAdapter playlistAdapter = null;

        // Safe to call before onCreate has found the recycler; it then does nothing.
        if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266272);
			recyclerView.setAdapter(playlistAdapter);
		}
		else
		{
			playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}

        restoreScrollPosition();

		if ((playlist != null) && (playerService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean isCurrent = playlist.isSamePlaylist(playerService.getPlaylist());

				if (playerService.isStopped() || (playerService.isPaused() && !isCurrent))
					playTrack(autoPlayTrack);

				// The auto-play request is consumed even when the service state blocks playing it.
				autoPlayTrack = -1;
			}
			else if (refreshPending)
			{
				boolean isCurrent = playlist.isSamePlaylist(playerService.getPlaylist());

				if (playerService.isStopped() || (playerService.isPaused() && !isCurrent))
					playTrack(0);
			}
			else
				return;

			refreshPending = false;
		}
	}

	/**
	 * The stored preference wins. Since loadRepeatMode turns a missing key into OFF, the playlist,
	 * service and OFF fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (playerService != null)
                mode = playerService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (playerService != null)
                mode = playerService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * valueOf throws if the stored string is not a RepeatMode name; setRepeatMode only ever writes
     * mode.name().
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * A missing key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences preferences = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

	/**
	 * Reads the per-activity "listIndex" written by saveScrollPosition; 0 when nothing is saved.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
                layoutManager.scrollToPosition(listIndex);
            }
		}
	}

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (NO_POSITION); called
     * from onPause and before a refresh so the list can return to the same place.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = listIndex == RecyclerView.NO_POSITION ? 0 : listIndex;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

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
	 * True only when the service is playing from this same playlist; prev and next and the service
	 * receiver depend on it.
	 */
	private boolean isQueueActive()
    {
        return playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist());
    }

	/**
	 * Each entry carries the row position as its item id and the action as its group id (1
	 * ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes. The
	 * ringtone entry is added only on phone-capable devices.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem menuAudiotem = playlist.getItem(position);

            if(menuAudiotem!=null){
                menu.setHeaderTitle(menuAudiotem.title);
            }else{
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Group ids: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share
            if (showRingtoneMenu && isPhoneDevice())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (showNotificationMenu)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (showAlarmMenu)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (showShareMenu)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio266272_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Soundboard";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return  this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Delegates to the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 returns from the system write-settings screen. If the permission is now
	 * granted and a request is pending, it resumes at the storage permission step; otherwise the
	 * pending request is dropped. All results also reach the base class.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestPermissionAndSet(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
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
	 * Player buttons. Play hands the service this playlist and starts at the current index, or 0
	 * without a playlist. Prev and next go through the service only when it plays this playlist;
	 * otherwise they just move the local selection and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
					if (playerService != null)
					{
						playerService.setPlaylist(playlist);
						playerService.playerType = 1;

						Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
						intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (playerService != null)
					{
						Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
						startService(intent);
					}
					break;

				case R.id.stop:
					if (playerService != null)
					{
						Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
						startService(intent);
					}
					break;

				case R.id.prev:
					if (isQueueActive())
					{
						Intent intent = new Intent(playerService.getPrevAction(), null, this, playerService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						adapter.notifyDataSetChanged();
					}
					else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;

				case R.id.next:
					if (isQueueActive())
					{
						Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
					    adapter.notifyDataSetChanged();
					}
					else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;

				// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new
				// state.
				case R.id.indicator_shuffle: //shuffle
					Playlist.ShuffleMode shuffleMode;
					String msg;
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						msg = getString(R.string.audio_shuffle_is_on);
					}
					else
					{
						shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						msg = getString(R.string.audio_shuffle_is_off);
					}
					setShuffleMode(shuffleMode, msg);
					break;

				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
				// own toast.
				case R.id.indicator_repeat: //repeat
				{
					Playlist.RepeatMode repeatMode = getRepeatMode();

					switch (repeatMode)
					{
						case OFF:
						{
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
						}
						break;

						case ONE_TRACK:
						{
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						}
						break;

						case ALL_TRACKS:
						{
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * The item id is the row position and the group id the action. Groups 1 to 3 check the
	 * write-settings permission first: if granted they go straight to the storage step, otherwise
	 * they detour through the settings screen. Other groups act on the row directly; an id of -1
	 * or an unknown group goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
        int id = item.getItemId();
        AudioItem audioItem = null;

        if (id != -1)
        {
            switch (item.getGroupId())
            {
                // The flags are checked again here, so an entry whose flag is false does nothing
                // even if selected.
                case 1: // ringtone
                    if (showRingtoneMenu)
                    {
                        if (canWriteSettings())
                            requestPermissionAndSet(1, id);
                        else
                            requestWriteSettingsAndSet(1, id);
                    }
                    break;

                case 3: // alarm sound
                    if (showAlarmMenu)
                    {
                        if (canWriteSettings())
                            requestPermissionAndSet(3, id);
                        else
                            requestWriteSettingsAndSet(3, id);
                    }
                    break;

                case 2: // notification sound
                    if (showNotificationMenu)
                    {
                        if (canWriteSettings())
                            requestPermissionAndSet(2, id);
                        else
                            requestWriteSettingsAndSet(2, id);
                    }
                    break;

                // Share sends the row's getAudioTitle text as plain text; with no playlist or item
                // only an error toast appears.
                case 4: // share
                    if (showShareMenu)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(id);

                            if (audioItem != null)
                            {
                                String itemDescription = getAudioTitle(audioItem);

                                if (itemDescription.length() == 0)
                                    itemDescription = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeIndex)); //...fall back on a default message

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                // Only records the item and opens progress dialog 3; the fetch itself starts in
                // onPrepareDialog.
                case 6: // track info

                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(id);

                        if (audioItem != null)
                        {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 14:
                case 15: // play the track
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Download-and-play: a play intent for this position, playlist id and manager
                // prefix is wrapped in a PendingIntent, along with a nested PendingIntent that
                // reloads the JSON playlist. Fresh RequestCodes values keep the two PendingIntents
                // distinct, since the system treats intents that differ only in extras as the
                // same. The bound cache service is called directly; otherwise a DOWNLOAD intent
                // with AUTOPLAY is started.
                case 11: // download and play
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(id);

                        if (audioItem != null)
                        {
                            // Live streams and items that are not downloadable are silently
                            // skipped.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                int code = RequestCodes.next();
                                Playlist playlistCopy = playlist;
                                String title = audioItem.title;
                                Intent intent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", id);
                                intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);

                                if (playlistCopy != null)
                                    intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", playlistCopy.id);

                                intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266272_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty())
                                    intent.putExtra("com.evretec.ringtones.extra.TITLE", title);

								Intent loadIntent = Audio266272_PlaylistManager.createLoadIntent(this, "Audio266272_playlist.json");
								intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								PendingIntent pendingIntent = PendingIntent.getService(this, code, intent, 0);

                                if (pendingIntent != null)
                                {
                                    if (cacheService != null)
                                    {
                                        cacheService.download(audioItem.uri, false, true, pendingIntent);
                                    }
                                    else
                                    {
                                        // Ask the service to download the track and play it afterwards
                                        intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.evretec.ringtones.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
                                        intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }

									getEventName();
									getActivityTitleForAnalytics();
								}
                                else
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download only: the same bound-service-or-intent choice as above, with AUTOPLAY
                // false and no play intent.
                case 12: // download
                    if (playlist != null)
                    {
                        AudioItem downloadItem = playlist.getItem(id);

                        if (downloadItem != null)
                        {
                            if (downloadItem.isDownloadable() && !downloadItem.type.isLiveStream())
                            {
                                if (cacheService != null)
                                    cacheService.downloadFile(downloadItem.uri);
                                else
                                {
                                    Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.evretec.ringtones.extra.FROM_URI", downloadItem.uri);
                                    intent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13: // cancel download
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem cancelItem = playlist.getItem(id);

                        if (cancelItem != null)
                            cacheService.cancelDownload(cancelItem.uri);
                    }
                    break;

                // Pause and stop act only when this row is the current track of the queue the
                // service is playing.
                case 16: // pause
                    if (playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        playerService.playerType = 1;
                        playerService.setAutoAdvance(false);
                        Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                        startService(intent);
                    }
                    break;

                case 17: // stop
                    if (playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        playerService.playerType = 1;
                        playerService.setAutoAdvance(false);
                        Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                        startService(intent);
                    }
                    break;

                // Resets the saved position: the player is reset when this row is the one playing,
                // and the cache item size is zeroed whenever the cache service is bound. The list
                // is redrawn only if something changed.
                case 18: // reset the playback position
                    if (playerService != null && playlist != null)
                    {
                        boolean changed = false;

                        if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            playerService.playerType = 1;
                            playerService.setAutoAdvance(false);
                            playerService.reset();

                            if (cacheService != null)
                                cacheService.setItemSize(playlist.getUri(id), 0);

                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemSize(playlist.getUri(id), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the downloaded copy through the bound cache service, or through a DELETE
                // intent when it is not bound.
                case 19: // delete the download
                    if (playlist != null)
                    {
                        AudioItem clearDownloadItem = playlist.getItem(id);

                        if (clearDownloadItem != null)
                        {
                            if (cacheService != null)
                                cacheService.deleteCachedFile(clearDownloadItem.uri);
                            else
                            {
                                Intent intent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evretec.ringtones.extra.FROM_URI", clearDownloadItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

        }
        else
            return super.onContextItemSelected(item);

		// Every recognised group reports the event as handled, including when its checks stopped
		// it from acting.
		return true;
	}

	/**
	 * Sets up the list, restores saved state, reads the auto-play extra on a fresh launch, then
	 * chooses the playlist source. If the manager is already loading, no second load starts;
	 * otherwise an expandable playlist is loaded from JSON (maximum age 0 when track info was
	 * showing, else one day), and a fixed one is built here from the resource arrays and shown at
	 * once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		boolean isShowingTrackInfo = false;
		// Set up the title before loading playlist so it is active when the async task returns
		setToolbarTitle(R.string.Audio266272_activity_title);
		// Find the list view
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Resolved only once per instance, since -1 marks not yet known.
		if (themeIndex == -1)
			themeIndex = ThemeHelper.getThemeColor(this);

		if (savedInstanceState != null)
		{
			isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = isShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// A fetch that was in progress counts as showing info, so the playlist file is
			// reloaded with a zero maximum age.
			if (pendingTrackItem != null)
				isShowingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// The key is only written while the dialog was showing, so on other recreations this
			// falls back to 0.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY"); //defaults to zero
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			setTitleText(statusText);

			refreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		// Only a fresh launch reads AutoPlayTrack, so recreating the activity does not start the
		// track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared before the branches below so a stale request cannot trigger playback.
		refreshPending = false;
		if (!Audio266272_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio266272_track_types, R.array.Audio266272_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylistFile(showingTrackInfo || isShowingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS); //24 hours in milliseconds
			}
			else
			{
				//the playlist is built here in place rather than by the playlist manager service
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio266272/playlist_72";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio266272_track_files, R.array.Audio266272_track_titles, R.array.Audio266272_track_descriptions, R.array.Audio266272_track_types);
                trackExpander.source = Playlist.PlaylistSource.MANUAL;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();

				refreshList();
			}
		}
		else
        {
            // On a fresh launch while loading, expandability is recomputed, since no saved value
            // exists; after recreation the saved value from the bundle stays.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio266272_track_types, R.array.Audio266272_track_files);

			if (Audio266272_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Ensure the hardware volume controls are used for music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// The rotation is recorded only when a display is available; otherwise startRotation stays
		// -1.
		if (display != null)
			startRotation = display.getRotation(); // So we can know if we had rotation since the last onStop
	}

	/**
	 * Builds managed dialog 2 (track info) and dialog 3 (progress while fetching). The info view
	 * is kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its
	 * scroll. OK or cancel on dialog 2 clears showingTrackInfo. Cancelling dialog 3 cancels and
	 * forgets the running task, and only cleans up when a task is recorded.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// Title text is reset in prepareDialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
				dialog = builder.create();
				break;

			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);

				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackItem = null;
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
	 * Keeps or removes the share action. The refresh item is kept only when needRefreshAction
	 * holds; it is then captured so showRefreshAction can expand it, and a refresh requested
	 * before the menu existed (refreshWhenReady) is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		//Add Share action
		if(showShareAction)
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
		else //remove menu item
			menu.removeItem(R.id.share);


		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops playback when the activity is really finishing, not recreating, then cancels any info
	 * task so its callback does not reach a destroyed screen.
	 */
	@Override
	public void onDestroy()
	{
        // stop playing if stopping for a reason other than a configuration change
        if (playerService != null && !configChanging)
        {
            if (playerService.isPlaying())
            {
                Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                startService(intent);
            }
        }

		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingTrackItem = null;
		playerService = null;
		super.onDestroy();
	}

	/**
	 * Share builds a message from the service's now-playing text (skipped if it is the no_track
	 * placeholder) plus the uri for web links; otherwise from the playlist's current item; and if
	 * still empty, from the app name. Refresh saves the scroll position and re-expands the
	 * playlist. Menu shuffle and repeat need a playlist and show no toast. Unhandled items go to
	 * the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean handled = false;
		Playlist.RepeatMode repeatMode = null;

		switch (itemId)
		{
			case R.id.share:
			{
				String shareMessage = "";
				boolean isPlaying = playerService != null && playerService.hasCurrentTrack();

				if (isPlaying)
				{
					String title = playerService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						shareMessage = getString(R.string.listening_to, title);

					AudioItem playingItem = playerService.getCurrentItem();

					if (playingItem != null && playingItem.isWebLink())
					{
						if (shareMessage.length() > 0)
							shareMessage += " ";

						shareMessage += playingItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareMessage = getAudioTitle(playlist.getCurrentItem());
				}

				if (shareMessage.length() == 0)
				shareMessage = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeIndex)); //...fall back on a default message

				// Create an intent to share the shareMessage
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(shareIntent);
				handled = true;
			}
			break;

			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
			{
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}
			break;

			case R.id.stop:
				if (playerService != null)
				{
					Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
					startService(intent);
				}

				handled = true;
				break;

			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off: // shuffle
				Playlist.ShuffleMode shuffleMode = itemId == R.id.shuffle_mode_off ? Playlist.ShuffleMode.SEQUENTIAL : Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null)
				{
					setShuffleMode(shuffleMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	/**
	 * Stops playback when leaving the screen but not during a rotation: if onCreate saw rotation 0
	 * and the display now reports 1, the pause belongs to a rotation and playback continues.
	 * configChanging is reset here; on a real configuration change the framework calls
	 * onRetainCustomNonConfigurationInstance between onStop and onDestroy, setting it again in
	 * time for onDestroy.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

        if (playerService != null && playerService.isPlaying())
        {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();

            if (display != null)
            {
                int rotation = display.getRotation();

                if (startRotation == rotation) // If we didn't rotate recently...
                {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
            }
        }

        saveScrollPosition();
		configChanging = false;
	}

	/**
	 * For dialog 2, fills the title and then five sections (artist, album, year, stream
	 * statistics, description); each section's heading, rule and text become visible only when its
	 * string is non-empty and are GONE otherwise. For dialog 3, starts the fetch that suits the
	 * pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = trackInfoView.findViewById(R.id.title_text);

				if (textView != null)
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = trackInfoView.findViewById(R.id.artist_text);

				boolean hasTextValue = trackInfoArtist != null && trackInfoArtist.length() > 0;

				if (hasTextValue)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = trackInfoView.findViewById(R.id.album_text);

				hasTextValue = trackInfoAlbum != null && trackInfoAlbum.length() > 0;

				if (hasTextValue)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = trackInfoView.findViewById(R.id.year_text);

				hasTextValue = trackInfoYear != null && trackInfoYear.length() > 0;

				if (hasTextValue)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = trackInfoView.findViewById(R.id.shoutcast_text);

				hasTextValue = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;

				if (hasTextValue)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = trackInfoView.findViewById(R.id.description_text);

				hasTextValue = trackInfoDescription != null && trackInfoDescription.length() > 0;

				if (hasTextValue)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// The scroll is posted so it runs after layout, when the description's
							// height is known; it is restored only when a description exists.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (text != null)
						text.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Start a new asynchronous task to get the track's info
            final AudioItem pendingItem = pendingTrackItem;

			if (pendingItem != null)
			{
                if (pendingItem.type.isLiveStream())
				{
					// A live stream's metadata is read in an async task from the remote url outside the UI thread
					boolean isNew = isNewBadHtml(pendingItem.uri);

					if (isNew)
					{
						pendingTrackItem = pendingItem;
						StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.MetadataCallback()
						{
							@Override
							public final void onMetadata(TrackInfo2 metadata)
							{
								showTrackInfo(pendingItem, metadata);
							}

							@Override
							public final void onError(String badHtml, int errorCode)
							{
								// Only errors -1 and -3 record the uri as failed; other errors
								// leave it free to be tried again.
								if (errorCode == -3 || errorCode == -1)
									lastBadHtml = badHtml; // We'll prevent automatically doing this again
							}
						});

						currentTask = task;
						task.execute(new String[]{pendingItem.uri});
					}
					else
					{
						// We already know metadata can't be obtained
						showTrackInfo(pendingItem, TrackInfo2.empty());
					}
				}
				else
				{
					pendingTrackItem = pendingItem;

					// Shared callback for asset and remote tasks: closes the progress dialog,
					// fills artist, album and year from the metadata (empty when null), clears the
					// statistics text and opens dialog 2.
					final TrackInfoCallback metadataCallback = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo metadata)
						{
							removeDialog(3);
							pendingTrackItem = null;
							trackInfoTitle = pendingItem.title;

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
							trackInfoDescription = pendingItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							currentTask = null;
							showDialog(2);
						}
					};

					if (pendingItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(metadataCallback);
						currentTask = task;

						try
						{
							String trackName = pendingItem.uri;
                            String folder = playlist != null ? playlist.folder : null;

							// The playlist folder prefixes the asset name, so folder "sounds" and
							// uri "bell.mp3" open "sounds/bell.mp3"; an empty folder leaves the
							// uri alone.
							if (folder != null && !"".equals(folder))
								trackName = folder + "/" + trackName;

							AssetFileDescriptor afd = getAssets().openFd(trackName);
							task.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the dialog still appears with just
							// the item's title and description, posted so it runs after this
							// preparation finishes.
							e.printStackTrace();
							currentTask = null;
                            pendingTrackItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(3);
										pendingTrackItem = null;
										currentTask = null;
										trackInfoTitle = pendingItem.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = pendingItem.description;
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
						RemoteInfoTask task = new RemoteInfoTask(metadataCallback);
						currentTask = task;
						task.execute(new String[]{pendingItem.uri});
					}
				}
			}
			else
			{
				// With no pending item the progress dialog is removed and a toast explains that no
				// info is available.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(3);
							Toast.makeText(Audio266272.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the repeat submenu entry that matches the current mode; OFF is the default when no
	 * other mode matches.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.repeat_mode);

		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();

			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int selectedId = R.id.repeat_mode_off;

				switch (repeatMode)
				{
					case ALL_TRACKS:
						selectedId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						selectedId = R.id.repeat_mode_single;
						break;

					default:
						break;
				}

				MenuItem subitem = submenu.findItem(selectedId);

				if (subitem != null)
					subitem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types stored by requestPermissionAndSet; a grant sets the
	 * pending track, while a refusal or empty result does nothing. The pending fields are cleared
	 * for every code, including those passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:

				if (grantResults.length > 0 && grantResults[0]	== PackageManager.PERMISSION_GRANTED)
					setAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

				break;

			case 2:

				if (grantResults.length > 0 && grantResults[0]	== PackageManager.PERMISSION_GRANTED)
					setAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

				break;

			case 3:

				if (grantResults.length > 0 && grantResults[0]	== PackageManager.PERMISSION_GRANTED)
					setAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

				break;

			default:

				//let the app handle the rest of them
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For an expandable playlist, consults the manager's saved status: EXPANDED re-expands, and
	 * SAVED reloads the file if it is under a day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.reset();
            PlaylistStatus status = Audio266272_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS); //24 hours in milliseconds
            }
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated, so onDestroy leaves playback running.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys mirror those read in onCreate. The info scroll offset is read from the live view only
	 * while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", refreshWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the SoundboardService for player type 1, unless a bind is active or pending, then
	 * registers the three local receivers; the connection's cast expects its binder to yield an
	 * AudioService. Unbinding in onStop does not stop a service already started with startService.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
        // Bind to Service
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

        }

        if (audioReceiver == null)
        {
			final IntentFilter filter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
			filter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
			filter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
			filter.addAction("com.evretec.ringtones.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

        if (ringtoneReceiver == null)
        {
			final IntentFilter ringtoneFilter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

        if (playlistReceiver == null)
        {
			final IntentFilter playlistFilter = new IntentFilter("com.evretec.ringtones.Audio266272.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.evretec.ringtones.Audio266272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.evretec.ringtones.Audio266272.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.evretec.ringtones.Audio266272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.evretec.ringtones.Audio266272.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels cache sync,
	 * unbinds, unregisters every receiver, drops cached views, and collapses the refresh action so
	 * the next onStart begins clean.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio266272_PlaylistManager.isSaving(this))
			savePlaylistFile();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			unbindService(playerConnection); // Unbinding will not stop a service that has already been started
			serviceBound = false;
			serviceStarting = false;
		}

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

		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0 )
			return;

        playTrack(position);
        getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int mutedColor)
	{
		if (vibrantColor != -1)
			toolbarColor = vibrantColor;
	}

	/**
	 * Called when the user leaves for another app; playback stops unless a configuration change is
	 * under way.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		if (playerService != null && !configChanging && playerService.isPlaying())
		{
			Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
			startService(intent);
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

    /**
     * Acts only while the service plays this screen's playlist. A state change redraws every row,
     * a position change moves the seek bar and time label, and an error message replaces the title
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isQueueActive()) // Skip all the below if we aren't in full queue mode
            {
                if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                    int playerType = intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);

                        if (currentTimeView == null)
                            currentTimeView = findViewById(R.id.time_current);

                        if (currentTimeView != null)
                            currentTimeView.setText(TimeFormatter.format(seekPosition));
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
                    String errorMessage = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");

                    if (errorMessage != null)
                        setTitleText(errorMessage);
                }
            }
        }
    }

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's static playlist, override its
	 * modes with the current preferences, sync it with the service and redraw. isCurrent is
	 * computed before the replacement: the service either has no playlist or holds this one. A
	 * loaded list is also saved back, an expanded one ends the refresh action, and a failed load
	 * triggers expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();

			if ("com.evretec.ringtones.Audio266272.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
                boolean isCurrent = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio266272_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;  //use settings from objects in memory rather than default settings in JSON file
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    savePlaylistFile();

                    if (isCurrent)
                    {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 1;
                    }
                }
            }
            else if ("com.evretec.ringtones.Audio266272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // the JSON file couldn't be loaded, so ask the service to expand a new playlist
                expandPlaylist();
            }
            else if ("com.evretec.ringtones.Audio266272.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isCurrent = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio266272_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode; //use settings from objects in memory rather than default settings in JSON file
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();

                    if (isCurrent)
                    {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 1;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.evretec.ringtones.Audio266272.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                //do nothing
            }
            else if ("com.evretec.ringtones.Audio266272.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // valueOf throws if the status extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes the UI, by ending the refresh action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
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

    /**
     * Registered for the set and error broadcasts from SetRingtoneService; both branches leave the
     * screen unchanged.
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

    /**
     * Background pass that reconciles each track's cache record with the files on disk and with
     * the player. The owner field must be set before execute. With the service present it runs
     * three steps per track; without it only the first. The Boolean result tells onPostExecute
     * whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask
	{
		Audio266272 owner;

		@Override
		protected final Object doInBackground(Object[] arg)
		{
			boolean changed = false;

			if (owner.playlist != null && owner.cacheService != null)
			{
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.playerService != null)
                {
                    // Against a queue other than this playlist, the current item is
                    // AudioItem.empty(), so no track matches as current.
                    boolean queueActive = owner.playlist.isSamePlaylist(owner.playerService.getPlaylist());
                    AudioItem item = queueActive ? owner.playerService.getCurrentItem() : AudioItem.empty();
                    int i = 0;
                    int count = owner.playlist.size();

                    // Checked on every track so cancel, as in onStop, ends the loop early.
                    while (i < count && !isCancelled())
                    {
                        AudioItem track = owner.playlist.getItem(i);

                        if (track != null)
                        {
                            String src = track.uri;
                            boolean isCurrentItem = track.isSameTrack(item);

                            // First, make sure our status is compatible with our 'cached' flag
                            if (owner.cacheService.hasItem(src))
                            {
                                CacheItem state = owner.cacheService.getCacheItem(src);

                                if (state.pinned)
                                {
                                    // A pinned entry stays pinned only while caching is enabled
                                    // and its file exists, so turning caching off unpins every
                                    // track on the next pass.
                                    boolean cacheExists = cacheEnabled && owner.cacheService != null && state.fileName != null && state.fileName.length() > 0 && new File(owner.cacheService.getFilePath(state.fileName)).exists();

                                    if (!cacheExists)
                                    {
                                        changed = true;
                                        owner.cacheService.setItemPinned(src, false);
                                    }
                                }
                                else // not cached. Was the download finished?
                                {
                                    // A finished download becomes pinned if its file exists, or
                                    // goes back to NONE if the file is missing.
                                    if (state.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        changed = true;
                                        boolean cacheExists = cacheEnabled && owner.cacheService != null && state.fileName != null && state.fileName.length() > 0 && new File(owner.cacheService.getFilePath(state.fileName)).exists();

                                        if (cacheExists)
                                            owner.cacheService.setItemPinned(src, true);
                                        else
                                            owner.cacheService.setItemStatus(src, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Second, do cleanup on stale records
                                CacheItem.CacheState cacheStatus = state.state;

                                // With auto-download on, entries still marked QUEUED are queued
                                // again, unless the track is a live stream or not downloadable.
                                if (autoDownload && cacheStatus == CacheItem.CacheState.QUEUED)	 // still listed as queued
                                {
                                    if(track.isDownloadable() && !track.type.isLiveStream())
                                    // queue the download again
                                        owner.cacheService.downloadFile(track.uri);
                                }
                                else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) && (!queueActive || !isCurrentItem))
                                {
                                    //If we're listed as playing but we're no longer in the queue...
                                    changed = true;
                                    owner.cacheService.setItemStatus(src, CacheItem.CacheState.STOPPED); //update status
                                }
                            }

                            //finally, choose and make any required change to the current item
                            if (queueActive && isCurrentItem)
                            {
                                if (owner.playerService.isPlaying())
                                {
                                    changed = true;

                                    if (owner.playerService.isStreaming())
                                        owner.cacheService.setItemStatus(src, CacheItem.CacheState.STREAMING);
                                    else
                                        owner.cacheService.setItemStatus(src, CacheItem.CacheState.PLAYING);
                                }
                                //must be paused
                                else if (owner.playerService.isPaused())
                                {
                                    changed = true;
                                    owner.cacheService.setItemStatus(src, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }

                        ++i;
                    }
                }
                else
                {
                    int i = 0;
                    int count = owner.playlist.size();

                    while (i < count && !isCancelled())
                    {
                        AudioItem track = owner.playlist.getItem(i);

                        if (track != null)
                        {
                            String src = track.uri;

                            //make sure our status is compatible with our 'cached' flag
                            if (owner.cacheService.hasItem(src))
                            {
                                CacheItem state = owner.cacheService.getCacheItem(src);

                                if (state.pinned)
                                {
                                    boolean cacheExists = cacheEnabled && owner.cacheService != null && state.fileName != null && state.fileName.length() > 0 && new File(owner.cacheService.getFilePath(state.fileName)).exists();

                                    if (!cacheExists)
                                    {
                                        changed = true;
                                        owner.cacheService.setItemPinned(src, false);
                                    }
                                }
                                else
                                {
                                    if (state.state == CacheItem.CacheState.DOWNLOADED)
                                    //not cached. Was the download finished?
                                    {
                                        changed = true;
                                        boolean cacheExists = cacheEnabled && owner.cacheService != null && state.fileName != null && state.fileName.length() > 0 && new File(owner.cacheService.getFilePath(state.fileName)).exists();

                                        if (cacheExists)
                                            owner.cacheService.setItemPinned(src, true);
                                        else
                                            owner.cacheService.setItemStatus(src, CacheItem.CacheState.NONE);
                                    }
                                }
                            }
                        }

                        ++i;
                    }
                }
			}
			else if (owner.playlist != null)
			{
				AudioCacheService service = owner.cacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{

		}

		/**
		 * A cancelled task never redraws; otherwise the list is redrawn only when some record
		 * changed.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;

			if (isCancelled())
				return;

			// If we changed the state of a track, update the list
			if (changed && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True when there is no TelephonyManager or when it reports a phone type other than NONE, so
	 * radio-less tablets return false.
	 */
	private boolean isPhoneDevice()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before Android M there was no runtime write-settings permission, so the answer is always
	 * true there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		else
			canWrite = true;

		return canWrite;
	}

    /**
     * Track-info strings written by the info callbacks and read by onPrepareDialog for dialog 2;
     * saved and restored through the instance-state bundle.
     */
    String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * A read-only mount reports a state other than MEDIA_MOUNTED, so it counts as unavailable
	 * here.
	 */
	private static boolean isStorageMounted()
    //Checks to see if storage is mounted -- returns true if mounted
	{
		boolean isStorageMounted = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
			isStorageMounted = true;

		return isStorageMounted;
	}

	/**
	 * Expands the refresh item at once if the menu exists; otherwise sets refreshWhenReady so
	 * onCreateOptionsMenu expands it once the menu is built.
	 */
	private void showRefreshAction()
	{
		boolean wait = true;

		if (refreshMenuItem != null)
		{
			wait = false;
			MenuItemCompat.expandActionView(refreshMenuItem);
		}

		refreshWhenReady = wait;
	}

	/**
	 * Collapses the refresh item if present and clears the deferred request, so a later menu build
	 * does not expand it again.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);

		refreshWhenReady = false;
	}

	/**
	 * The current playlist goes into the manager's static slot before the SAVE intent is sent,
	 * since the intent itself carries only the file name.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.evretec.ringtones.Audio266272.PlaylistManager.action.SAVE", null, this, Audio266272_PlaylistManager.class);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266272_playlist.json");
        Audio266272_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}


}
