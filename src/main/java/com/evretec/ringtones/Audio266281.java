/*
 * Runs a soundboard screen: it gets a playlist of bundled tracks, shows it in a RecyclerView and
 * drives a bound playback service by sending it start-service intents for that service's play,
 * pause, stop, next and previous actions. A separate playlist manager service loads a saved
 * playlist or builds it from resource arrays, then reports back through local broadcasts.
 * PlaylistManagerReceiver turns each result into a new playlist and hands it to both the list
 * adapter and the playback service. Context-menu entries export a track as a ringtone,
 * notification or alarm sound after a write-settings check and a storage-permission check; the
 * request waiting on those checks is held in permissionRequestCode and pendingIndex. Track-info
 * dialogs are filled by background tasks through callbacks, and their text fields survive
 * recreation through the saved instance state. Receivers and the service binding are set up in
 * onStart and released in onStop.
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
import android.support.v7.app.AlertDialog;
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
 * Serves as the click, row-click and context-menu listener that refreshList passes to
 * PlaylistAdapter, so button presses, row taps and row menus all come back to methods of this
 * activity.
 */
public class Audio266281 extends AndromoActivity implements View.OnClickListener,
																												PlaylistAdapter.ItemClickListener,
																												PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	/**
	 * Static, so one checker instance is shared by every instance of this activity;
	 * isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

	@Override
	public String [] getParentClassNamesArray()
	{
		return Audio266281.this.getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Soundboard";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio266281_activity_title );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable( this, "material" );
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		// The layout must contain the recycler view, because onCreate uses it without a null
		// check; the title and time views are looked up lazily and may be absent.
		setContentView( R.layout.audio_main );
	}

	/**
	 * -1 means the theme color has not been resolved yet; onCreate fills it in once from
	 * ThemeHelper, and the share fallbacks use it to get the app name.
	 */
	int themeColor = -1;
	/**
	 * Request code of a ringtone export that is waiting for a permission answer, or -1 when none
	 * is waiting; it is reset after every grant, denial or cancel.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Playlist index of the track whose export is waiting on a permission answer; -1 when nothing
	 * is pending. It is always set and cleared together with permissionRequestCode.
	 */
	private int pendingIndex = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private PlaylistLoader playlistTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private String statusText;
	AudioItem trackInfoItem;
	/**
	 * Declared volatile so that a value written by the stream-info error callback, on whichever
	 * thread it runs, is visible when isNewErrorHtml reads it on the main thread.
	 */
	volatile String lastErrorPage;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable and is kept across recreation.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * A deferred start request for the refresh animation: it is true when startRefreshAnimation
	 * ran before the menu item existed, so onCreateOptionsMenu can start the animation later.
	 */
	private boolean refreshAnimating;
	private MenuItem refreshItem;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Toast toast = null;
	private int primaryTextColor = -536870913;
	private int secondaryTextColor = -536870913;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, so that onDestroy and onUserLeaveHint can
	 * tell a recreation from a real exit and leave playback running; onPause clears it.
	 */
	private boolean configChanging;
	private AudioService audioService;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	TrackInfoTask trackInfoTask;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheService cacheService;

	private View trackInfoView;

	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards. It then
	 * restores the saved scroll row and, if the service is bound, uses up one pending auto-play
	 * request. A track index in autoPlayTrack wins over autoPlayFirst. Playback starts only when
	 * the service is stopped, or is paused on a different playlist, so a track the user paused on
	 * this playlist is not restarted.
	 */
	private void refreshList()
	{
		// Receivers can call this before onCreate has found the recycler view; in that case there
		// is nothing to fill.
		if ( recyclerView == null )
			return;
		if ( recyclerView.getAdapter() == null )
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio266281 ) );
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
				adapter.setPlaylist( playlist );
		}
		// Runs after the adapter has its rows, so the saved index points at a row that exists.
		restoreScrollPosition();
		if ( playlist != null && audioService != null )
		{
			// Example: a launch intent carrying AutoPlayTrack=3 with the service stopped calls
			// playTrack(3). The field then becomes -1, so later refreshes do not replay the track.
			if ( autoPlayTrack >= 0 )
			{
				Playlist loadedPlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs( loadedPlaylist );
				if ( audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ) )
					playTrack( autoPlayTrack );
				autoPlayTrack = -1;
			}
			else if ( autoPlayFirst )
			{
				Playlist loadedPlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs( loadedPlaylist );
				if ( audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ) )
					playTrack( 0 );
			}
			// Cleared even when no playback started, so a request to auto-play the first track
			// fires at most once per bound service.
			autoPlayFirst = false;
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Puts the content ad into the contentAdLayout container again once the base class's
		// delayed load has run.
		AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}

	/**
	 * Each tick flips blinkVisible and applies the previous value, so the time label alternates
	 * between visible and invisible from one tick to the next.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer( new Runnable()
	{
		public void run()
		{
			if ( currentTimeView != null )
			{
				currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
				blinkVisible = !blinkVisible;
			}
		}
	} );

	/**
	 * Reads the service position into the seek bar and time label, then reposts itself after 1000
	 * ms, but only while the service reports that it is playing. The loop therefore stops by
	 * itself once playback stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if ( audioService == null )
				return;
			if ( seekBar != null )
			{
				int position = audioService.getPosition();
				// A position of -1 means the service has no position: the label shows 0:00 and the
				// bar is given -1.
				if ( position != -1 )
				{
					seekBar.setProgress( position );
					if ( currentTimeView == null )
						currentTimeView = findViewById( R.id.time_current );
					if ( currentTimeView != null )
						currentTimeView.setText( TimeFormatter.format( position ) );
				}
				else
				{
					seekBar.setProgress( position );
					if ( currentTimeView == null )
						currentTimeView = findViewById( R.id.time_current );
					if ( currentTimeView != null )
						currentTimeView.setText( "0:00" );
				}
				if ( audioService.isPlaying() )
					seekBar.postDelayed( progressUpdater, 1000 );
			}
		}
	};

	/**
	 * onStart overwrites this from PodcastPreferences. The intents and service fields set in this
	 * class use the literal player type 1 instead.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds and which of the
	 * groups 1–4 onContextItemSelected acts on.
	 */
	private boolean showShareAction = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;

	/**
	 * Marks the index as current in the activity's playlist, hands that playlist to the service
	 * and sends a play intent carrying the index. The current index is changed before the checks,
	 * so it moves even when nothing plays because the adapter has no item there or the service is
	 * not bound yet. recyclerView is used without a null check, so this may only be called after
	 * onCreate.
	 */
	private void playTrack( int index )
	{
		if ( playlist != null )
			playlist.setCurrentIndex( index );
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem( index ) : null;
		if ( item == null )
			return;
		if ( audioService == null )
			return;
		audioService.setPlaylist( playlist );
		// Player type 1 matches the PLAYER_TYPE extra that onStart and onClick send.
		audioService.playerType = 1;
		audioService.setAutoPlay( false );
		Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
		intent.putExtra( "com.evretec.ringtones.extra.TRACK_INDEX", index );
		this.startService( intent );
		// Cleared so that the next setTitleText looks the title view up again.
		titleView = null;
		// Without a live binding, it binds with the same play intent, so onServiceConnected can
		// sync the playlist once the service is connected.
		if ( !serviceBound )
		{
			serviceStarted = true;
			bindService( intent, playbackConnection, BIND_AUTO_CREATE );
		}
	}

	/**
	 * Track index taken from the AutoPlayTrack extra on a fresh launch, or -1 for none.
	 * refreshList or onServiceConnected uses it, whichever one first has both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayFirst;

	private boolean blinkVisible = false;
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		// Gets the service out of the binder and reconciles playlists. A service with no tracks
		// receives the activity's playlist. A service holding the same playlist has its object
		// adopted, so the current index and state shown match what is playing. A service holding a
		// different non-empty playlist is left alone. After that, any pending auto-play request
		// runs.
		@Override
		public void onServiceConnected( ComponentName componentName, IBinder binder )
		{
			audioService = (AudioService) ( (ServiceBinder) binder ).serviceRef.get();
			serviceBound = true;
			// The playlist may still be loading in the manager. In that case auto-play waits until
			// refreshList runs with both the playlist and the service present.
			if ( playlist == null || audioService == null )
				return;
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist == null || servicePlaylist.size() == 0 )
			{
				// If the service doesn't have a playlist, give it the activity's.
				audioService.setPlaylist( playlist );
				audioService.playerType = 1;
				audioService.setAutoPlay( false );
			}
			else if ( playlist.isSameAs( servicePlaylist ) )
			{
				// If the service has the same playlist loaded as this activity, then
				// let's synchronize with the service.
				playlist = servicePlaylist;
				audioService.playerType = 1;
				audioService.setAutoPlay( false );
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if ( adapter != null )
					adapter.setPlaylist( servicePlaylist );
			}
			if ( autoPlayTrack >= 0 )
			{
				playTrack( autoPlayTrack );
				autoPlayTrack = -1;
				autoPlayFirst = false;
				return;
			}
			if ( autoPlayFirst )
			{
				playTrack( 0 );
				autoPlayFirst = false;
			}
		}

		@Override
		public void onServiceDisconnected( ComponentName componentName )
		{
			// audioService is kept here; only the flag changes, so onStart can bind again.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName componentName, IBinder binder )
		{
			cacheService = (AudioCacheService) ( (ServiceBinder) binder ).serviceRef.get();
			cacheServiceBound = true;
			cacheService.selectFile( "audio_cache.dat" );
			cacheService.mergeAndDelete( "Audio266281_cache.dat" );
		}

		@Override
		public void onServiceDisconnected( ComponentName componentName )
		{
			cacheServiceBound = false;
			playlistTask = null;
		}
	};

	private void setTitleText( String text )
	{
		// Storing the text in statusText lets onSaveInstanceState keep it, and onCreate puts it
		// back after recreation.
		statusText = text;
		if ( titleView == null )
		{
			titleView = findViewById( R.id.track_title );
		}
		if ( titleView != null )
			titleView.setText( text );
	}

	@Override
	public final void onItemClick( final int index )
	{
		// A negative index is how the adapter reports a row with no position, so it is ignored.
		if ( index < 0 )
			return;
		playTrack( index );
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu( final ContextMenu menu, final int index )
	{
		// The group id (1–4) encodes the action and the item id encodes the playlist index;
		// onContextItemSelected decodes both. The ringtone entry appears only when hasTelephony
		// reports a phone radio or cannot tell.
		if ( playlist == null )
			return;
		if ( !playlist.isValidIndex( index ) )
			return;
		AudioItem item = playlist.getItem( index );
		if ( item != null )
			menu.setHeaderTitle( item.title );
		else
			menu.setHeaderTitle( R.string.audio_context_menu_title );

		if ( ringtoneEnabled && hasTelephony() )
			menu.add( 1, index, 0, R.string.audio_context_menu_ringtone );
		if ( notificationEnabled )
			menu.add( 2, index, 0, R.string.audio_context_menu_notification_sound );
		if ( alarmEnabled )
			menu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound );
		if ( shareEnabled )
			menu.add( 4, index, 0, R.string.audio_context_menu_share );
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// Restores track-info and status state from the bundle, reads the auto-play index only on
		// a fresh launch, and then picks one of three playlist paths. An expandable playlist is
		// loaded asynchronously by the manager. A plain one is built at once from the resource
		// arrays. If the manager is already busy, this screen only waits for its broadcast.
		super.onCreate( savedInstanceState );

		broadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio266281_activity_title );

		recyclerView = findViewById( R.id.recycler );
		// recyclerView is used here without a null check, so the layout must provide the recycler
		// id.
		recyclerView.setHasFixedSize( true );

    layoutManager = new LinearLayoutManager( this );

		recyclerView.setLayoutManager( layoutManager );

		// The theme color is resolved only on the first creation, while the field still has its -1
		// placeholder.
		if ( themeColor == -1 )
			themeColor = ThemeHelper.getThemeColor( this );

		boolean gettingTrackInfo = false;
		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			lastErrorPage = savedInstanceState.getString( "LastBad7Html" );
			trackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			// A parcelled item in the bundle means a track-info fetch was still running when the
			// state was saved.
			gettingTrackInfo = trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null )
				setTitleText( statusText );
			// Carries over a refresh animation that had been requested before the menu existed.
			refreshAnimating = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		Intent intent = this.getIntent();
		// The auto-play index is read only when there is no saved state, so a rotation does not
		// restart the track from the launch intent.
		if ( intent != null && savedInstanceState == null )
		{
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			boolean fromNotification = intent.getBooleanExtra( "fromNotification", false );
		}
		// Only an explicit track index from the intent triggers auto-play here; first-track
		// auto-play stays off.
		autoPlayFirst = false;

		// Loading is started only when the manager is not already loading or expanding this
		// playlist, so no second request is queued behind a running one.
		if ( !Audio266281_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio266281_track_types, R.array.Audio266281_track_files );
			if ( playlistExpandable )
			{
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, a one-day maximum age. While a track-info
				// dialog is shown or being fetched, a maximum age of 0 is passed instead.
				loadPlaylist( !showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000 : 0 ); // 24 hours max age
			}
			else
			{
				// Build the playlist directly from the bundled track arrays.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.path = "Audio266281/playlist_81";
				Playlist.PlaylistExpander tracks = expander.addTracks( this, R.array.Audio266281_track_files,
																R.array.Audio266281_track_titles, R.array.Audio266281_track_descriptions,
																R.array.Audio266281_track_types );
				tracks.source = Playlist.PlaylistSource.MANUAL;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = this.getClass().getName();
				// Built synchronously from the arrays, so the list can be shown at once without a
				// manager round trip.
				playlist = tracks.build();
				refreshList();
			}
		}
		else
		{
			// With the manager busy, the expandable flag is recomputed only on a fresh launch; on
			// recreation the bundle has already restored it together with needRefreshAction.
			if ( savedInstanceState == null )
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable( this, R.array.Audio266281_track_types,
																														R.array.Audio266281_track_files );
			}
			// The playlist manager is already working on this playlist.
			if ( Audio266281_PlaylistManager.isExpanding( this ) )
			{
				// Start the refresh animation.
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

		// The rotation at creation is kept so onPause can tell whether a pause comes from rotating
		// the device.
		Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		if ( display != null )
			initialRotation = display.getRotation();
	}

	/**
	 * Created during construction on the main thread, so the runnables posted to it run on the
	 * main thread, where dialogs can be changed.
	 */
	private final Handler handler = new Handler();

	/**
	 * Stays -1 until onCreate reads the display rotation; onPause compares against it.
	 */
	private int initialRotation = -1;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Called only when the activity is being recreated for a configuration change, which is
		// why this is where the recreation flag is set.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private boolean isPlayingPlaylist()
	{
		// True only when the service, the activity's playlist and a matching service playlist all
		// exist. The receiver uses it to ignore broadcasts about other screens' playlists, and
		// prev/next use it to choose between the service and a local step.
		return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
	}

	private static String getAnalyticsEventName()
	{
		// Example: "Soundboard".toLowerCase() gives "soundboard", so the result is
		// "soundboard_event".
		return  "Soundboard".toLowerCase() + "_event";
	}

	@Override
	public void onClick( View view )
	{
		// Dispatches on the view id. Play, pause and stop do nothing until the service is bound.
		if ( view == null )
			return;

		switch ( view.getId() )
		{
		case R.id.play:
		{
			if ( audioService == null )
				return;
			audioService.setPlaylist( playlist );
			audioService.playerType = 1;
			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			// With no playlist the index falls back to 0; otherwise play resumes from the
			// playlist's current index.
			int index = playlist != null ? playlist.getCurrentIndex() : 0;
			intent.putExtra( "com.evretec.ringtones.extra.TRACK_INDEX", index );
			intent.putExtra( "com.evretec.ringtones.extra.PLAYER_TYPE", 1 );
			this.startService( intent );
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		}

		case R.id.pause:
		{
			if ( audioService == null )
				return;
			Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
			this.startService( intent );
			break;
		}

		case R.id.stop:
		{
			if ( audioService == null )
				return;
			Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
			this.startService( intent );
			break;
		}

		case R.id.prev:
		{
			// When the service is playing this playlist, the service steps back. Otherwise only
			// the local current index moves and the rows redraw, and nothing starts playing.
			if ( isPlayingPlaylist() )
			{
				Intent intent = new Intent( audioService.getPrevAction(), null, this, audioService.getClass() );
				this.startService( intent );
			}
			else if ( playlist != null )
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			break;
		}

		case R.id.next:
		{
			if ( isPlayingPlaylist() )
			{
				Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
				this.startService( intent );
			}
			else if ( playlist != null )
			{
				playlist.next( Playlist.AdvanceReason.MANUAL );
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			break;
		}

		case R.id.indicator_shuffle:
		{
			// Toggles between the two shuffle states; setShuffleMode stores the choice and shows a
			// toast.
			if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode( mode, getString( R.string.audio_shuffle_is_on ) );
			}
			else
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode( mode, getString( R.string.audio_shuffle_is_off ) );
			}
			break;
		}

		case R.id.indicator_repeat:
		{
			Playlist.RepeatMode mode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
			// mode.
			switch ( mode )
			{
			case OFF:
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
										getString( R.string.repeating_current_song ) );
				break;
			case ONE_TRACK:
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
										getString( R.string.repeating_all_songs ) );
				break;
			case ALL_TRACKS:
				setRepeatMode( Playlist.RepeatMode.OFF,
										getString( R.string.repeat_is_off ) );
				break;
			}
			break;
		}
		}
	}

	/**
	 * Ids passed to showDialog: the first names the filled track-info dialog, the second the
	 * progress dialog shown while the info is fetched.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
		// A missing TelephonyManager counts as having telephony; only a device that reports
		// PHONE_TYPE_NONE is treated as having none, and then the ringtone entry is hidden and
		// refused.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks, in this order, that external storage is mounted, that a playlist exists, that the
	 * index holds an item, that the item is not a live stream and, for ringtones, that the device
	 * has telephony. Each failure shows a toast naming the sound type. When every check passes,
	 * SetRingtoneService is started with the item, the playlist folder and the type.
	 * getRingtoneTypeName throws for other types, so callers pass only the alarm, notification or
	 * ringtone constants.
	 */
	private void setRingtoneOfType( int position, int type )
	{
		if ( isExternalStorageMounted() )
		{
			if ( playlist != null )
			{
				AudioItem item = null;
				if ( playlist.isValidIndex( position ) )
					item = playlist.getItem( position );
				if ( item != null )
				{
					if ( item.type.isLiveStream() )
					{
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( type ) ), Toast.LENGTH_LONG ).show();
						return;
					}

					if ( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE )
					{
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
							return;
					}

					Intent intent = new Intent( this, SetRingtoneService.class );
					intent.putExtra( "com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item );
					intent.putExtra( "com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
					intent.putExtra( "com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type );
					this.startService( intent );
				}
				else
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
			}
			else
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
		}
		else
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( type ) ),
											Toast.LENGTH_LONG ).show();
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals( state );
	}

	private boolean canWriteSettings()
	{
		// From Android M on, writing system settings needs a runtime grant that
		// Settings.System.canWrite reports. Before M there is no runtime check, so true is
		// returned.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			return Settings.System.canWrite( this );
		}
		else
			return true;
	}

	/**
	 * Registered in onStart for the set-ringtone service's success and error actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			final String action = intent.getAction();
			if ( !"com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals( action ) )
				"com.evretec.ringtones.SetRingtoneService.ERROR".equals( action );
		}
	}

	/**
	 * Refreshes the screen from playback broadcasts. A state change redraws the rows, a position
	 * change moves the seek bar and the time label, and an error message replaces the title text.
	 * Broadcasts arriving while another playlist is playing are dropped before any of this.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			final String action = intent.getAction();
			if ( !isPlayingPlaylist() )
				return; // This activity was not the one that set up the playlist that's playing.
			if ( "com.evretec.ringtones.broadcast.STATE_CHANGED".equals( action ) )
			{
				String stateString = intent.getStringExtra( "com.evretec.ringtones.extra.STATE" );
				int playerTypeExtra = intent.getIntExtra( "com.evretec.ringtones.extra.PLAYER_TYPE", 0 );
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else if ( "com.evretec.ringtones.broadcast.POSITION_CHANGED".equals( action ) )
			{
				// Receive time updates.
				if ( seekBar != null )
				{
					int seekPosition = intent.getIntExtra( "com.evretec.ringtones.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( seekPosition );
					if ( currentTimeView == null )
						currentTimeView = findViewById( R.id.time_current );
					if ( currentTimeView != null )
						currentTimeView.setText( TimeFormatter.format( seekPosition ) );
				}
			}
			else if ( "com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
			}
			else if ( "com.evretec.ringtones.broadcast.TRACK_CHANGED".equals( action ) )
			{
			}
			else if ( "com.evretec.ringtones.broadcast.ERROR".equals( action ) )
			{
				String message = intent.getStringExtra( "com.evretec.ringtones.extra.ERROR_MESSAGE" );
				if ( message != null )
					setTitleText( message );
			}
		}
	}

	/**
	 * Reconciles cache entries for the playlist's tracks with the files on disk and the player
	 * state, off the main thread. It returns whether any entry changed, so onPostExecute redraws
	 * the list once rather than once per entry. The activity field must be assigned before
	 * execute, because it is used without a null check.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		Audio266281 activity;

		@Override
		protected Boolean doInBackground( Object... arguments )
		{
			boolean changed = false;
			// Without a playlist or a cache service there is nothing to reconcile, and false is
			// returned.
			if ( activity.playlist == null || activity.cacheService == null )
				return changed;
			boolean cacheEnabled = CacheSettings.isCacheEnabled();
			boolean preCacheEnabled = CacheSettings.isAutoDownloadEnabled();
			if ( activity.audioService == null )
			{
				int size = activity.playlist.size();
				// The cancel flag is checked on every item, so cancel(true) in onStop ends the
				// loop part way through.
				for ( int i = 0; i < size && !isCancelled(); ++i )
				{
					AudioItem item = activity.playlist.getItem( i );
					if ( item == null )
						continue;
					String trackUri = item.uri;
					if ( !activity.cacheService.hasItem( trackUri ) )
						continue;
					CacheItem cacheItem = activity.cacheService.getCacheItem( trackUri );
					// fileExists is false whenever caching is disabled. With caching off, every
					// pinned entry is therefore unpinned and every downloaded entry is reset to
					// NONE.
					boolean fileExists = cacheEnabled ? ( activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
																								new File( activity.cacheService.getFilePath( cacheItem.fileName ) ).exists() ) : false;
					// A pinned entry whose file exists is skipped. Otherwise it is unpinned; a
					// downloaded entry is pinned when its file exists and reset to NONE when it
					// does not.
					if ( cacheItem.pinned )
					{
						if ( fileExists )
							continue;
						activity.cacheService.setItemPinned( trackUri, false );
					}
					else
					{
						if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
							continue;
						if ( fileExists )
							activity.cacheService.setItemPinned( trackUri, true );
						else
							activity.cacheService.setItemStatus( trackUri, CacheItem.CacheState.NONE );
					}
					changed = true;
				}
			}
			else
			{
				boolean playingPlaylist = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
				// When another playlist is playing, the placeholder from AudioItem.empty() stands
				// in for the current item in the isSameAs checks below.
				AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int size = activity.playlist.size();
				for ( int i = 0; i < size && !isCancelled(); ++i )
				{
					AudioItem item = activity.playlist.getItem( i );
					if ( item != null )
					{
						String trackUri = item.uri;
						boolean itemIsCurrent = item.isSameAs( currentItem );
						if ( activity.cacheService.hasItem( trackUri ) )
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem( trackUri );
							if ( cacheItem.pinned )
							{
								boolean doNothing = cacheEnabled ? ( activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
																											new File( activity.cacheService.getFilePath( cacheItem.fileName ) ).exists() ) : false;
								if ( !doNothing )
								{
									activity.cacheService.setItemPinned( trackUri, false );
									changed = true;
								}
							}
							else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
							{
								boolean doNothing = cacheEnabled ? ( activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
																											new File( activity.cacheService.getFilePath( cacheItem.fileName ) ).exists() ) : false;
								if ( doNothing )
									activity.cacheService.setItemPinned( trackUri, true );
								else
									activity.cacheService.setItemStatus( trackUri, CacheItem.CacheState.NONE );
								changed = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued entries start downloading only when auto-download is on and
							// the item is downloadable and not a live stream.
							if ( preCacheEnabled && cacheState == CacheItem.CacheState.QUEUED )
							{
								// Start downloading queued items.
								if ( item.isDownloadable() && !item.type.isLiveStream() )
									activity.cacheService.downloadFile( item.uri );
							}
							else if ( cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING )
							{
								// An entry still marked as playing or streaming that is not the
								// current track of the playing playlist is marked STOPPED.
								if ( !playingPlaylist || !itemIsCurrent )
								{
									activity.cacheService.setItemStatus( trackUri, CacheItem.CacheState.STOPPED );
									changed = true;
								}
							}
						}
						// Runs even when the cache has no entry for the track. The current item is
						// marked STREAMING or PLAYING while playing and PAUSED while paused, and
						// is left unchanged otherwise.
						if ( playingPlaylist && itemIsCurrent )
						{
							// Mirror the player's live state on the current item.
							if ( activity.audioService.isPlaying() )
							{
								activity.cacheService.setItemStatus( trackUri,
										activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING );
								changed = true;
							}
							else if ( activity.audioService.isPaused() )
							{
								activity.cacheService.setItemStatus( trackUri,
										CacheItem.CacheState.PAUSED );
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onPostExecute( Boolean changed )
		{
			if ( isCancelled() )
				return;
			// The adapter is notified only when something changed, and only if the list view still
			// exists.
			if ( changed && activity.recyclerView != null )
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			final String action = intent.getAction();
			// The loaded playlist replaces the activity's playlist. The user's stored repeat and
			// shuffle modes are applied to it, and it is passed to the service, shown in the list
			// and saved again.
			if ( "com.evretec.ringtones.Audio266281.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Computed before the playlist field is replaced, so it compares against the old
				// playlist. A service with no playlist counts as playing this one.
				boolean playerIsPlayingThisPlaylist = audioService != null &&
																							( audioService.getPlaylist() == null ||
																									audioService.getPlaylist().isSameAs( playlist ) );
				// The modes come from the stored preferences, so they override whatever modes the
				// loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio266281_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist( playlist );
					refreshList();
					savePlaylist();
					if ( playerIsPlayingThisPlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 1;
					}
				}
			}
			else if ( "com.evretec.ringtones.Audio266281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// Nothing was loaded, so build the playlist from the resources.
				expandPlaylist();
			}
			else if ( "com.evretec.ringtones.Audio266281.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				// Handled like a load, except that nothing is saved here because expandPlaylist
				// asked the manager to save after expanding, and the refresh animation is stopped
				// even when no playlist came back.
				boolean playerIsPlayingThisPlaylist = audioService != null &&
																							( audioService.getPlaylist() == null ||
																									audioService.getPlaylist().isSameAs( playlist ) );
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio266281_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist( playlist );
					refreshList();
					if ( playerIsPlayingThisPlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 1;
					}
				}
				stopRefreshAnimation();
			}
			else if ( "com.evretec.ringtones.Audio266281.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
      }
			else if ( "com.evretec.ringtones.Audio266281.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				String status = intent.getStringExtra( "com.evretec.ringtones.PlaylistManager.extra.STATUS" );
				if ( status != null )
				{
					// The STATUS extra must hold the name of a PlaylistStatus constant, because
					// valueOf throws IllegalArgumentException for any other string.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );
					switch ( playlistStatus )
					{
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

	// Hands the new playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist( Playlist newPlaylist )
	{
		// Nothing happens without a bound service or a new playlist. If the service's old playlist
		// does not match the activity's playlist and is not the same playlist as the new one, this
		// returns without handing anything over. For the same playlist, the old current index is
		// kept when the new list holds the service's current item at that index; otherwise the
		// item is searched for by identity and then by URI. Example: the service plays item X at
		// index 4 and X now sits at 6, so indexOf gives 6 and 6 becomes current.
		if ( audioService == null || newPlaylist == null )
			return;
		Playlist oldPlaylist = audioService.getPlaylist();
		if ( oldPlaylist != null )
		{
			Playlist.prepare();
			if ( !oldPlaylist.matches( (Object) playlist ) )
			{
				if ( !oldPlaylist.isSameAs( newPlaylist ) )
					return;
				int index = oldPlaylist.getCurrentIndex();
				if ( index == -1 || !AudioItem.areSame( newPlaylist.getItem( index ), audioService.getCurrentItem() ) )
				{
					AudioItem item = audioService.getCurrentItem();
					if ( item != null )
					{
						index = newPlaylist.indexOf( item );
						if ( index == -1 )
							index = newPlaylist.indexOfUri( item.uri );
					}
					else
						index = -1;
				}
				if ( newPlaylist.isValidIndex( index ) )
					newPlaylist.setCurrentIndex( index );
			}
			// The service's playback state is copied to the new object, so rows built from it show
			// whether the track is playing or paused.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist( newPlaylist );
		audioService.playerType = 1;
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		// Uses the same keys that onCreate reads back, so the track-info dialog, the status text
		// and the menu flags survive recreation.
		super.onSaveInstanceState( outState );
		// The item is stored only while a fetch is pending; onCreate treats its presence as a
		// fetch that is still in progress.
		if ( trackInfoItem != null )
			outState.putParcelable( "GettingTrackInfo", trackInfoItem );
		outState.putString( "LastBad7Html", lastErrorPage );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The scroll offset is read from the live dialog, so a reopened description continues
		// where the user stopped.
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );

		outState.putBoolean( "StartProgressWhenActionReady", refreshAnimating );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	protected void onToolbarSwatchReady( int swatch, int secondarySwatch )
	{
		// -1 means no swatch, and the previous value is kept.
		if ( swatch != -1 )
			toolbarSwatch = swatch;
	}

	private int toolbarSwatch = 0;

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return from the stopped state, an expandable playlist is refreshed according to the
		// manager's last status. EXPANDED expands again; SAVED reloads with the one-day maximum
		// age. Any other status leaves the playlist as it is.
		if ( playlistExpandable )
		{
			AdManager.reset();
			PlaylistStatus status = Audio266281_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
			{
				// Re-expand the playlist.
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED )
			{
				loadPlaylist( 24 * 60 * 60 * 1000 ); // 24 hours
			}
		}
	}

	@Override
	public void onStart()
	{
		// Binds to the soundboard service and registers the three receivers. Each receiver field
		// is null only after onStop, so every start/stop pair registers a receiver exactly once.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );

		// serviceStarted blocks a second bind while the first connection is still pending; onStop
		// clears it together with serviceBound.
		if ( !serviceBound && !serviceStarted )
		{
			// Start the service if not running and bind to it.
			serviceStarted = true;
			Intent intent = new Intent( "com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class );
			intent.putExtra( "com.evretec.ringtones.extra.PLAYER_TYPE", 1 );
			bindService( intent, playbackConnection, BIND_AUTO_CREATE );
		}

		if ( audioServiceReceiver == null )
		{
			// Listen to broadcasts.
			IntentFilter filter = new IntentFilter( "com.evretec.ringtones.broadcast.STATE_CHANGED" );
			filter.addAction( "com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.evretec.ringtones.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.evretec.ringtones.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.evretec.ringtones.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
				broadcastManager.registerReceiver( audioServiceReceiver, filter );
		}

		if ( setRingtoneReceiver == null )
		{
			// Listen to broadcasts.
			IntentFilter filter = new IntentFilter( "com.evretec.ringtones.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.evretec.ringtones.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
				broadcastManager.registerReceiver( setRingtoneReceiver, filter );
		}

		if ( playlistManagerReceiver == null )
		{
			// Listen to broadcasts.
			IntentFilter filter = new IntentFilter( "com.evretec.ringtones.Audio266281.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.evretec.ringtones.Audio266281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.evretec.ringtones.Audio266281.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.evretec.ringtones.Audio266281.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.evretec.ringtones.Audio266281.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
				broadcastManager.registerReceiver( playlistManagerReceiver, filter );
		}
	}

	@Override
	public void onStop()
	{
		// Saves the playlist unless the manager is already saving or expanding it, then releases
		// everything onStart acquired. audioService stays set until onDestroy.
		super.onStop();

		if ( playlistExpandable && !Audio266281_PlaylistManager.isSavingOrExpanding( this ) )
			savePlaylist();

		if ( cacheSyncTask != null )
		{
			// Cancelling with interruption makes the cache sync loop stop at its next item check.
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		if ( serviceBound )
		{
			unbindService( playbackConnection );
			serviceBound = false;
			// Cleared so that the next onStart binds again.
			serviceStarted = false;
		}
		if ( audioServiceReceiver != null )
		{
			broadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if ( setRingtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}
		if ( playlistManagerReceiver != null )
		{
			broadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		// Dropped view references are looked up again by setTitleText when it next runs.
		titleView = null;
		seekBar = null;

		// Also clears any deferred start request, so a restart does not resume a stale animation.
		stopRefreshAnimation();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Playback stops when the screen pauses with the display still in the rotation recorded in
		// onCreate. Example: created in ROTATION_0 and left for another app in ROTATION_0, a stop
		// is sent. During a rotation the display already reports a new value, so playback
		// continues through the recreation.
		if ( audioService != null && audioService.isPlaying() )
		{
			Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null)
			{
				int rotation = display.getRotation();
				if ( initialRotation == rotation )
				{
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					this.startService( intent );
				}
			}
		}
		// The first fully visible row is saved here so refreshList can scroll back to it.
		saveScrollPosition();
		configChanging = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		// Playback stops only when the activity is really finishing, not when it is recreated for
		// a configuration change.
		if ( audioService != null && !configChanging )
		{
			if ( audioService.isPlaying() )
			{
				Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				this.startService( intent );
			}
		}
		// A running track-info fetch is cancelled so its callback does not try to show a dialog on
		// a destroyed activity.
		if ( trackInfoTask != null )
		{
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Hit Home while playing?  Stop it.
		if ( audioService != null && !configChanging )
		{
			if ( audioService.isPlaying() )
			{
				Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				this.startService( intent );
			}
		}
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog;
		// Builds the dialog for the given id. The inflated track-info view is kept in
		// trackInfoView because onPrepareDialog fills it and onSaveInstanceState reads its scroll
		// offset. OK and cancel both clear showingTrackInfo, so the dialog is not reopened after
		// recreation.
		switch ( id )
		{
		case DIALOG_TRACK_INFO_ID:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate( R.layout.audio_track_info, null );
			dialog = new AlertDialog.Builder( this )
					.setTitle( R.string.track_info_dialog_title )
					.setView( trackInfoView )
					.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int whichButton )
						{
							showingTrackInfo = false;
						}
					} )
					.setOnCancelListener( new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel( DialogInterface dialogInterface )
						{
							showingTrackInfo = false;
						}
					} )
					.create();
			break;

		case DIALOG_GETTING_TRACK_INFO_ID:
			final ProgressDialog progressDialog = new ProgressDialog( this );
			progressDialog.setMessage( getString( R.string.getting_track_info ) );
			progressDialog.setIndeterminate( true );
			// Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
			// showDialog creates a fresh one.
			progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel( final DialogInterface dialog )
				{
					if ( trackInfoTask != null )
					{
						trackInfoTask.cancel( true );
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog( DIALOG_GETTING_TRACK_INFO_ID );
					}

				}
			} );
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog( id );
			break;
		}

		return dialog;
	}

	// Handles UI updates when the dialog is shown: mainly for track info updates.
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		// For the track-info dialog, each optional section (artist, album, year, stream status,
		// description) is shown with its heading and rule only when its text is non-empty, and set
		// to GONE otherwise. For the progress dialog, this is where the fetch starts:
		// StreamInfoTask for live streams, AssetInfoTask for bundled assets and RemoteInfoTask for
		// anything else. Each task reports through a callback that fills the fields and shows the
		// info dialog.
		super.onPrepareDialog( id, dialog );
		switch ( id )
		{
		case DIALOG_TRACK_INFO_ID:
			// When the dialog has already been dismissed, its views are left untouched.
			if ( showingTrackInfo && trackInfoView != null )
			{
				TextView titleTextView = trackInfoView.findViewById( R.id.title_text );
				if ( titleTextView != null )
					titleTextView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
									: getString( R.string.track_has_no_title ) );

				View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
				View artistLine = trackInfoView.findViewById( R.id.artist_line );
				TextView artistTextView = trackInfoView.findViewById( R.id.artist_text );
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
				{
					if ( artistHeading != null )
						artistHeading.setVisibility( View.VISIBLE );
					if ( artistLine != null )
						artistLine.setVisibility( View.VISIBLE );
					if ( artistTextView != null )
					{
						artistTextView.setText( trackInfoArtist );
						artistTextView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( artistHeading != null )
						artistHeading.setVisibility( View.GONE );
					if ( artistLine != null )
						artistLine.setVisibility( View.GONE );
					if ( artistTextView != null )
						artistTextView.setVisibility( View.GONE );
				}

				View albumHeading = trackInfoView.findViewById( R.id.album_heading );
				View albumLine = trackInfoView.findViewById( R.id.album_line );
				TextView albumTextView = trackInfoView.findViewById( R.id.album_text );
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
				{
					if ( albumHeading != null )
						albumHeading.setVisibility( View.VISIBLE );
					if ( albumLine != null )
						albumLine.setVisibility( View.VISIBLE );
					if ( albumTextView != null )
					{
						albumTextView.setText( trackInfoAlbum );
						albumTextView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( albumHeading != null )
						albumHeading.setVisibility( View.GONE );
					if ( albumLine != null )
						albumLine.setVisibility( View.GONE );
					if ( albumTextView != null )
						albumTextView.setVisibility( View.GONE );
				}

				View yearHeading = trackInfoView.findViewById( R.id.year_heading );
				View yearLine = trackInfoView.findViewById( R.id.year_line );
				TextView yearTextView = trackInfoView.findViewById( R.id.year_text );
				if ( trackInfoYear != null && trackInfoYear.length() > 0 )
				{
					if ( yearHeading != null )
						yearHeading.setVisibility( View.VISIBLE );
					if ( yearLine != null )
						yearLine.setVisibility( View.VISIBLE );
					if ( yearTextView != null )
					{
						yearTextView.setText( trackInfoYear );
						yearTextView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( yearHeading != null )
						yearHeading.setVisibility( View.GONE );
					if ( yearLine != null )
						yearLine.setVisibility( View.GONE );
					if ( yearTextView != null )
						yearTextView.setVisibility( View.GONE );
				}

				View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
				View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
				TextView shoutcastTextView = trackInfoView.findViewById( R.id.shoutcast_text );
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
				{
					if ( shoutcastHeading != null )
						shoutcastHeading.setVisibility( View.VISIBLE );
					if ( shoutcastLine != null )
						shoutcastLine.setVisibility( View.VISIBLE );
					if ( shoutcastTextView != null )
					{
						shoutcastTextView.setText( trackInfoShoutcast );
						shoutcastTextView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( shoutcastHeading != null )
						shoutcastHeading.setVisibility( View.GONE );
					if ( shoutcastLine != null )
						shoutcastLine.setVisibility( View.GONE );
					if ( shoutcastTextView != null )
						shoutcastTextView.setVisibility( View.GONE );
				}

				View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
				View descriptionLine = trackInfoView.findViewById( R.id.description_line );
				TextView descriptionTextView = trackInfoView.findViewById( R.id.description_text );
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
				{
					if ( descriptionHeading != null )
						descriptionHeading.setVisibility( View.VISIBLE );
					if ( descriptionLine != null )
						descriptionLine.setVisibility( View.VISIBLE );
					if ( descriptionTextView != null )
					{
						descriptionTextView.setText( trackInfoDescription );
						descriptionTextView.setVisibility( View.VISIBLE );
						final ScrollView scrollView = trackInfoView.findViewById( R.id.scrollview );
						if ( scrollView != null )
						{
							// Posted, so the saved offset is applied after the newly visible
							// description has been laid out.
							scrollView.post( new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							} );
						}
					}
				}
				else
				{
					if ( descriptionHeading != null )
						descriptionHeading.setVisibility( View.GONE );
					if ( descriptionLine != null )
						descriptionLine.setVisibility( View.GONE );
					if ( descriptionTextView != null )
						descriptionTextView.setVisibility( View.GONE );
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO_ID:
			final AudioItem pendingItem = trackInfoItem;
			if ( pendingItem != null )
			{
				if ( pendingItem.type.isLiveStream() )
				{
					// A request is made only when the stream URI differs from lastErrorPage;
					// otherwise an empty result is shown without contacting the server.
					if ( isNewErrorHtml( pendingItem.uri ) )
					{
						trackInfoItem = pendingItem;
						StreamInfoTask.MetadataCallback metadataCallback = new StreamInfoTask.MetadataCallback()
						{
							@Override
							public void onMetadata( TrackInfo2 trackInfo )
							{
								showTrackInfo( pendingItem, trackInfo );
							}

							@Override
							public void onError( String page, int status )
							{
								// Only the statuses -3 and -1 record the returned page in
								// lastErrorPage.
								if ( status == -3 || status == -1 )
									lastErrorPage = page;
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask( metadataCallback );
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute( new String[] { pendingItem.uri } );
					}
					else
					{
						// This page triggered an error before, and we have no
						// information to show.  Avoid the server hit.
						showTrackInfo( pendingItem, TrackInfo2.empty() );
					}
					// Returns so that the asset and remote paths below are skipped for streams.
					return;
				}

				trackInfoItem = pendingItem;

				// Removes the progress dialog and fills the fields. A null info leaves artist,
				// album and year blank. The stream-status text is always blank on this path. The
				// scroll offset is reset before the info dialog is shown.
				TrackInfoCallback callback = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo( final TrackInfo info )
					{
						removeDialog( DIALOG_GETTING_TRACK_INFO_ID );
						trackInfoItem = null;
						trackInfoTitle = pendingItem.title;
						if ( info != null )
						{
							trackInfoArtist = info.artist;
							trackInfoAlbum = info.album;
							trackInfoYear = info.year;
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
						trackInfoTask = null;
						showDialog( DIALOG_TRACK_INFO_ID );
					}
				};

				if ( pendingItem.isAsset() )
				{
					AssetInfoTask assetInfoTask = new AssetInfoTask( callback );
					trackInfoTask = assetInfoTask;
					try
					{
						String fileName = pendingItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// A non-empty playlist folder is prefixed to the asset path. Example:
						// folder "sounds" and URI "a.mp3" open "sounds/a.mp3".
						if ( folder != null && !"".equals( folder ) )
							fileName = folder + "/" + fileName;
						assetInfoTask.execute( new AssetFileDescriptor[] { getAssets().openFd( fileName ) } );
					}
					catch ( IOException e )
					{
						// If the asset cannot be opened, the dialog still shows the title and
						// description with the other fields blank. That work is posted, so the
						// progress dialog is removed after onPrepareDialog has finished with it.
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if ( handler != null )
						{
							handler.post( new Runnable()
							{
								public void run()
								{
									removeDialog( DIALOG_GETTING_TRACK_INFO_ID );
									trackInfoItem = null;
									trackInfoTask = null;
									trackInfoTitle = pendingItem.title;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = pendingItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog( DIALOG_TRACK_INFO_ID );
								}
							} );
						}
					}
				}
				else
				{
					RemoteInfoTask remoteInfoTask = new RemoteInfoTask( callback );
					trackInfoTask = remoteInfoTask;
					remoteInfoTask.execute( new String[] { pendingItem.uri } );
				}
			}
			else
			{
				// Got null for the item?
				if ( handler != null )
				{
					handler.post( new Runnable()
					{
						public void run()
						{
							removeDialog( DIALOG_GETTING_TRACK_INFO_ID );
							Toast.makeText( Audio266281.this, R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
						}
					} );
				}
			}
			break;
		}
	}

	private void showTrackInfo( final AudioItem item, final TrackInfo2 trackInfo )
	{
		// The task fields are cleared at once, and the dialog work is posted to the main-thread
		// handler because the stream callback may arrive on another thread.
		trackInfoTask = null;
		trackInfoItem = null;
		if ( handler != null )
		{
			handler.post( new Runnable()
			{
				public void run()
				{
					removeDialog( DIALOG_GETTING_TRACK_INFO_ID );
					// TrackInfo2.empty() is compared by identity. A real result appends the song
					// title after two line breaks; example: item "Radio" and song "Tune" give
					// "Radio", a blank line, then "Tune". It also builds the status block: online
					// or offline, current and unique listeners, peak, maximum and bitrate, one per
					// line.
					if ( trackInfo != null && trackInfo != TrackInfo2.empty() )
					{
						String newLine = System.getProperty( "line.separator" );
						trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + newLine + newLine + trackInfo.getSongTitle()
								: item.title;
						trackInfoShoutcast = getString( trackInfo.status != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline ) + newLine +
										getString( R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners ) + newLine +
										getString( R.string.metadata_peak_listeners, trackInfo.peakListeners ) + newLine +
										getString( R.string.metadata_max_listeners, trackInfo.maxListeners ) + newLine +
										getString( R.string.metadata_bitrate, trackInfo.bitrate );
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( DIALOG_TRACK_INFO_ID );
					isNewErrorHtml( item.uri );
				}
			} );
		}
	}

	private boolean isNewErrorHtml( String html )
	{
		// Null never counts as new. Before any error, while lastErrorPage is still null, every
		// non-null value counts as new.
		if ( html != null && !html.equals( lastErrorPage ) )
			return true;
		else
			return false;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// The refresh item is kept only when needRefreshAction is set. A deferred animation
		// request starts as soon as the item exists.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.soundboard_list_options_menu, menu );
		if ( showShareAction )
		{
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				shareItem.setIcon( R.drawable.ic_share_black_24dp );
			}
		}
		else
			menu.removeItem( R.id.share );
		if ( needRefreshAction )
		{
			refreshItem = menu.findItem( R.id.refresh );
			if ( refreshAnimating )
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}
		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		// Checks the repeat submenu entry that matches the current repeat mode; any mode not
		// listed falls back to the off entry.
		MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
		if ( repeatItem != null )
		{
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if ( repeatSubMenu != null )
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch ( repeatMode )
				{
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				case OFF:
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem modeItem = repeatSubMenu.findItem( itemId );
				if ( modeItem != null )
					modeItem.setChecked( true );
			}
		}
		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * serviceBound is true from connection until unbind or disconnect. serviceStarted marks a bind
	 * request that has been made, so onStart does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean cacheServiceBound = false;
	private boolean serviceStarted = false;

	@Override
	public boolean onOptionsItemSelected( final MenuItem item )
	{
		// Returns true for handled items. The shuffle and repeat entries count as handled only
		// when a playlist exists; otherwise they fall through to the base class.
		boolean changed = false;
		switch ( item.getItemId() )
		{
		case R.id.refresh:
			saveScrollPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			changed = true;
			break;

		case R.id.goto_current_track:
			// The go-to-current-track entry only shows a toast here.
			Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
			changed = true;
			break;

		case R.id.stop:
			if ( audioService != null )
			{
				Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				this.startService( intent );
			}
			changed = true;
			break;

		case R.id.shuffle_mode_on:
		{
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
			if ( playlist != null )
			{
				setShuffleMode( mode, null );
				changed = true;
			}
			break;
		}
		case R.id.shuffle_mode_off:
		{
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
			if ( playlist != null )
			{
				setShuffleMode( mode, null );
				changed = true;
			}
			break;
		}
		case R.id.repeat_mode_off:
			if ( playlist != null )
			{
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				setRepeatMode( mode, null );
				changed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if ( playlist != null )
			{
				Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode( mode, null );
				changed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if ( playlist != null )
			{
				Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode( mode, null );
				changed = true;
			}
			break;

		case R.id.share:
		{
			String shareString = "";
			// While the service has a current track, the text is "listening to" plus its
			// now-playing text, unless that text is the no-track string, with the URI appended for
			// web links. Otherwise the playlist's current item is described. Empty text falls back
			// to the app name.
			if ( audioService != null && audioService.hasCurrentTrack() )
			{
				String trackTitle = audioService.getNowPlayingText();
				if ( trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals( getString( R.string.no_track ) ) )
					shareString = getString( R.string.listening_to, trackTitle );
				AudioItem item2 = audioService.getCurrentItem();
				if ( item2 != null )
				{
					if ( item2.isWebLink() )
					{
						if ( shareString.length() > 0 )
							shareString += " ";
						shareString += item2.uri;
					}
				}
			}
			else
			{
				if ( playlist != null && playlist.getCurrentIndex() != -1 )
					shareString = describeItem( playlist.getCurrentItem() );
			}
			if ( shareString.length() == 0 )
				shareString = getString( R.string.listening_to, ThemeHelper.getAppName( this, themeColor ) );
			Intent sendIntent = new Intent( Intent.ACTION_SEND );
			sendIntent.setType("text/plain");
			sendIntent.putExtra( Intent.EXTRA_TEXT, shareString );
			startActivity( sendIntent );
			changed = true;
			break;
		}
		}
		return changed || super.onOptionsItemSelected( item );
	}

	private String describeItem( AudioItem item )
	{
		// Example: title "Bell", artist "A", no album, year "2001" gives "Bell (A, 2001)". A title
		// with no artist, album or year stands alone, and a web link adds a space and its URI.
		// Without a title the URI is used. The result is placed into the listening_to format
		// string.
		String description = "";
		if ( item != null )
		{
			String title = item.title;
			if ( title != null && title.length() > 0 )
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean showArtist = artist != null && artist.length() > 0;
				boolean showAlbum = album != null && album.length() > 0;
				boolean showYear = year != null && year.length() > 0;
				String yearIfPresent = "";
				if ( showArtist || showAlbum || showYear )
				{
					yearIfPresent += title + " (";
					if ( showArtist )
					{
						yearIfPresent += artist;
						if ( showAlbum )
							yearIfPresent += ", " + album;
						if ( showYear )
							yearIfPresent += ", " + year;
					}
					else
					{
						if ( showAlbum )
						{
							yearIfPresent += album;
							if ( showYear )
								yearIfPresent += ", " + year;
						}
						else
						{
							if ( showYear )
								yearIfPresent += year;
						}
					}
					yearIfPresent += ")";
				}
				else
					yearIfPresent = title;
				if ( item.isWebLink() )
				{
					if ( yearIfPresent.length() > 0 )
						yearIfPresent += " ";
					yearIfPresent += item.uri;
				}
				description = yearIfPresent;
			}
			else
			{
				String uri = item.uri;
				if ( uri != null && uri.length() > 0 )
					description = item.uri;
			}
		}
		return getString( R.string.listening_to, description  );
	}

	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		// The item id carries the playlist index and the group id selects the action; -1 goes
		// straight to the base class.
		final int index = item.getItemId();
		if ( index != -1 )
		{
			final int groupIndex = item.getGroupId();
			switch ( groupIndex )
			{
			case 1:
				// Export ringtone
				if ( ringtoneEnabled )
				{
					// Exporting checks write-settings access first. Without it, the system
					// settings screen is offered and onActivityResult continues the flow. The
					// codes 1, 2 and 3 serve as both request codes and ringtone-type selectors.
					if ( !canWriteSettings() )
					{
						requestWriteSettings( PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, index );
						break;
					}

					setRingtoneIfPermitted( PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, index );
				}
				break;
			case 2:
				// Export notification sound
				if ( notificationEnabled )
				{
					if ( !canWriteSettings() )
					{
						requestWriteSettings( PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_PLUS, index );
						break;
					}

					setRingtoneIfPermitted( PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_PLUS, index );
				}
				break;
			case 3:
				// Export alarm sound
				if ( alarmEnabled )
				{
					if ( !canWriteSettings() )
					{
						requestWriteSettings( PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALT, index );
						break;
					}

					setRingtoneIfPermitted( PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALT, index );
				}
				break;
			case 4:
				// Share
				if ( shareEnabled )
				{
					Intent sendIntent = null;
					if ( playlist != null )
					{
						AudioItem theAudioItem = playlist.getItem( index );
						if ( theAudioItem != null )
						{
							String shareText = describeItem( theAudioItem );
							if ( shareText.length() == 0 )
								shareText = getString( R.string.listening_to, ThemeHelper.getAppName( this, themeColor ) );
							sendIntent = new Intent( Intent.ACTION_SEND );
							sendIntent.setType( "text/plain" );
							sendIntent.putExtra( Intent.EXTRA_TEXT, shareText );
						}
						else
							Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
					}
					else
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

					if ( sendIntent != null )
						startActivity( sendIntent );
				}
				break;
			case 6:
				if ( playlist != null )
				{
					AudioItem selectedItem = playlist.getItem( index );
					if ( selectedItem != null )
					{
						trackInfoItem = selectedItem;
						showDialog( DIALOG_GETTING_TRACK_INFO_ID);
					}
				}
				break;
			case 11:
				if ( playlist != null )
				{
					AudioItem selectedItem = playlist.getItem( index );
					if ( selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream() )
					{
						// Separate request codes from RequestCodes.next() keep the play
						// PendingIntent and the load PendingIntent from matching and replacing
						// each other.
						int requestCode = RequestCodes.next();
						Playlist theList = playlist;
						String fileName = selectedItem.title;
						// Builds a play intent for the audio service carrying the index, playlist
						// id, manager prefix, title and a pending intent that reloads the
						// playlist, and wraps it as a PendingIntent. The download is then asked to
						// auto-play through that PendingIntent, either through the bound cache
						// service or through a DOWNLOAD start intent.
						Intent intent = new Intent( "com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class );
						intent.putExtra( "com.evretec.ringtones.extra.TRACK_INDEX", index );
						intent.putExtra( "com.evretec.ringtones.extra.PLAYER_TYPE", 1 );
						if ( theList != null )
						{
							intent.putExtra( "com.evretec.ringtones.extra.PLAYLIST_ID", theList.id );
						}
						intent.putExtra( "com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266281_PlaylistManager.getActionPrefix() );
						if ( fileName != null && fileName.isEmpty() == false )
							intent.putExtra( "com.evretec.ringtones.extra.TITLE", fileName );
						Intent loadIntent = Audio266281_PlaylistManager.createLoadIntent( this, "Audio266281_playlist.json" );
						intent.putExtra( "com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );
						PendingIntent pi = PendingIntent.getService( this, requestCode, intent, 0 );
						if ( pi != null )
						{
							if ( cacheService != null )
								cacheService.download( selectedItem.uri, false, true, pi );
							else
							{
								Intent cacheIntent = new Intent( "com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
																								getApplicationContext(), AudioCacheService.class );
								cacheIntent.putExtra( "com.evretec.ringtones.extra.FROM_URI", selectedItem.uri );
								cacheIntent.putExtra( "com.evretec.ringtones.extra.AUTOPLAY", true );
								cacheIntent.putExtra( "com.evretec.ringtones.extra.AUTOPLAY_INTENT", pi );
								startService( cacheIntent );
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
					}
				}
				break;
			case 12:
			{
				if ( playlist != null )
				{
					AudioItem selectedItem = playlist.getItem( index );
					if ( selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream() )
					{
						if ( cacheService != null )
							cacheService.downloadFile( selectedItem.uri );
						else
						{
							Intent cacheIntent = new Intent( "com.evretec.ringtones.AudioCache.action.DOWNLOAD", null,
																							getApplicationContext(), AudioCacheService.class );
							cacheIntent.putExtra( "com.evretec.ringtones.extra.FROM_URI", selectedItem.uri );
							cacheIntent.putExtra( "com.evretec.ringtones.extra.AUTOPLAY", false );
							startService( cacheIntent );
						}
					}
				}
				break;
			}
			case 13:
			{
				if ( playlist != null && cacheService != null )
				{
					AudioItem selectedItem = playlist.getItem( index );
					if ( selectedItem != null )
						cacheService.cancelDownload( selectedItem.uri );
				}
				break;
			}
			case 14:
			case 15:
				playTrack( index );
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing.
				if ( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) &&
																																					playlist.isCurrentIndex( index ) )
				{
					audioService.playerType = 1;
					audioService.setAutoPlay( false );
					final Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					this.startService( intent );
				}
				break;
			case 17:
				if ( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) &&
																																					playlist.isCurrentIndex( index ) )
				{
					audioService.playerType = 1;
					audioService.setAutoPlay( false );
					final Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					this.startService( intent );
				}
				break;
			case 18:
				if ( audioService != null && playlist != null )
				{
					// The service is reset only when the row is the current track of the playing
					// playlist. The item's cached size is set to 0 whenever a cache service
					// exists, and the rows redraw if either of these happened.
					boolean wasPlaying = playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index );
					if ( wasPlaying )
					{
						audioService.playerType = 1;
						audioService.setAutoPlay( false );
						audioService.reset();
						if ( cacheService != null )
							cacheService.setItemSize( playlist.getUri( index ), 0 );
					}
					else
					{
						if ( cacheService != null )
							cacheService.setItemSize( playlist.getUri( index ), 0 );
					}
					if ( wasPlaying || cacheService != null )
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case 19:
			{
				if ( playlist != null )
				{
					AudioItem selectedItem = playlist.getItem( index );
					if ( selectedItem != null )
					{
						// Deletes through the bound cache service when there is one, otherwise
						// through a DELETE start intent to the cache service.
						if ( cacheService != null )
							cacheService.deleteCachedFile( selectedItem.uri );
						else
						{
							Intent cacheIntent = new Intent( "com.evretec.ringtones.AudioCache.action.DELETE", null,
																							getApplicationContext(), AudioCacheService.class );
							cacheIntent.putExtra( "com.evretec.ringtones.extra.FROM_URI", selectedItem.uri  );
							startService( cacheIntent );
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private void saveScrollPosition()
	{
		if ( layoutManager != null )
		{
			// -1 means no row is fully visible, and it is stored as 0. commit writes
			// synchronously, so the value is on disk before the activity stops.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == -1 )
				listIndex = 0;
			SharedPreferences prefs = getPreferences( 0 );
			if ( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", listIndex );
					editor.commit();
				}
			}
		}
	}

	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences( 0 );
		if ( prefs != null )
		{
			// Defaults to row 0 when nothing has been saved.
			int listIndex = prefs.getInt( "listIndex", 0 );
			if ( layoutManager != null )
				layoutManager.scrollToPosition( listIndex );
		}
	}

	private void loadPlaylist( long maxAgeMillis )
	{
		// The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
		// PlaylistManagerReceiver.
		Intent intent = new Intent( "com.evretec.ringtones.Audio266281.PlaylistManager.action.LOAD", null, this, Audio266281_PlaylistManager.class );
		intent.putExtra( "com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266281_playlist.json" );
		intent.putExtra( "com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		startService( intent );
	}

	private void expandPlaylist()
	{
		// Builds a playlist with no tracks, carrying the path, the source, the current modes and
		// the owning class, and sets it as the manager's current playlist before the service
		// starts, so it is in place when the expand action runs. The four resource array ids tell
		// the manager which tracks to add, and SAVE_AFTER_EXPANDING asks it to write the result to
		// the JSON file.
		Intent expandIntent =
						new Intent( "com.evretec.ringtones.Audio266281.PlaylistManager.action.EXPAND", null,
												getApplicationContext(), Audio266281_PlaylistManager.class );
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.path = "Audio266281/playlist_81";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio266281_PlaylistManager.setCurrentPlaylist( expander.build() );
		expandIntent.putExtra( "com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266281_track_files );
		expandIntent.putExtra( "com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266281_track_titles );
		expandIntent.putExtra( "com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266281_track_descriptions );
		expandIntent.putExtra( "com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266281_track_types );
		expandIntent.putExtra( "com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266281_playlist.json" );
		expandIntent.putExtra( "com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( expandIntent );
		startRefreshAnimation();
	}

	private void savePlaylist()
	{
		// The manager saves its static current playlist, so the activity's playlist is published
		// there before the save action is sent.
		Intent saveIntent = new Intent( "com.evretec.ringtones.Audio266281.PlaylistManager.action.SAVE", null, this, Audio266281_PlaylistManager.class );
		saveIntent.putExtra( "com.evretec.ringtones.PlaylistManager.extra.FILENAME", "Audio266281_playlist.json" );
		Audio266281_PlaylistManager.setCurrentPlaylist( playlist );
		startService( saveIntent );
	}

	private void startRefreshAnimation()
	{
		// Expands the refresh item's action view when the menu exists; otherwise it records a
		// request that onCreateOptionsMenu carries out later.
		if ( refreshItem != null )
		{
			android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
			refreshAnimating = false;
		}
		else
			// No menu item yet; start once the options menu is created.
			refreshAnimating = true;
	}

	private void stopRefreshAnimation()
	{
		if ( refreshItem != null )
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
		refreshAnimating = false;
	}

	private void setRepeatMode( Playlist.RepeatMode value, String statusMessage )
	{
		// Applies the mode to the service and the playlist and stores its constant name, which
		// loadRepeatMode reads back. A single toast instance is reused, so quick changes replace
		// its text instead of stacking toasts.
		if ( audioService != null )
			audioService.setRepeatMode( value );
		if ( playlist != null )
			playlist.repeatMode = value;
		SharedPreferences prefs = this.getSharedPreferences( "com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", value.name() );
				editor.commit();
			}
		}

		if ( statusMessage != null && statusMessage.length() > 0 )
		{
			if ( statusMessage != null && statusMessage.length() > 0 )
			{
				if ( toast == null )
					toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
				if ( toast != null )
				{
					toast.setText( statusMessage );
					toast.show();
				}
			}
		}
	}

	private void setShuffleMode( Playlist.ShuffleMode value, String statusMessage )
	{
		// Same pattern as setRepeatMode: the service, the playlist, the stored name under
		// SHUFFLE_MODE, and then the shared toast.
		if ( audioService != null )
			audioService.setShuffleMode( value );
		if ( playlist != null )
			playlist.shuffleMode = value;
		SharedPreferences prefs = this.getSharedPreferences( "com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "SHUFFLE_MODE", value.name() );
				editor.commit();
			}
		}

		if ( statusMessage != null && statusMessage.length() > 0 )
		{
			if ( toast == null )
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			if ( toast != null )
			{
				toast.setText( statusMessage );
				toast.show();
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// The stored preference wins. The playlist, then the service, then OFF are used only when
		// loadRepeatMode returns null; a value that was never stored already comes back as OFF.
		Playlist.RepeatMode value = loadRepeatMode();
		if ( value == null )
		{
			if ( playlist != null )
				value = playlist.repeatMode;
			else if ( audioService != null )
				value = audioService.getRepeatMode();
			else
				value = Playlist.RepeatMode.OFF;
		}
		return value;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same precedence as getRepeatMode, with SEQUENTIAL as both the stored default and the
		// last fallback.
		Playlist.ShuffleMode value = loadShuffleMode();
		if ( value == null )
		{
			if ( playlist != null )
				value = playlist.shuffleMode;
			else if ( audioService != null )
				value = audioService.getShuffleMode();
			else
				value = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return value;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences prefs = this.getSharedPreferences( "com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE );
		// A missing key gives OFF. A stored string that is not a RepeatMode constant makes valueOf
		// throw IllegalArgumentException.
		return prefs != null
				? Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) ) : null;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences prefs = this.getSharedPreferences( "com.evretec.ringtones.SoundBoardActivity", MODE_PRIVATE );
		// A missing key gives SEQUENTIAL; a stored string that is not a ShuffleMode constant makes
		// valueOf throw.
		return prefs != null
				? Playlist.ShuffleMode.valueOf( prefs.getString( "SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) ) : null;
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// On return from the system write-settings screen, a granted access continues the pending
		// export to the storage-permission step. Without access the pending request is dropped.
		// The base class is called in every case.
		switch ( requestCode )
		{
		case PERMISSIONS_REQUEST_WRITE_SETTINGS:
			if ( canWriteSettings() )
			{
				if ( permissionRequestCode != -1 && pendingIndex != -1 )
					setRingtoneIfPermitted( permissionRequestCode, pendingIndex );
			}
			else
			{
				permissionRequestCode = -1;
				pendingIndex = -1;
			}
			break;
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		// Request codes 1, 2 and 3 export the pending index as a ringtone, notification or alarm
		// sound when granted. An empty result array, as for an interrupted request, counts as a
		// denial. The pending state is cleared afterwards in every case.
		switch ( requestCode )
		{
		case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
			if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				setRingtoneOfType( pendingIndex, RingtoneManager.TYPE_RINGTONE );
			break;
		case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_PLUS:
			if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				setRingtoneOfType( pendingIndex, RingtoneManager.TYPE_NOTIFICATION );
			break;
		case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALT:
			if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				setRingtoneOfType( pendingIndex, RingtoneManager.TYPE_ALARM );
			break;
		default:
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			break;
		}

		permissionRequestCode = -1;
		pendingIndex = -1;
	}

	private void setRingtoneIfPermitted( final int type, final int indexOfType )
	{
		// The pending request is recorded first so that the dialog and the permission callbacks
		// can finish it.
		permissionRequestCode = type;
		pendingIndex = indexOfType;

		final String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
		final int result = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
		// Without storage permission, it either explains first and requests on OK, or requests
		// directly, using the type as the request code. With permission, it exports at once and
		// clears the pending state.
		if ( result != PackageManager.PERMISSION_GRANTED )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				showPermissionDialog( getString( R.string.file_save_permission_request ),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialogInterface, int i )
							{
								switch ( i )
								{
								case DialogInterface.BUTTON_POSITIVE:
									// Reads permissionRequestCode when OK is pressed, so the code
									// recorded at the top of this method is the one sent.
									ActivityCompat.requestPermissions( Audio266281.this, permissions, permissionRequestCode );
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// Cancelled.
									permissionRequestCode = -1;
									pendingIndex = -1;
									break;
								default:
									permissionRequestCode = -1;
									pendingIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialogInterface )
							{
								// Cancelled
								permissionRequestCode = -1;
								pendingIndex = -1;
							}
						} );
			}
			else
				ActivityCompat.requestPermissions( this, permissions, type );
		}
		else
		{
			switch ( type )
			{
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
				setRingtoneOfType( indexOfType, RingtoneManager.TYPE_RINGTONE ); break;
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_PLUS:
				setRingtoneOfType( indexOfType, RingtoneManager.TYPE_NOTIFICATION ); break;
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALT:
				setRingtoneOfType( indexOfType, RingtoneManager.TYPE_ALARM ); break;
			}
			permissionRequestCode = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * The values 1–3 match the context-menu group ids and the permission request codes. 50 is kept
	 * apart for the write-settings screen result.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_PLUS = 2;
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALT = 3;
	private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

	private String getRingtoneTypeName( int type )
	{
		int resourceId;
		// Maps a RingtoneManager type to its display string; any other value throws
		// IllegalArgumentException.
		switch ( type )
		{
		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException( "Invalid type: " + type );
		}
		return getString( resourceId );
	}

	private void showPermissionDialog( String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener )
	{
		// One click listener handles both buttons and tells them apart by the button constant. The
		// cancel listener covers back presses and touches outside the dialog.
		new AlertDialog.Builder( this )
				.setMessage( message )
				.setPositiveButton( android.R.string.ok, clickListener )
				.setNegativeButton( android.R.string.cancel, clickListener )
				.setOnCancelListener( cancelListener )
				.create()
				.show();
	}

	private void requestWriteSettings( final int ringtoneType, final int index )
	{
		// Records the pending export, then offers the system screen for managing write-settings
		// access for this app package. Its result arrives in onActivityResult under
		// PERMISSIONS_REQUEST_WRITE_SETTINGS.
		permissionRequestCode = ringtoneType;
		pendingIndex = index;

		showPermissionDialog( getString( R.string.write_settings_permission_request ),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick( DialogInterface dialogInterface, int i )
									{
										switch ( i )
										{
										case DialogInterface.BUTTON_POSITIVE:
											Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
											intent.setData( Uri.parse( "package:com.evretec.ringtones" ) );
											startActivityForResult( intent, PERMISSIONS_REQUEST_WRITE_SETTINGS );
											break;
										case DialogInterface.BUTTON_NEGATIVE:
											// Cancelled.
											permissionRequestCode = -1;
											pendingIndex = -1;
											break;
										default:
											permissionRequestCode = -1;
											pendingIndex = -1;
											break;
										}
									}
								},
									new DialogInterface.OnCancelListener()
									{
										@Override
										public void onCancel( DialogInterface dialogInterface )
										{
											// Cancelled
											permissionRequestCode = -1;
											pendingIndex = -1;
										}
									} );
	}
}
