/*
 * Soundboard audio service built on AudioService: onStartCommand maps soundboard action strings to
 * playback calls, and PLAY while already playing first seeks back to the start. Before playback it
 * requests transient duckable audio focus, using a cached AudioFocusRequest on API 26 and above
 * and the integer form below that; focusState records the grant. A receiver registered in onCreate
 * and removed in onDestroy pauses playback when audio becomes noisy, and onPrepared marks the
 * state Playing and refreshes the notification.
 */
package com.evretec.ringtones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	@Override
	final int getMode() {
		return 1;
	}

	@Override
	final int getSeekMode() { return MediaPlayer.SEEK_CLOSEST_SYNC; };

	@Override
	protected final void onSourceChanged(String source) {}

	@Override
	protected final void onPlaybackResumed() {}

	@Override
	protected final void onPlaybackPaused() {}

	@Override
	protected final void onPlaybackStopped() {}

	@Override
	protected final void onPlaybackCompleted() {}

	@Override
	protected final void onProgressChanged(String filename, long position) {}

	protected AudioFocusRequest focusRequest = null;

	@Override
	public final String getPlayAction() {
		return "com.evretec.ringtones.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.evretec.ringtones.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.evretec.ringtones.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.evretec.ringtones.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.evretec.ringtones.soundboard.action.REWIND";
	}

	@Override
	final void startPlayback(Intent intent) {
        // restart from the beginning when already playing
        if (this.playbackState == PlaybackState.Playing && this.playbackControls != null && this.playbackControls.supports(PlaybackControls.PlaybackCommand.SEEK_TO)) {
            this.playbackControls.seekTo(0);
        }

		// When controls are missing or lack SEEK_TO, no rewind happens and the intent goes
		// straight to the base playback path.
		super.startPlayback(intent);
	}

	@Override
	final AudioFocusRequest getAudioFocusRequest() {
		// Built once and cached, so requestAudioFocus and abandonAudioFocus hand the same instance
		// to focusListener.
		if (focusRequest == null) {
			// Transient gain lets others duck; willPauseWhenDucked true means the system does not
			// duck this app automatically but reports the loss to the listener instead.
			focusRequest = new AudioFocusRequest
					.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusListener)
					.build();
		}
		return focusRequest;
	}


	@Override
	final void requestAudioFocus() {
		// AudioFocusRequest exists only from API 26 (O), so older devices use the integer
		// focus-type request.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// Requests only when not yet granted; focusState changes only when requestFocus
			// returns true.
			if (this.focusState != FocusState.GRANTED && this.focusListener != null) {
				if (this.focusListener.requestFocus(getAudioFocusRequest())) {
					this.focusState = FocusState.GRANTED;
				}
			}
		} else {
			if (this.focusState != FocusState.GRANTED && this.focusListener != null) {
				if (this.focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
					this.focusState = FocusState.GRANTED;
				}
			}
		}
	}

	@Override
	final void abandonAudioFocus() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			if (this.focusState == FocusState.GRANTED && this.focusListener != null) {
				// focusState returns to NONE only if abandoning reports success, otherwise it
				// stays GRANTED.
				if (this.focusListener.abandonFocus(getAudioFocusRequest())) {
					this.focusState = FocusState.NONE;
				}
			}
		} else {
			if (this.focusState == FocusState.GRANTED && this.focusListener != null) {
				if (this.focusListener.abandonFocus()) {
					this.focusState = FocusState.NONE;
				}
			}
		}
	}

	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				// The pause intent is passed straight to onStartCommand in-process, so it reaches
				// the PAUSE branch and runs pause(true).
				Intent iPause = new Intent("com.evretec.ringtones.soundboard.action.PAUSE", null, context, AudioService.class);
				iPause.putExtra("com.evretec.ringtones.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(iPause, 0, 0);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Registration errors are swallowed so service creation still completes.
		try {
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			// Unregistering a receiver that is not registered throws, for example if registration
			// in onCreate failed; the catch absorbs that.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		this.setPlaybackState(PlaybackState.Playing);

		// The notification reads as the title followed by the localized playing text in
		// parentheses, e.g. "Bell (Playing)".
		this.setNotificationText(this.getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		updateNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Null intents are ignored; the constant-first equals calls also tolerate a null action,
		// and unmatched actions do nothing.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.evretec.ringtones.soundboard.action.PLAY".equals(action)) {
				startPlayback(intent);
			} else if ("com.evretec.ringtones.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("com.evretec.ringtones.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("com.evretec.ringtones.soundboard.action.STOP".equals(action)) {
				stop();
			} else if ("com.evretec.ringtones.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if ("com.evretec.ringtones.soundboard.action.URL".equals(action)) {
				this.startUrl(intent);
			} else if ("com.evretec.ringtones.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				this.pauseIfPlaying();
			} else if ("com.evretec.ringtones.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				this.resume(intent);
			}
		}

		// If we get killed after returning from here, don't restart
		return START_NOT_STICKY;
	}
}
