/*
 * Shows a soundboard playlist in a RecyclerView, plays its tracks through a bound audio service,
 * and lets the user set any track as ringtone, notification or alarm sound. The playlist is either
 * built at once from resource arrays or, when it is expandable, loaded from a JSON file by
 * Audio266289_PlaylistManager, with a fallback to expanding it afresh when no saved copy is
 * loaded. Results come back as local broadcasts that replace the playlist field, hand it to the
 * service and refresh the list. onCreate prepares the playlist, onStart binds the player and
 * registers three receivers, and onStop saves the playlist, unbinds and unregisters them, so each
 * start is paired with one stop. Repeat and shuffle modes persist in shared preferences, and the
 * track-info and set-as flows keep their pending state in fields that survive dialogs, permission
 * prompts and recreation.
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
import android.content.res.AssetManager;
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
 * The activity is its own click, item-click and context-menu listener for PlaylistAdapter, so
 * every row tap, long press and transport button ends up in the methods below.
 */
public class Audio266289 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * One checker is shared by all instances; isParentReachable asks it whether a parent screen
     * can be reached, passing the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Hooks the base activity queries while setting itself up: not a detail screen, toolbar on,
	 * layout audio_main, and no custom window color handling.
	 */
	protected boolean isDetailActivity() { return false; }
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	protected boolean isToolbarEnabled() { return true; }
	protected void setContentView() { setContentView(R.layout.audio_main); }
	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * These names label analytics events. For example, getAnalyticsName lowercases "Soundboard"
	 * and appends "_event", giving "soundboard_event".
	 */
	protected String getActivityTypeForAnalytics() { return "Soundboard"; }
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio266289_activity_title); }
	private static String getAnalyticsName() { return "Soundboard".toLowerCase() + "_event"; }

	private static boolean flagEnabled = true;

	/**
	 * Builds share text for one item and returns it wrapped in the listening_to format string,
	 * even when the text is empty or the item is null. With title "Rain", no artist, album "Sky"
	 * and year "1999", the text is "Rain (Sky, 1999)". An item with no title falls back to its
	 * uri.
	 */
	private String buildListeningText(AudioItem item)
	{
		String text = "";
		if(item != null)
		{
			final String track = item.title;
			if(track != null && track.length() > 0)
			{
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;

				boolean artistValid = artist != null && artist.length() > 0;
				boolean albumValid = album != null && album.length() > 0;
				boolean yearValid = year != null && year.length() > 0;
				// Parentheses are added only when at least one of artist, album or year is
				// non-empty, so a bare title gives "Rain" and never "Rain ()".
				if(artistValid || albumValid || yearValid)
				{
					text = text + track + " (";
					// The first non-empty field opens the list with no comma and each later one is
					// prefixed with ", ". With artist "A" and year "Y" but no album, the result is
					// "Rain (A, Y)".
					if(artistValid)
					{
						text = text + artist;
						if(albumValid) text = text + ", " + album;
						if(yearValid) text = text + ", " + year;
					}
					else if(albumValid)
					{
						text = text + album;
						if(yearValid) text = text + ", " + year;
					}
					else if(yearValid)
					{
						text = text + year;
					}
					text = text + ")";
				}
				else
				{
					text = text + track;
				}

				// For web links the uri follows the title after a single space, so the shared text
				// carries the address the track plays from.
				final boolean isUrl = item.isWebLink();
				if(isUrl)
				{
					if(text.length() > 0) text = text + " ";

					final String uri = item.uri;
					text = text + uri;
				}
			}
			else
			{
				// With no title the text becomes the uri. If the uri is also null or empty, the
				// text stays "" and only the format string is returned.
				final String uri = item.uri;
				if(uri != null && uri.length() > 0) text = item.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * The share item is shown as an icon action only when shareActionEnabled is set, and is
	 * removed otherwise. The refresh item is kept only for expandable playlists, and its reference
	 * is stored so startRefreshProgress can expand it later.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    final MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if(shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null)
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
        if(refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
	        // A refresh that started before this menu existed only set refreshInProgress, so the
	        // spinner is started here once the item is available.
	        if(refreshInProgress) startRefreshProgress();
        }
        else
        {
	        // The reference is cleared together with removing the item, so startRefreshProgress
	        // and stopRefreshProgress never touch a menu item that is not in the menu.
	        refreshMenuItem = null;
	        menu.removeItem(R.id.refresh);
        }

	    return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Ticks the repeat submenu entry that matches the current mode, read through getRepeatMode so
	 * the stored preference wins over the playlist's own field.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.repeat_mode);
		if(item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if(submenu != null)
			{
				Playlist.RepeatMode repeat = getRepeatMode();
				// Starting from the "off" entry covers the OFF case, which has no case label of
				// its own in the switch.
				int subitemID = R.id.repeat_mode_off;
				switch(repeat)
				{
					case ONE_TRACK:
						subitemID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subitemID = R.id.repeat_mode_all;
						break;
				}

				MenuItem subitem = submenu.findItem(subitemID);
				if(subitem != null) subitem.setChecked(true);
			}
		}

	    return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Options not matched below, and repeat or shuffle choices made while no playlist exists,
	 * report false and fall through to the base class.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch(item.getItemId())
		{
			// This option only shows a toast and never moves the list.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, because the expanded playlist
				// replaces the adapter data and refreshList restores the saved row afterwards.
				saveScrollPosition();
				expandPlaylist();
				getAnalyticsName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					// A null message makes makeToast show nothing, so menu changes are silent,
					// while the indicator buttons in onClick pass a message.
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else handled = false;
				break;
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else handled = false;
				break;
			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else handled = false;
				break;
			case R.id.shuffle_mode_on:
				if(playlist != null)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
					handled = true;
				}
				else handled = false;
				break;
			case R.id.shuffle_mode_off:
				if(playlist != null)
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
					handled = true;
				}
				else handled = false;
				break;
			case R.id.share:
			{
				String text = "";
				// Share text comes from the service's now-playing text when it has a current
				// track; otherwise it is built from the playlist's current item; if both give
				// nothing, the app name fills in.
				if(audioService != null && audioService.hasCurrentTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					// The no_track placeholder is compared against so that it is never shared as
					// if it were a song title.
					if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem current = audioService.getCurrentItem();
					if(current != null && current.isWebLink())
					{
						if(text.length() > 0) text = text + " ";
						text = text + current.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildListeningText(playlist.getCurrent());
				}

				// This fallback fires only when text is still exactly empty. For example, when
				// neither the service nor the playlist has a current track, the app name is used.
				if(text.length() == 0) text = getString(R.string.listening_to, ThemeHelper.getAppName(this, colorTheme));

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop:
				if(audioService != null)
				{
					// The stop intent uses the service's own action string and class, so it goes
					// to the same running service instance through startService even though the
					// activity holds a binding.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	// Request types for the write permission; they also serve as permission request codes
	static final int RINGTONE = 1;
	/**
	 * These values double as context-menu group ids 1 to 3 and as request codes passed to
	 * requestPermissions, which lets onRequestPermissionsResult map a result back to the target
	 * sound type.
	 */
	static final int NOTIFICATION = 2;
	static final int ALARM = 3;

	/**
	 * Dialog ids for showDialog and removeDialog. They share a numbering space only with other
	 * dialogs, so DIALOG_TRACK_INFO equal to NOTIFICATION does not clash.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The playlist this screen shows. Broadcast handlers replace it, and the connection callback
	 * may swap in the service's instance, so always read it through the field.
	 */
	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	/**
	 * Text shown in the track-info dialog. Each field is filled before showDialog and saved in
	 * instance state, so the dialog reappears with the same content after recreation.
	 */
	String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The item whose info is being fetched. It is saved as a parcelable so a recreated activity
	 * knows to reopen the loading dialog, and it is cleared when the fetch ends or is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * Holds the html passed to the stream-info error callback for codes -3 and -1. isNewError
	 * compares a stream uri with it to decide whether to query metadata again.
	 */
	volatile String lastErrorHtml;
	private CacheSyncTask cacheTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private String statusText;
	/**
	 * Set only in onRetainCustomNonConfigurationInstance and cleared in onPause, so onDestroy and
	 * onUserLeaveHint can tell a configuration change, when playback is left running, from a real
	 * exit.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu then starts it.
	 */
	private boolean refreshInProgress;
	private boolean refreshNeeded;
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent, or -1 for none. refreshList and the service
	 * connection each play it once and reset it to -1.
	 */
	private int autoPlayTrack = -1;
	private AudioCacheService cacheService;
	private boolean cacheBound;
    int colorTheme = -1;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;
	private int toolbarColor;
	/**
	 * pendingType and pendingIndex remember a set-as request across the write-settings screen and
	 * the permission prompt; -1 in either means there is no request.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	private PlayerType playerMode = PlayerType.STREAM;
	boolean showingTrackInfo;
	private Toast toast = null;

	private int flagsX = 0xDFFFFFFF;
	private int flagsY = 0xDFFFFFFF;

	/**
	 * Order matters here: the list and layout manager must exist before refreshList runs, and
	 * saved dialog state is restored before the playlist branch, because it decides how old a
	 * cached playlist may be.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
        setToolbarTitle(R.string.Audio266289_activity_title);
		
        recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
        // Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // The theme color is resolved once and then reused for the app name in share text.
        if(colorTheme == -1) colorTheme = ThemeHelper.getThemeColor(this);

		boolean showInfo = false;
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means the loading dialog was up when the activity was
			// destroyed; showInfo then forces a zero maximum age for the cached playlist below.
			if(pendingItem != null) showInfo = true;

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Restored status text is written back to the title view at once, so an error message
			// stays visible after rotation.
			if(statusText != null) setStatusText(statusText);
			
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play index is read only on a fresh start, so recreating after rotation does not
		// restart the track.
		if(intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle this starts the playlist. An expandable playlist is loaded from
		// its JSON file, and any other is built right here from the four resource arrays and shown
		// at once.
		if(!Audio266289_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio266289_track_types, R.array.Audio266289_track_files);
			if(playlistExpandable)
			{
				refreshNeeded = true;
				// Cached playlist is reused for up to a day unless track info is being restored
				long maxAgeMS = (!showingTrackInfo && !showInfo) ? DateUtils.DAY_IN_MILLIS : 0;
				loadPlaylist(maxAgeMS);
			}
			else
			{
                // The expander takes the asset folder path, the track arrays, the current modes
                // and the class name as its id, which is the same id expandPlaylist assigns, so
                // both paths yield playlists with one identity.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio266289/playlist_89";
                Playlist.PlaylistExpander expander2 = expander.addTracks(this, R.array.Audio266289_track_files,
                        R.array.Audio266289_track_titles, R.array.Audio266289_track_descriptions,
                        R.array.Audio266289_track_types);
                expander2.source = Playlist.PlaylistSource.MANUAL;
                expander2.shuffleMode = getShuffleMode();
                expander2.repeatMode = getRepeatMode();
                expander2.id = getClass().getName();
                playlist = expander2.build();

                refreshList();
			}
		}
		else // Playlist is currently being loaded or expanded
		{
			// While the manager is busy no second request is sent. The expandability flags are
			// computed only on a fresh start, because a restored bundle already supplied them.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio266289_track_types, R.array.Audio266289_track_files);
				refreshNeeded = playlistExpandable;
			}

            // If an expansion is in progress, the spinner is requested; it may be deferred until
            // the menu exists.
            if(Audio266289_PlaylistManager.isExpanding(this)) startRefreshProgress();
		}

		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The starting rotation is recorded so that onPause can tell a rotation from the user
        // leaving.
        if(display != null) rotation = display.getRotation();
	}

	/**
	 * Ads arriving late are loaded into the same content ad layout that onCreate used.
	 */
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * bound and binding together prevent a second bindService while a bind is pending or active.
	 * Each receiver is registered only while its field is null, pairing with onStop, which
	 * unregisters it and nulls the field.
	 */
	public void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		if(!bound && !binding)
		{
			binding = true;
			// The service is bound with a START action and a player-type extra of 1, and
			// BIND_AUTO_CREATE creates the service if it is not running.
			Intent intent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		
        if(audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.evretec.ringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266289.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.ringtones.Audio266289.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.ringtones.Audio266289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.ringtones.Audio266289.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }
	}

	/**
	 * Dialogs are created once per id by the framework and reused. removeDialog discards the
	 * cached instance, so the next showDialog builds a fresh one.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch(id)
		{
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog pdlg = new ProgressDialog(this);
				dialog = pdlg;
				pdlg.setMessage(getString(R.string.getting_track_info));
				pdlg.setIndeterminate(true);
				pdlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the running info task and clears
						// the pending item, so onSaveInstanceState will not save it and reopen the
						// dialog.
						if(infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
	
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can find its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
				       .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    // Both OK and cancel clear showingTrackInfo, so a later save does not record
                    // the dialog as open.
                    public void onClick(DialogInterface dialog, int which){showingTrackInfo = false;}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog){showingTrackInfo = false;}
				}).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * For the info dialog this fills each section from the track fields. For the loading dialog it
	 * starts the lookup that later fills those fields and shows the info dialog.
	 */
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case DIALOG_TRACK_INFO:
				// Guards against preparing before the fields are filled or before the view was
				// inflated.
				if(!showingTrackInfo || trackInfoView == null) return;

				TextView text = trackInfoView.findViewById(R.id.title_text);
				if(text != null)
				{
					if(trackTitle != null && trackTitle.length() > 0) text.setText(trackTitle);
					else text.setText(getString(R.string.track_has_no_title));
				}

				// Each section's heading, divider and value are shown or hidden together, so an
				// empty artist leaves no blank heading behind; album, year, trackShoutcast and
				// description follow the same pattern.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistValue = trackInfoView.findViewById(R.id.artist_text);
				if(trackArtist != null && trackArtist.length() > 0)
				{
					if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if(artistValue != null)
					{
						artistValue.setText(trackArtist);
						artistValue.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null) artistHeading.setVisibility(View.GONE);
					if(artistLine != null) artistLine.setVisibility(View.GONE);
					if(artistValue != null) artistValue.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumValue = trackInfoView.findViewById(R.id.album_text);
				if(trackAlbum != null && trackAlbum.length() > 0)
				{
					if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if(albumValue != null)
					{
						albumValue.setText(trackAlbum);
						albumValue.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeading != null) albumHeading.setVisibility(View.GONE);
					if(albumLine != null) albumLine.setVisibility(View.GONE);
					if(albumValue != null) albumValue.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearValue = trackInfoView.findViewById(R.id.year_text);
				if(trackYear != null && trackYear.length() > 0)
				{
					if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if(yearValue != null)
					{
						yearValue.setText(trackYear);
						yearValue.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeading != null) yearHeading.setVisibility(View.GONE);
					if(yearLine != null) yearLine.setVisibility(View.GONE);
					if(yearValue != null) yearValue.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastValue = trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if(shoutcastValue != null)
					{
						shoutcastValue.setText(trackShoutcast);
						shoutcastValue.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if(shoutcastValue != null) shoutcastValue.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionValue = trackInfoView.findViewById(R.id.description_text);
				if(trackDescription != null && trackDescription.length() > 0)
				{
					if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if(descriptionValue != null)
					{
						descriptionValue.setText(trackDescription);
						descriptionValue.setVisibility(View.VISIBLE);

                        // This must be done after the dialog is already populated in order to work
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        // The scroll offset saved in onSaveInstanceState is restored only when a
                        // description is present, because the scroll view matters only for that
                        // long text.
                        if(scrollView != null) scrollView.post(new Runnable()
                        {
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
					}
				}
				else
				{
					if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if(descriptionValue != null) descriptionValue.setVisibility(View.GONE);
				}

				break;
			case DIALOG_GETTING_TRACK_INFO:
				// The item is copied to a final local so callbacks still see it after pendingItem
				// is cleared by a cancel or by showTrackInfo.
				final AudioItem pending = pendingItem;
				if(pending == null)
				{
					// Nothing to look up: removing the dialog and showing the toast are posted to
					// the handler so they run after this prepare call returns.
					if(handler != null) handler.post(new Runnable()
					{
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio266289.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
					break;
				}

				// For live streams a metadata task runs only when the uri differs from
				// lastErrorHtml. Otherwise the dialog opens at once with empty info, which gives
				// just the title and description.
				if(pending.type.isLiveStream())
				{
					if(isNewError(pending.uri))
					{
						pendingItem = pending;
						StreamInfoTask siTask = new StreamInfoTask(
								new StreamInfoTask.MetadataCallback()
						{
							public void onMetadata(TrackInfo2 info)
							{
								Audio266289.this.showTrackInfo(pending, info);
							}

							public void onError(String html, int code)
							{
								// Only error codes -3 and -1 record the html; any other code
								// leaves lastErrorHtml unchanged.
								if(code == -3 || code == -1)
								{
									lastErrorHtml = html;
								}
							}
						});
						infoTask = siTask;
						siTask.execute(pending.uri);
					}
					else
					{
						showTrackInfo(pending, TrackInfo2.empty());
					}
				}
				else
				{
					// File tracks report artist, album and year through this callback. A null info
					// gives empty strings, so onPrepareDialog hides those sections.
					pendingItem = pending;
					TrackInfoCallback callback = new TrackInfoCallback()
					{
						public void onTrackInfo(TrackInfo info)
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);

							pendingItem = null;

							trackTitle = pending.title;
							if(info != null)
							{
								trackArtist = info.artist;
								trackAlbum = info.album;
								trackYear = info.year;
							}
							else
							{
								trackArtist = "";
								trackAlbum = "";
								trackYear = "";
							}
							trackShoutcast = "";
							trackDescription = pending.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							infoTask = null;

							showDialog(DIALOG_TRACK_INFO);
						}
					};
					// Asset files are opened from the playlist folder: with folder "sounds" and
					// uri "a.mp3" the path is "sounds/a.mp3", and an empty folder leaves the uri
					// as is.
					if(pending.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;
						try
						{
							AssetManager assets = getAssets();

							String subPath = pending.uri;
							String subdir = playlist != null ? playlist.folder : null;
							if(subdir != null && !"".equals(subdir))
							{
								subPath = subdir + "/" + subPath;
							}

							AssetFileDescriptor afd = assets.openFd(subPath);
							assetTask.execute(afd);
						}
						catch(IOException e)
						{
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if(handler != null) handler.post(new Runnable()
							{
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);

									pendingItem = null;
									infoTask = null;

									trackTitle = pending.title;
									trackArtist = "";
									trackAlbum = "";
									trackYear = "";
									trackShoutcast = "";
									trackDescription = pending.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;

									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
					else
					{
						// Anything that is neither a live stream nor an asset is read remotely
						// from its uri.
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						infoTask = remoteTask;
						remoteTask.execute(pending.uri);
					}
				}

				break;
		}
	}

	/**
	 * Clears the task and pending item at once, then builds the dialog text on the handler. The
	 * title becomes the item title, two line breaks and the current song title; the trackShoutcast
	 * text lists status, listeners, peak, maximum and bitrate on separate lines.
	 */
	private void showTrackInfo(final AudioItem pending, final TrackInfo2 info)
	{
		infoTask = null;
		pendingItem = null;

		if(handler != null) handler.post(new Runnable()
		{
			public void run()
			{
				removeDialog(DIALOG_GETTING_TRACK_INFO);

				String br = System.getProperty("line.separator");

				// TrackInfo2.empty() is compared by identity, so only that exact instance counts
				// as no metadata and gives the plain title with no trackShoutcast section.
				if(info != null && info != TrackInfo2.empty())
				{
					String desc = info.getSongTitle();
					if(desc.length() > 0) desc = pending.title + br + br + desc;
					else desc = pending.title;

					trackTitle = desc;

					desc = "";
					if(info.status != 0) desc = desc + getString(R.string.metadata_status_online);
					else desc = desc + getString(R.string.metadata_status_offline);

					desc = desc + br + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);

					desc = desc + br + getString(R.string.metadata_peak_listeners, info.peakListeners);

					desc = desc + br + getString(R.string.metadata_max_listeners, info.maxListeners);

					desc = desc + br + getString(R.string.metadata_bitrate, info.bitrate);

					trackShoutcast = desc;
				}
				else
				{
					trackTitle = pending.title;
					trackShoutcast = "";
				}

				trackArtist = "";
				trackAlbum = "";
				trackYear = "";
				trackDescription = pending.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;

				showDialog(DIALOG_TRACK_INFO);

				isNewError(pending.uri);
			}
		});
	}

	protected void onToolbarSwatchReady(int color, int swatchIndex)
	{
		// A color of -1 is ignored, so the last valid toolbar color is kept.
		if(color != -1) toolbarColor = color;
	}

	private boolean isNewError(String html)
	{
		return html != null && !html.equals(lastErrorHtml);
	}

	/**
	 * Playback stops when the user leaves while it plays, but not on rotation: a rotation changes
	 * the display rotation away from the one recorded in onCreate, so the comparison fails and no
	 * stop is sent.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

        if(audioService != null && audioService.isPlaying())
        {
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if(display != null)
            {
                int r = display.getRotation();
                if(rotation == r)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        saveScrollPosition();
		// Cleared on every pause, so only a retain call after this pause can mark the coming
		// destroy as a configuration change.
		retainingConfig = false;
	}

	public void onResume()
	{
		super.onResume();
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	public Object onRetainCustomNonConfigurationInstance()
	{
		// Called during a configuration change before onDestroy, so onDestroy sees the flag and
		// leaves playback running.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The text is kept in statusText for instance state. The title view is looked up lazily
	 * because onStop and playTrack null the cached reference.
	 */
	private void setStatusText(String status)
	{
		statusText = status;

		if(titleView == null) titleView = findViewById(R.id.track_title);
		if(titleView != null) titleView.setText(status);
	}

    /**
     * Keys here mirror those read in onCreate. The scroll offset is saved only when the info
     * dialog is open and its scroll view exists.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastErrorHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
	
	public void onStop()
	{
		super.onStop();

        // Expandable playlists are written back on stop unless the manager is already saving,
        // which avoids two saves of the same file at once.
        if(playlistExpandable && !Audio266289_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if(cacheTask != null)
        {
	        // The sync task is cancelled so it does not update the list of a stopped activity.
	        cacheTask.cancel(true);
	        cacheTask = null;
        }

		// Both flags are reset so onStart binds again when the screen returns.
		if(bound)
		{
			unbindService(playerConnection);
			bound = false;
			binding = false;
		}
		
        if(audioReceiver != null)
        {
	        broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
	        broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
	        broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

		// View references are dropped here and found again lazily when the views are next used.
		titleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * Stops playback unless a configuration change is in progress, and cancels any track-info
	 * lookup before the activity goes away.
	 */
	public void onDestroy()
	{
		if(audioService != null)
		{
			if(!retainingConfig && audioService.isPlaying())
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}

		if(infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Called when the user leaves with Home or a similar action; playback stops then as well,
	 * unless a configuration change is in progress.
	 */
	protected void onUserLeaveHint()
	{
		if(audioService != null)
		{
			if(!retainingConfig && audioService.isPlaying())
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
	}
	
	/**
	 * The item id carries the track index and the group id picks the action, matching how
	 * onCreateItemContextMenu adds entries. Any handled group returns true, even when a guard
	 * inside skipped the action.
	 */
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int index = menuItem.getItemId();
		if(index == -1) return super.onContextItemSelected(menuItem);

        AudioItem item = null;
        Intent intent = null;

        switch(menuItem.getGroupId())
        {
	        case 6: // Track info
                if(playlist != null)
                {
                    item = playlist.getItem(index);
                    if(item != null)
                    {
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
	        case 1: // Set as ringtone
		        // On newer systems the write-settings permission is needed first. Without it the
		        // request is parked in pendingType and pendingIndex, and the settings screen is
		        // opened.
		        if(ringtoneMenuEnabled)
		        {
			        if(canWriteSettings()) setAsTypeWithPermission(RINGTONE, index);
			        else requestWriteSettings(RINGTONE, index);
		        }
		        break;
			case 2: // Set as notification sound
		        if(notificationMenuEnabled)
		        {
			        if(canWriteSettings()) setAsTypeWithPermission(NOTIFICATION, index);
			        else requestWriteSettings(NOTIFICATION, index);
		        }
		        break;
			case 3: // Set as alarm sound
		        if(alarmMenuEnabled)
		        {
			        if(canWriteSettings()) setAsTypeWithPermission(ALARM, index);
			        else requestWriteSettings(ALARM, index);
		        }
				break;
			case 4: // Share
		        if(shareMenuEnabled)
		        {
					if(playlist != null)
					{
						item = playlist.getItem(index);
						if(item != null)
						{
							String text = buildListeningText(item);
							if(text.length() == 0) text = getString(R.string.listening_to, ThemeHelper.getAppName(this, colorTheme));

			                intent = new Intent(android.content.Intent.ACTION_SEND);
			                intent.setType("text/plain");
			                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		                }
		                else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                }
	                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

	                if(intent != null) startActivity(intent);
		        }
				break;
			// The play intent is wrapped in a PendingIntent and handed to the cache service, which
			// starts playback once the download completes. Each PendingIntent gets its own request
			// code from RequestCodes.next(), so they do not replace one another.
			case 11: // Download and play
                if(playlist != null)
                {
                    item = playlist.getItem(index);
                    if(item != null && item.isCacheable() && !item.type.isLiveStream())
                    {
	                    int id = RequestCodes.next();
	                    Playlist plistForIntent = playlist;
	                    String title = item.title;

	                    Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
	                    playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
	                    playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
	                    if(plistForIntent != null) playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", plistForIntent.id);
	                    playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266289_PlaylistManager.getActionPrefix());
	                    if(title != null && !title.isEmpty()) playIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);

	                    // A second PendingIntent reloads the playlist JSON, so the player can
	                    // rebuild the playlist if this activity is gone by then.
	                    Intent loadIntent = Audio266289_PlaylistManager.createLoadIntent(this, "Audio266289_playlist.json");
	                    playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
	                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

	                    PendingIntent playback = PendingIntent.getService(this, id, playIntent, 0);
	                    if(playback != null)
	                    {
		                    // A bound cache service takes the request directly; otherwise the same
		                    // data goes in an explicit DOWNLOAD intent to AudioCacheService.
		                    if(cacheService != null)
		                    {
			                    cacheService.download(item.uri, false, true, playback);
		                    }
		                    else
		                    {
			                    Intent cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
					                    getApplicationContext(), AudioCacheService.class);
			                    cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", item.uri);
			                    cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
			                    cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", playback);

			                    startService(cacheIntent);
		                    }

		                    getAnalyticsName();
		                    getActivityTitleForAnalytics();
	                    }
	                    else
	                    {
		                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
				                    Toast.LENGTH_LONG).show();
	                    }
                    }
                }
				break;
			case 12: // Download
				if(playlist != null)
				{
					item = playlist.getItem(index);
					// Only cacheable items that are not live streams can be downloaded, for both
					// this case and "download and play".
					if(item != null && item.isCacheable() && !item.type.isLiveStream())
					{
						if(cacheService == null)
						{
							Intent cacheIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", item.uri);
							cacheIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
						else cacheService.downloadFile(item.uri);
					}
				}
				break;
			case 13: // Cancel download
				// Cancelling needs a bound cache service; without one this does nothing.
				if(playlist != null && cacheService != null)
				{
					item = playlist.getItem(index);
					if(item != null)
					{
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			case 14:
			case 15: // Play
				playTrack(index);
                getAnalyticsName();
                getActivityTitleForAnalytics();
				break;
			case 16: // Pause
				// Pause and stop act only when the service is on this playlist and the row is its
				// current track, so a long press on another row cannot stop unrelated playback.
				if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index))
				{
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17: // Stop
				if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index))
				{
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// For the current track the live player is reset and its stored position zeroed. Any
			// other track only has its stored position zeroed, keyed by playlist.getUri(index), and
			// that needs a cache service.
			case 18: // Reset playback position
				if(audioService != null && playlist != null)
				{
					boolean refresh = false;
					if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index))
					{
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						audioService.reset();
						if(cacheService != null) cacheService.setItemSize(playlist.getUri(index), 0);
						refresh = true;
					}
					else if(cacheService != null)
					{
						cacheService.setItemSize(playlist.getUri(index), 0);
						refresh = true;
					}

					// Only a refresh of the whole list makes the reset position visible on the
					// row.
					if(refresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19: // Delete cached file
                if(playlist != null)
                {
                    item = playlist.getItem(index);
                    if(item != null)
                    {
                        // Without a bound cache service the delete is sent as a DELETE intent to
                        // AudioCacheService.
                        if(cacheService != null) cacheService.deleteCachedFile(item.uri);
                        else
                        {
                            Intent intent2 = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.evretec.ringtones.extra.FROM_URI", item.uri);
                            startService(intent2);
                        }
                    }
                }
				break;
			default:
				return super.onContextItemSelected(menuItem);
        }

		return true;
	}

    private boolean isPlaylistPlaying()
    {
        // True when the service is playing this activity's playlist
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }
    
    /**
     * Below API 23 (M) there is no runtime write-settings permission, so the check returns true.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * This request code stays apart from the set-as codes 1 to 3 used for the storage permission.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Stores the request, then asks in a dialog. OK opens the system write-settings screen for
     * this package, and onActivityResult resumes from there; Cancel or dismiss clears the pending
     * request.
     */
    private void requestWriteSettings(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;

        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evretec.ringtones"));

                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch(requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                // The result code is not used; the permission is checked again directly, and a
                // granted one continues with the storage permission step for the parked request.
                if(canWriteSettings())
                {
                    if(pendingType != -1 && pendingIndex != -1)
                    {
                        setAsTypeWithPermission(pendingType, pendingIndex);
                    }
                }
                else // Permission was denied
                {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Second step of a set-as request. Without storage permission it asks, with the sound type as
     * request code, after a rationale dialog if the system calls for one. With permission it maps
     * the type to a RingtoneManager constant, calls setAsType and clears the pending request.
     */
    private void setAsTypeWithPermission(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;

        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio266289.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            switch(type)
            {
                case RINGTONE:
                    setAsType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION:
                    setAsType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM:
                    setAsType(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

	/**
	 * Transport and mode buttons. Play hands the playlist to the service and starts at the
	 * playlist's current index, or at 0 when there is no playlist.
	 */
	public void onClick(View button)
	{
	    if(button != null)
	    {
            final int id = button.getId();

            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    
                    getAnalyticsName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id ==  R.id.pause)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id ==  R.id.stop)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id ==  R.id.prev)
            {
                // When the service is playing this playlist, previous and next go to the service.
                // Otherwise only the playlist's cursor moves, and the list is redrawn to show the
                // new current row.
                if(isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if(id ==  R.id.next)
            {
                if(isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if(id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch(repeat)
                {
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
	 * Gives the manager a playlist holding only path, modes and id, then passes the track array
	 * ids so the manager service fills it. SAVE_AFTER_EXPANDING asks it to write the JSON file
	 * afterwards, and the spinner runs until PLAYLIST_EXPANDED or ERROR arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.evretec.ringtones.Audio266289.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio266289_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio266289/playlist_89";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();

		Audio266289_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266289_track_files);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266289_track_titles);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266289_track_descriptions);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266289_track_types);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266289_playlist.json");
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshProgress();
	}

	/**
	 * Asks the manager to read the saved JSON file, passing the maximum age in milliseconds. The
	 * reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.evretec.ringtones.Audio266289.PlaylistManager.action.LOAD", null, this,
				Audio266289_PlaylistManager.class);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266289_playlist.json");
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

    /**
     * The adapter is created once and later only given the new playlist, so the RecyclerView keeps
     * its adapter across reloads; the saved scroll row is restored after that.
     */
    private void refreshList()
    {
    	if(recyclerView == null) return;

	    if(recyclerView.getAdapter() == null)
	    {
		    recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				    R.layout.audio_list_row_audio266289));
	    }
	    else
	    {
		    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		    if(adapter != null) adapter.setPlaylist(playlist);
	    }
	    restoreScrollPosition();

	    if(playlist != null && audioService != null)
	    {
	        // A pending auto-play starts only if the service is stopped, or is paused on a
	        // different playlist. Either way the request is cleared, so it runs at most once.
	        if(autoPlayTrack >= 0)
	        {
				boolean playing = playlist.matches(audioService.getPlaylist());
			    if(audioService.isStopped() || (audioService.isPaused() && !playing))
			    {
					playTrack(autoPlayTrack);
			    }
		        autoPlayTrack = -1;
		        autoPlayPending = false;
	        }
	        else if(autoPlayPending)
	        {
				boolean playing = playlist.matches(audioService.getPlaylist());
			    if(audioService.isStopped() || (audioService.isPaused() && !playing)) // Restart as soon as playlist is expanded
			    {
					playTrack(0);
			    }
			    autoPlayPending = false;
		    }
	    }
    }

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// A matching, non-empty playlist already in the service replaces the local one, so both
		// share the current index and state. If the service has no tracks it gets this playlist; a
		// different, non-empty service playlist is left untouched.
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			bound = true;

			if(playlist != null && audioService != null)
			{
				Playlist playlistForService = audioService.getPlaylist();
				if(playlistForService != null && playlistForService.size() != 0)
				{
					if(playlist.matches(playlistForService))
					{
						playlist = playlistForService;

						audioService.playerType = 1;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) adapter.setPlaylist(playlistForService);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}

				// Auto-play also runs here, since the service may connect after refreshList has
				// already run without it.
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		public void onServiceDisconnected(ComponentName name)
		{
			bound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cache service switches to the shared "audio_cache.dat" file and merges in this
			// screen's own cache file.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio266289_cache.dat");
		}

		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			playlistLoader = null;
		}
	};

    /**
     * Each run flips the current-time view between visible and invisible, which makes the time
     * blink; nothing happens until that view has been found.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so posted runnables run there and may touch
     * views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Updates the seek bar and time label from the service, then reschedules itself every 1000 ms
     * through the seek bar while playback continues. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if(audioService == null) return;

            if(seekBar != null)
            {
                int pos = audioService.getPosition();
                if(pos != -1)
                {
                    seekBar.setProgress(pos);

                    if(currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
                    if(currentTimeView != null) currentTimeView.setText(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);

                    if(currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
                    if(currentTimeView != null) currentTimeView.setText("0:00");
                }

                if(audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
	
	/**
	 * bound is true while connected; binding marks a bind request that has not finished. onStop
	 * resets both.
	 */
	private boolean bound = false;
	private boolean binding = false;
	
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.evretec.ringtones.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every service broadcast is ignored unless the service is playing this activity's
            // playlist, so another screen's playback does not change these rows.
            if(!isPlaylistPlaying()) return;

            if("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action))
            {
                @SuppressWarnings("unused")
                String state = intent.getStringExtra("com.evretec.ringtones.extra.STATE");
                @SuppressWarnings("unused")
                int playerType = intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);

                // Any state change redraws all rows, so play and pause markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
            else if("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    int pos = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);

                    if(currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
                    if(currentTimeView != null) currentTimeView.setText(TimeFormatter.format(pos));
                }
            }
            else if("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.evretec.ringtones.broadcast.ERROR".equals(action))
            {
                // Service errors show in the title view through setStatusText, so they are also
                // kept across recreation.
                String msg = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");
                if(msg != null) setStatusText(msg);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
        }
    }

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.evretec.ringtones.Audio266289.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
			    // Computed before the playlist field is replaced, because it compares the
			    // service's playlist with the old playlist. It is true when the service has no
			    // playlist or matches the old one.
			    boolean retainCurrentItem = audioService != null
                         && (audioService.getPlaylist() == null
                         || audioService.getPlaylist().matches(playlist));

                // The loaded playlist takes the stored repeat and shuffle modes, so a reload does
                // not undo the user's choice.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio266289_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    attachPlaylistToService(playlist);

                    refreshList();

                    // The loaded playlist is written straight back through the manager with
                    // savePlaylist.
                    savePlaylist();

		            if(retainCurrentItem)
		            {
			            audioService.setPlaylist(playlist);
			            audioService.playerType = 1;
		            }
	            }
            }
			else if("com.evretec.ringtones.Audio266289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist, so a full expansion starts; its result arrives as
				// PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if("com.evretec.ringtones.Audio266289.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
                boolean retainCurrentItem = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio266289_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    attachPlaylistToService(playlist);

                    refreshList();

		            if(retainCurrentItem)
		            {
			            audioService.setPlaylist(playlist);
			            audioService.playerType = 1;
		            }
	            }

				// The spinner is stopped even if the manager had no playlist to return.
				stopRefreshProgress();
			}
			else if("com.evretec.ringtones.Audio266289.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.evretec.ringtones.Audio266289.PlaylistManager.broadcast.ERROR".equals(action))
			{
                String status = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING is acted on, by stopping the
                    // spinner.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch(ps)
                    {
                        case ERROR_EXPANDING:
	                        stopRefreshProgress();
                            break;
                    }
                }
			}
		}
	}

	/**
	 * Hands a freshly loaded playlist to the player service. If the service is on another playlist
	 * that does not match this one, it is left alone. Callers assign the playlist field first, so
	 * matches compares against the loaded playlist itself.
	 */
	private void attachPlaylistToService(Playlist loadedPlaylist)
	{
		if(audioService != null && loadedPlaylist != null)
		{
			Playlist playlistForService = audioService.getPlaylist();
			if(playlistForService != null)
			{
				Playlist.prepare();
				if(!playlistForService.matches((Object) playlist))
				{
					// The service is on some other playlist, so nothing is changed.
					if(!playlistForService.matches(loadedPlaylist)) return;

					// Keep the track the service is on selected in the loaded playlist
					int index = playlistForService.getCurrentIndex();
					// When the service's index does not point at its current item in the loaded
					// playlist, the item is found by identity and then by uri. For example, a
					// reordered list moves index 3 to wherever that uri now sits, and -1 if it is
					// gone.
					if(index == -1 || !AudioItem.areSame(loadedPlaylist.getItem(index),
							audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if(item != null)
						{
							index = loadedPlaylist.indexOf(item);
							if(index == -1) index = loadedPlaylist.indexOfUri(item.uri);
						}
						else index = -1;
					}
					// Set index if index is valid
					if(loadedPlaylist.isValidIndex(index)) loadedPlaylist.setCurrentIndex(index);
				}
				// The service's playback state is copied onto the loaded playlist before the
				// service takes it over.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached also when the service had no playlist at all, so a first load always ends up
			// in the service.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 1;
		}
	}

    /**
     * Updates the service, the playlist and the stored preference together. getRepeatMode reads
     * the preference first, so the stored value is the one later screens use.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if(audioService != null) audioService.setRepeatMode(mode);

        if(playlist != null) playlist.repeatMode = mode;

        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", 0);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes at once, so a following getRepeatMode call already sees the new
                // mode.
                editor.commit();
            }
        }

        makeToast(message);
    }

    /**
     * Mirrors setRepeatMode for the shuffle mode, under the SHUFFLE_MODE key.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if(audioService != null) audioService.setShuffleMode(mode);

        if(playlist != null) playlist.shuffleMode = mode;

        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", 0);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("SHUFFLE_MODE", mode.name());
                editor.commit();
            }
        }

        makeToast(message);
    }

    /**
     * One Toast is reused and its text replaced, so fast taps on the mode buttons replace the
     * message instead of queuing several toasts. A null or empty message shows nothing.
     */
    private void makeToast(String message)
    {
        if(message != null && message.length() > 0 && message != null && message.length() > 0)
        {
            if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

	private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
	{
        // OK and Cancel share one listener, which tells them apart by the which argument; a
        // dismiss goes to the cancel listener.
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
        dialog.show();
	}

	/**
	 * Checks in order: storage mounted, playlist present, index valid, not a live stream, and
	 * phone hardware for ringtones. Each failure shows a toast. On success SetRingtoneService gets
	 * the item, its folder and the RingtoneManager type, and it reports back by broadcast.
	 */
	private void setAsType(int trackIndex, int targetType)
	{
		if(isExternalStorageMounted())
		{
			if(playlist != null)
			{
				AudioItem item = null;
				if(playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}

				if(item != null)
				{
					if(item.type.isLiveStream()) // Live shoutcast streams are treated differently
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getTypeName(targetType)), Toast.LENGTH_LONG).show();
						return;
					}

					if(!hasPhoneService() && targetType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", targetType);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getTypeName(targetType)), Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException, and setAsType passes only these three.
	 */
	private String getTypeName(int type)
	{
		int string;
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				string = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				string = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				string = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(string);
	}

	/**
	 * With no menu item yet, the request is recorded in refreshInProgress, and onCreateOptionsMenu
	 * starts it once the item exists.
	 */
	private void startRefreshProgress()
	{
		boolean defer = true;
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			defer = false;
		}
		refreshInProgress = defer;
	}

	private void stopRefreshProgress()
	{
		if(refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshInProgress = false;
	}

	private boolean hasPhoneService()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE hides
		// the ringtone option and blocks setting one.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    /**
     * Returning to an expandable playlist re-runs whatever the manager last finished: EXPANDED
     * expands again and SAVED reloads a copy up to a day old. Other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

	    if(playlistExpandable)
	    {
            AdManager.reset();
            PlaylistStatus status = Audio266289_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if(status == PlaylistStatus.SAVED) loadPlaylist(DateUtils.DAY_IN_MILLIS);
	    }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored preference comes first. The playlist, the service and OFF serve as fallbacks
        // only when no preferences object is returned.
        Playlist.RepeatMode mode = loadRepeatMode();
        if(mode == null)
        {
            if(playlist != null) mode = playlist.repeatMode;
            else if(audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if(mode == null)
        {
            if(playlist != null) mode = playlist.shuffleMode;
            else if(audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", 0);
        // A missing key yields OFF. A stored name that is not a RepeatMode constant makes valueOf
        // throw IllegalArgumentException.
        if(prefs != null) mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return mode;
    }

    /**
     * A missing key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        // A stored name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", 0);
        if(prefs != null) mode = Playlist.ShuffleMode.valueOf(prefs.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return mode;
    }

    private void restoreScrollPosition()
    {
        // Scroll position lives in this activity's private preferences under listIndex, and
        // defaults to the top row.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    private void saveScrollPosition()
    {
        if(layoutManager != null)
        {
            // -1 means no row is fully visible, for example on an empty list, so 0 is stored
            // instead.
            int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstItemPosition == -1) firstItemPosition = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", firstItemPosition);
                    editor.commit();
                }
            }
        }
    }

	/**
	 * The playlist to save is passed through the manager's setCurrentPlaylist rather than the
	 * intent; only the file name travels as an extra.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.evretec.ringtones.Audio266289.PlaylistManager.action.SAVE", null, this, Audio266289_PlaylistManager.class);
		intent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266289_playlist.json");
		Audio266289_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    /* Called when the user presses a list item */
	@Override
	public final void onItemClick(int index)
    {
        // Negative indexes are ignored; any other index goes to playTrack.
        if(index < 0) return;

        playTrack(index);

        getAnalyticsName();
        getActivityTitleForAnalytics();
    }

	/**
	 * Group ids 1 to 4 and item id equal to the track index match the cases in
	 * onContextItemSelected. The ringtone entry is added only on devices with phone service.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if(playlist != null && playlist.isValidIndex(index))
        {
        	AudioItem item = playlist.getItem(index);
            if(item != null) menu.setHeaderTitle(item.title);
			else menu.setHeaderTitle(R.string.audio_context_menu_title);

	        if(ringtoneMenuEnabled && hasPhoneService()) menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

	        if(notificationMenuEnabled) menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

			if(alarmMenuEnabled) menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

			if(shareMenuEnabled) menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

	/**
	 * The request code is the sound type from setAsTypeWithPermission, and pendingIndex supplies
	 * the track. The pending request is cleared afterwards whether permission was granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch(requestCode)
		{
			case RINGTONE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsType(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsType(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsType(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	private int rotation = -1;

	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the path the
	 * service gives for it.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * The playlist's current index is set before the item is looked up. The item comes from the
	 * adapter, so an index past the adapter's data gives no playback.
	 */
	private void playTrack(int index)
	{
		if(playlist != null) playlist.setCurrentIndex(index);

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem nextItem = adapter != null ? (AudioItem)((PlaylistAdapter)adapter).getItem(index) : null;
		if(nextItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", index);
			startService(intent);

			// The title view is dropped so the next lookup finds it again after the row change.
			titleView = null;
			if(!bound)
			{
				binding = true;
				// If not yet bound, the play intent itself is used for binding, so the service can
				// connect even when play is tapped before onStart's bind completes.
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
		}
	}

	// Brings the cache state of each track in line with the cached files and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, since the task reads the playlist, player and cache service
		 * through this reference.
		 */
		Audio266289 activity;

		/**
		 * With a player bound it unpins cached items whose file is missing or caching is off, and
		 * pins downloaded items whose file exists. It starts queued downloads when auto-download
		 * is on and sets the current item to STREAMING, PLAYING or PAUSED. Without a player only
		 * the pin fix-ups run; the result says whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if(playlist != null && activity.cacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean canDownload = CacheSettings.isAutoDownloadEnabled();
				if(activity.audioService != null)
				{
					boolean servicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another playlist, items are compared against
					// AudioItem.empty() instead of a real current item.
					AudioItem currentItem = servicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item == null) continue;

						String uri = item.uri;
						boolean isCurrent = item.matches(currentItem);
						if(activity.cacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							if(cacheItem.pinned)
							{
								if(!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)))
								{
									activity.cacheService.setItemPinned(uri, false);
									changed = true;
								}
							}
							else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
								{
									activity.cacheService.setItemPinned(uri, true);
								}
								else
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState status = cacheItem.state;
							if(canDownload && status == CacheItem.CacheState.QUEUED)
							{
								if(item.isCacheable() && !item.type.isLiveStream()) activity.cacheService.downloadFile(item.uri);
							}
							else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!servicePlaylist || !isCurrent))
							{
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						if(servicePlaylist && isCurrent)
						{
							CacheItem.CacheState status;
							if(activity.audioService.isPlaying())
							{
								if(activity.audioService.isStreaming()) status = CacheItem.CacheState.STREAMING;
								else status = CacheItem.CacheState.PLAYING;
							}
							else if(activity.audioService.isPaused())
							{
								status = CacheItem.CacheState.PAUSED;
							}
							else continue;

							activity.cacheService.setItemStatus(uri, status);
							changed = true;
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item == null) continue;

						String uri = item.uri;
						if(activity.cacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							if(cacheItem.pinned)
							{
								if(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) continue;

								activity.cacheService.setItemPinned(uri, false);
							}
							else
							{
								if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;

								if(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
								{
									activity.cacheService.setItemPinned(uri, true);
								}
								else
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// Rows are redrawn only when something changed and the task was not cancelled, for
			// example after onStop.
			if(!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
}
