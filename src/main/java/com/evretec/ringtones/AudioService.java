/*
 * Plays a playlist's tracks through one MediaPlayer at a time and reports every state, track,
 * position and error change as a local broadcast stamped with the player type. Start commands and
 * bound screens drive it. startSource builds a player and prepares it asynchronously; onPrepared
 * switches to Playing, which starts the player and a once-a-second position ticker, and
 * onCompletion asks the playlist for the next track. When a play request names a playlist the
 * service does not hold, it fires the request's load intent and parks itself in a static slot; the
 * managers' static hooks post the loaded playlist to the main-thread handler, where the pending
 * track starts. Audio focus is requested before each start and abandoned on stop or user pause,
 * and the focus listener pauses and resumes around transient losses.
 */
package com.evretec.ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player service: plays the items of its playlist with a MediaPlayer, keeps the state the
 * screens read, and tells them about changes through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static final String CHANNEL_ID = "audio_player";
	/**
	 * notify and cancel share this one id, so each update replaces the previous notification
	 * instead of adding another.
	 */
	private static final int NOTIFICATION_ID = 1;

	/** The service waiting for a playlist it asked a manager to load, for the managers' hooks. */
	private static volatile AudioService waitingService = null;

	/** The kind of player that drives the service; sent with every broadcast. */
	public int playerType = 0;

	/**
	 * Only setPlaybackState assigns this, so every change of state is also broadcast.
	 */
	protected PlaybackState playbackState = PlaybackState.Stopped;
	/**
	 * requestAudioFocus skips the system call while GRANTED and abandonAudioFocus skips it while
	 * NONE, so repeated calls do not reach the AudioManager.
	 */
	protected FocusState focusState = FocusState.NONE;
	/**
	 * Created in onCreate; both focus helpers check it for null, so they do nothing before then.
	 */
	protected FocusListener focusListener = null;
	/** Controls of the prepared MediaPlayer; null while there is none. */
	protected PlaybackControls playbackControls = null;

	/**
	 * Null until setPlaylist or a waited-for playlist arrives; every method that uses it checks
	 * for null first.
	 */
	private Playlist playlist = null;
	/**
	 * Null for a url started through startUrl, which makes onCompletion stop instead of advancing.
	 */
	private AudioItem currentItem = null;
	private String title = null;
	/**
	 * The exact path or url given to the player, including any asset folder prefix; each ticker
	 * run passes it to onProgressChanged.
	 */
	private String source = null;
	/**
	 * True for any non-asset source; isStreaming also requires the Playing state.
	 */
	private boolean streaming = false;
	/**
	 * Set to the title on prepare and on pause, and shown by updateNotification.
	 */
	private String notificationText = null;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

	/** Starts the pending track when the playlist that a play request named comes in. */
	private boolean autoPlay = false;
	/**
	 * Id of the playlist a play request waits for; cleared when it arrives, or when its load
	 * intent turns out to be cancelled.
	 */
	private String pendingPlaylistId = null;
	/**
	 * -1 means the playlist's own current index is played once it arrives.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Bound to the main looper, so the ticker and delivered playlists run on the thread that
	 * handles the commands.
	 */
	private Handler handler = null;
	private LocalBroadcastManager localBroadcastManager = null;
	private NotificationManager notificationManager = null;

	/**
	 * Reposts itself every 1000 ms while Playing. The first run after leaving Playing does not
	 * repost, which ends the chain.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (playbackState == PlaybackState.Playing) {
				int position = getPosition();
				onProgressChanged(source, position);
				Intent intent = new Intent("com.evretec.ringtones.broadcast.POSITION_CHANGED");
				intent.putExtra("com.evretec.ringtones.extra.SEEK_POSITION", position);
				broadcast(intent);
				handler.postDelayed(this, 1000);
			}
		}
	};

	/** The player type this service serves when a request names none. */
	int getMode() {
		// Also the initial playerType set in onCreate, and the fallback when a play intent carries
		// no PLAYER_TYPE.
		return 0;
	}

	/** The MediaPlayer.SEEK_* mode used for seeking. */
	int getSeekMode() {
		// Passed to each PlaybackControls; SEEK_PREVIOUS_SYNC lands on the sync frame at or before
		// the requested time.
		return MediaPlayer.SEEK_PREVIOUS_SYNC;
	}

	/** Hooks for subclasses. */
	protected void onSourceChanged(String source) {}

	protected void onPlaybackResumed() {}

	protected void onPlaybackPaused() {}

	protected void onPlaybackStopped() {}

	protected void onPlaybackCompleted() {}

	/**
	 * Called on each ticker run while playing, with the source path and the position in
	 * milliseconds.
	 */
	protected void onProgressChanged(String filename, long position) {}

	public String getPlayAction() {
		return "com.evretec.ringtones.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.evretec.ringtones.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.evretec.ringtones.audio.action.STOP";
	}

	public String getSkipAction() {
		return "com.evretec.ringtones.audio.action.SKIP";
	}

	public String getRewindAction() {
		return "com.evretec.ringtones.audio.action.REWIND";
	}

	/**
	 * Next and previous have no actions of their own: they map to skip and rewind, so
	 * onStartCommand handles them in those branches.
	 */
	public String getNextAction() {
		return getSkipAction();
	}

	public String getPreviousAction() {
		return getRewindAction();
	}

	public String getPrevAction() {
		return getRewindAction();
	}

	/** Called by the playlist managers after loading a playlist, from their worker thread. */
	public static void onPlaylistLoaded(Playlist playlist) {
		deliverPlaylist(playlist);
	}

	/** Called by the playlist managers after expanding a playlist, from their worker thread. */
	public static void onPlaylistExpanded(Playlist playlist) {
		deliverPlaylist(playlist);
	}

	/**
	 * Reads the static slot once into a local so a concurrent clear cannot null it between the
	 * check and the use. The work is posted so that playlistArrived runs on the main thread rather
	 * than on the manager's worker thread. A null slot or a null playlist drops the delivery.
	 */
	private static void deliverPlaylist(final Playlist playlist) {
		final AudioService service = waitingService;
		if (service != null && playlist != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.playlistArrived(playlist);
				}
			});
		}
	}

	/** Plays the pending track once the playlist that a play request was waiting for is here. */
	private void playlistArrived(Playlist playlist) {
		// Any other playlist is ignored: with "a" pending, a delivered "b" changes nothing and the
		// service keeps waiting.
		if (autoPlay && pendingPlaylistId != null && pendingPlaylistId.equals(playlist.id)) {
			pendingPlaylistId = null;
			// Clears the slot only if it still points here, so another instance that took it over
			// is not dropped.
			if (waitingService == this) {
				waitingService = null;
			}
			setPlaylist(playlist);
			playTrack(pendingTrackIndex != -1 ? pendingTrackIndex : playlist.getCurrentIndex());
		}
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void setAutoStart(boolean autoStart) {
		setAutoPlay(autoStart);
	}

	public void setAutoAdvance(boolean autoAdvance) {
		setAutoPlay(autoAdvance);
	}

	/** The repeat mode is the playlist's; the service keeps one only while it has none. */
	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setShuffleMode(Playlist.ShuffleMode shuffleMode) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// Without a playlist, setShuffleMode drops its value and SEQUENTIAL is reported here.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public PlaybackState getPlaybackState() {
		return playbackState;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/** Playing from a remote source rather than from the app's assets. */
	public boolean isStreaming() {
		return isPlaying() && streaming;
	}

	/** A track is preparing, playing or paused. */
	public boolean isActive() {
		return playbackState != PlaybackState.Stopped;
	}

	public boolean hasCurrentTrack() {
		return isActive();
	}

	public boolean hasTrack() {
		return isActive();
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** Milliseconds into the current track, -1 when no track is playing or paused. */
	public int getPosition() {
		// Preparing counts as active but has no position yet, so it also yields -1.
		if (playbackControls != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)) {
			return playbackControls.getPosition();
		}
		return -1;
	}

	public int getCurrentPosition() {
		return getPosition();
	}

	/** The title of the active track, or the no-track text. */
	public String getNowPlayingText() {
		return isActive() && title != null ? title : getString(R.string.no_track);
	}

	public String getTrackTitle() {
		return getNowPlayingText();
	}

	public String getCurrentTitle() {
		return getNowPlayingText();
	}

	public String getNowPlayingTitle() {
		return getNowPlayingText();
	}

	String getTitle() {
		return title;
	}

	/** Stops and forgets the current track, so its file is no longer in use. */
	public void reset() {
		// stop releases the player and audio focus; currentItem and title are cleared afterwards
		// so nothing refers to the old track.
		stop();
		currentItem = null;
		title = null;
	}

	public void resetPlayback() {
		reset();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The listener is an inner class, so it calls this service's pause and state methods
		// directly.
		focusListener = new FocusListener((AudioManager) getSystemService(Context.AUDIO_SERVICE));
		playerType = getMode();
		// Notification channels exist only from API 26; on older versions NotificationCompat
		// ignores the channel id.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// IMPORTANCE_LOW shows the notification without sound.
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		// Releasing the player stops the ticker before focus is abandoned and the notification
		// removed.
		releasePlayer();
		abandonAudioFocus();
		notificationManager.cancel(NOTIFICATION_ID);
		if (waitingService == this) {
			waitingService = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that wraps this same service.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Null intents and unknown actions are ignored.
		if (intent != null) {
			String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				startPlayback(intent);
			} else if (getPauseAction().equals(action)) {
				pause(true);
			} else if (getSkipAction().equals(action)) {
				skip();
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getRewindAction().equals(action)) {
				rewind();
			}
		}
		// The system does not recreate the service after killing it, so playback is not restarted
		// by itself.
		return START_NOT_STICKY;
	}

	/**
	 * Plays the intent's TRACK_INDEX (the playlist's current index without one). The track that is
	 * already playing or paused resumes. A request for a playlist the service does not hold sends
	 * the request's PLAYLIST_LOAD_INTENT and plays once the manager has loaded it.
	 */
	void startPlayback(Intent intent) {
		// From here on, every broadcast carries this type until another request sets it.
		playerType = intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", getMode());
		int index = intent.getIntExtra("com.evretec.ringtones.extra.TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra("com.evretec.ringtones.extra.PLAYLIST_ID");
		// A named playlist that differs from the held one, or any named playlist while none is
		// held, always returns here. Without a load intent the request is dropped. With one, the
		// track plays later through playlistArrived.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			PendingIntent loadIntent = intent.getParcelableExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT");
			if (loadIntent != null) {
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				autoPlay = true;
				// Set before send, so a manager that answers quickly finds the service waiting.
				waitingService = this;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// Clearing the id makes any later delivery be ignored; autoPlay and the static
					// slot stay as they were.
					pendingPlaylistId = null;
				}
			}
			return;
		}
		if (playlist == null) {
			return;
		}
		if (index == -1) {
			index = playlist.getCurrentIndex();
		}
		// Resumes when the same item is already loaded and playing or paused. Preparing is
		// excluded, so a repeated request during preparation restarts the track through playTrack.
		if (playbackControls != null && currentItem != null && currentItem.matches(playlist.getItem(index)) && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)) {
			boolean paused = playbackState == PlaybackState.Paused;
			requestAudioFocus();
			// When already Playing this only rebroadcasts the state, because play() runs only on a
			// real change into Playing.
			setPlaybackState(PlaybackState.Playing);
			if (paused) {
				onPlaybackResumed();
			}
			updateNotification();
		} else {
			playTrack(index);
		}
	}

	/** Plays the intent's data uri on its own, outside the playlist. */
	void startUrl(Intent intent) {
		if (intent.getData() != null) {
			String url = intent.getData().toString();
			String urlTitle = intent.getStringExtra("com.evretec.ringtones.extra.TITLE");
			// The source is not an asset and is seekable; currentItem becomes null, so its
			// completion stops playback instead of advancing.
			startSource(null, url, urlTitle != null ? urlTitle : url, false, true);
		}
	}

	private void playTrack(int index) {
		// The playlist rejects invalid indices, and then nothing changes and any current player
		// keeps running.
		if (playlist != null && playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
			AudioItem item = playlist.getItem(index);
			if (item.isAsset()) {
				String folder = playlist.folder;
				// A folder prefixes the asset path: folder "tones" with uri "a.mp3" opens
				// "tones/a.mp3". Asset tracks are always seekable.
				startSource(item, folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri, item.title, true, true);
			} else {
				// Remote items are seekable unless their type is a live stream.
				startSource(item, item.uri, item.title, false, !item.type.isLiveStream());
			}
		}
	}

	private void startSource(AudioItem item, String source, String sourceTitle, boolean asset, boolean seekable) {
		// The old player is released first, so at most one MediaPlayer is held at a time.
		releasePlayer();
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			if (asset) {
				// An asset that cannot be opened throws an IOException, which the catch below
				// handles.
				AssetFileDescriptor afd = getAssets().openFd(source);
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				mediaPlayer.setDataSource(source);
			}
		} catch (IOException e) {
			// A failed source frees the new player, stops the service and broadcasts an error; the
			// new player never becomes playbackControls.
			mediaPlayer.release();
			stop();
			broadcastError(getString(R.string.error_playing_track));
			return;
		}
		// AudioAttributes need API 21; older versions fall back to the music stream type.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			mediaPlayer.setAudioAttributes(getAudioAttributes());
		} else {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		// The controls exist from here on, before preparation ends, so pause and stop can reach
		// the player while it is preparing.
		playbackControls = new PlaybackControls(mediaPlayer, seekable, getSeekMode());
		currentItem = item;
		title = sourceTitle;
		this.source = source;
		streaming = !asset;
		onSourceChanged(source);
		// Playback continues whether or not focus is granted; focusState only records the answer.
		requestAudioFocus();
		setPlaybackState(PlaybackState.Preparing);
		broadcast(new Intent("com.evretec.ringtones.broadcast.TRACK_CHANGED"));
		broadcast(new Intent("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED"));
		// Returns at once; onPrepared or onError follows later.
		mediaPlayer.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The change into Playing starts the player and the ticker.
		setPlaybackState(PlaybackState.Playing);
		setNotificationText(getTitle());
		updateNotification();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		onPlaybackCompleted();
		// The playlist moves on by its repeat and shuffle modes, or says the end is reached.
		if (currentItem == null || playlist == null) {
			stop();
		} else if (playlist.next(Playlist.AdvanceReason.COMPLETED)) {
			playTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
		// well.
		stop();
		broadcastError(getString(R.string.error_playing_track));
		return true;
	}

	/** Playing starts (or resumes) the prepared player; every change is broadcast. */
	final void setPlaybackState(PlaybackState state) {
		// The player starts only on a change into Playing while a player exists: Preparing to
		// Playing after prepare, or Paused to Playing on resume. Any queued ticker run is removed
		// before posting, so two chains never run at once.
		if (state == PlaybackState.Playing && playbackState != PlaybackState.Playing && playbackControls != null) {
			playbackControls.play();
			handler.removeCallbacks(positionUpdater);
			handler.post(positionUpdater);
		}
		playbackState = state;
		Intent intent = new Intent("com.evretec.ringtones.broadcast.STATE_CHANGED");
		intent.putExtra("com.evretec.ringtones.extra.STATE", state.name());
		broadcast(intent);
	}

	/** Pauses the playing track; a pause of the user's own also gives up audio focus. */
	final void pause(boolean abandonFocus) {
		if (playbackState == PlaybackState.Playing) {
			playbackControls.pause();
			setPlaybackState(PlaybackState.Paused);
			// The paused position is broadcast once here, because the ticker stops at its next
			// run.
			broadcastPosition();
			onPlaybackPaused();
			// Focus-loss pauses pass false and leave the focus bookkeeping to the listener.
			if (abandonFocus) {
				abandonAudioFocus();
			}
			setNotificationText(getTitle());
			updateNotification();
		}
	}

	final void pauseIfPlaying() {
		pause(true);
	}

	/** Resumes a paused track. */
	final void resume(Intent intent) {
		if (playbackState == PlaybackState.Paused) {
			requestAudioFocus();
			setPlaybackState(PlaybackState.Playing);
			onPlaybackResumed();
			updateNotification();
		}
	}

	final void stop() {
		// Releasing the player and abandoning focus happen even when already stopped. The
		// broadcasts, the hook and the notification update run only on a real change, so a
		// repeated stop stays quiet.
		boolean wasStopped = playbackState == PlaybackState.Stopped;
		releasePlayer();
		abandonAudioFocus();
		if (!wasStopped) {
			setPlaybackState(PlaybackState.Stopped);
			// The player is already released, so getPosition returns -1 and broadcastPosition
			// sends 0.
			broadcastPosition();
			broadcast(new Intent("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED"));
			onPlaybackStopped();
			updateNotification();
		}
	}

	/** Moves to the next track; it plays unless the service is stopped. */
	final void skip() {
		// Unlike onCompletion, this ignores what next returns and uses whatever index the playlist
		// settled on.
		if (playlist != null && playlist.size() > 0) {
			playlist.next(Playlist.AdvanceReason.MANUAL);
			moved();
		}
	}

	/** Moves to the previous track; it plays unless the service is stopped. */
	final void rewind() {
		if (playlist != null && playlist.size() > 0) {
			playlist.previous();
			moved();
		}
	}

	/**
	 * While stopped, only the track change is announced so screens can mark the new index. In any
	 * other state the new track starts at once.
	 */
	private void moved() {
		if (playbackState == PlaybackState.Stopped) {
			broadcast(new Intent("com.evretec.ringtones.broadcast.TRACK_CHANGED"));
		} else {
			playTrack(playlist.getCurrentIndex());
		}
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionUpdater);
		if (playbackControls != null) {
			playbackControls.release();
			playbackControls = null;
		}
	}

	final AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
	}

	/**
	 * Used only on API 26 and above, where AudioFocusRequest exists.
	 */
	AudioFocusRequest getAudioFocusRequest() {
		return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
				.setAudioAttributes(getAudioAttributes())
				.setOnAudioFocusChangeListener(focusListener)
				.build();
	}

	void requestAudioFocus() {
		if (focusState != FocusState.GRANTED && focusListener != null) {
			// API 26 and above pass a request object; older versions register the listener with
			// the music stream.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ? focusListener.requestFocus(getAudioFocusRequest()) : focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
				focusState = FocusState.GRANTED;
			}
		}
	}

	void abandonAudioFocus() {
		if (focusState != FocusState.NONE && focusListener != null) {
			// focusState drops to NONE only when the system confirms; otherwise it keeps its
			// value.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ? focusListener.abandonFocus(getAudioFocusRequest()) : focusListener.abandonFocus()) {
				focusState = FocusState.NONE;
			}
		}
	}

	final void setNotificationText(String text) {
		notificationText = text;
	}

	/** Shows the notification while a track is active, and removes it when stopped. */
	final void updateNotification() {
		if (playbackState == PlaybackState.Stopped) {
			notificationManager.cancel(NOTIFICATION_ID);
		} else {
			Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(notificationText)
					.setSmallIcon(playbackState == PlaybackState.Playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
					.setCategory(NotificationCompat.CATEGORY_TRANSPORT)
					.setOnlyAlertOnce(true)
					.setOngoing(playbackState == PlaybackState.Playing)
					.setShowWhen(false)
					.build();
			notificationManager.notify(NOTIFICATION_ID, notification);
		}
	}

	private void broadcastPosition() {
		Intent intent = new Intent("com.evretec.ringtones.broadcast.POSITION_CHANGED");
		// Clamps the -1 of a stopped or preparing player to 0.
		intent.putExtra("com.evretec.ringtones.extra.SEEK_POSITION", Math.max(getPosition(), 0));
		broadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent("com.evretec.ringtones.broadcast.ERROR");
		intent.putExtra("com.evretec.ringtones.extra.ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// Every broadcast carries the player type, so listeners can ignore other players' events.
		intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", playerType);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Asks the AudioManager for focus and hears its changes: a loss pauses the playing track, and
	 * the end of a transient loss resumes it.
	 */
	protected class FocusListener implements AudioManager.OnAudioFocusChangeListener {
		private final AudioManager audioManager;

		FocusListener(AudioManager audioManager) {
			this.audioManager = audioManager;
		}

		boolean requestFocus(AudioFocusRequest request) {
			return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean requestFocus(int durationHint) {
			return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus(AudioFocusRequest request) {
			return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus() {
			return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			// A permanent loss pauses and then gives focus back, which sets focusState to NONE, so
			// a later gain does not resume.
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				pause(false);
				abandonAudioFocus();
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
				// Ducking counts as a transient loss. Only a playing track is paused and marked,
				// so a track the user had already paused stays paused when focus returns.
				if (playbackState == PlaybackState.Playing) {
					pause(false);
					focusState = FocusState.LOST_TRANSIENT;
				}
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				// Resumes only a pause that a transient loss caused, for example playing, then
				// LOSS_TRANSIENT, then GAIN.
				boolean resume = focusState == FocusState.LOST_TRANSIENT && playbackState == PlaybackState.Paused;
				focusState = FocusState.GRANTED;
				if (resume) {
					// Starts again without a new focus request, since the gain has just arrived.
					setPlaybackState(PlaybackState.Playing);
					onPlaybackResumed();
					updateNotification();
				}
			}
		}
	}
}
