/*
 * Exercises the soundboard player service through the same start-command intents the screens send,
 * with Robolectric standing in for the media player, notification manager, audio focus and main
 * looper. setUp gives every data source a one-second duration and records each state, track and
 * error local broadcast in order. It then creates the service and hands it the Audio266200
 * playlist, whose track 2 the tests treat as the last. The send and play helpers deliver a command
 * and idle the main looper, so posted work and broadcasts have run before any assertion.
 * finishTrack advances the fake clock by one track length to trigger completion, and lastState
 * reads back the newest recorded state.
 */
package com.evretec.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The soundboard player as the screens drive it: a screen's playlist and the action intents. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Duration every data source reports to the shadow player; finishTrack advances the clock by
     * exactly this much so the completion callback fires.
     */
    private static final int TRACK_MILLIS = 1000;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every recorded intent in delivery order; lastState and the missing-asset test read from its
     * tail.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<SoundboardService> controller;
    private SoundboardService service;
    private Playlist playlist;
    /**
     * Read from the same resource array the playlist is built from, so titles[i] is what
     * getNowPlayingText should return for track i.
     */
    private final String[] titles = context.getResources().getStringArray(R.array.Audio266200_track_titles);

    @Before
    public void setUp() {
        // Every asset tone is a one-second sound to the shadow MediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Only these three actions are recorded; other local broadcasts never reach the list.
        IntentFilter filter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
        filter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
        filter.addAction("com.evretec.ringtones.broadcast.ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // create() only runs onCreate; each command is delivered later through
        // withIntent(...).startCommand.
        controller = Robolectric.buildService(SoundboardService.class).create();
        service = controller.get();
        playlist = new Playlist.PlaylistExpander("Audio266200", "Audio266200")
                .addTracks(context, R.array.Audio266200_track_files, R.array.Audio266200_track_titles,
                        R.array.Audio266200_track_descriptions, R.array.Audio266200_track_types)
                .build();
        // As a screen does through the binder.
        service.setPlaylist(playlist);
        // Same value that play() puts in its PLAYER_TYPE extra.
        service.playerType = 1;
    }

    private void send(String action) {
        // The action is built from a shared prefix, so "PAUSE" becomes
        // "com.evretec.ringtones.soundboard.action.PAUSE".
        Intent intent = new Intent("com.evretec.ringtones.soundboard.action." + action, null, context, SoundboardService.class);
        controller.withIntent(intent).startCommand(0, 1);
        // Idling runs whatever the command posted to the main looper, including the local
        // broadcasts, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int track) {
        // The play action is taken from the service itself, so the test sends whatever action the
        // service reports.
        Intent intent = new Intent(service.getPlayAction(), null, context, SoundboardService.class);
        intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", track);
        intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finishTrack() {
        // Moving the fake clock forward one track length lets the shadow player reach the end and
        // call its completion listener, which is where the repeat mode decides what plays next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS));
    }

    /**
     * Keeps overwriting with each STATE_CHANGED extra, so the result is the newest state, or null
     * if no state change was broadcast.
     */
    private String lastState() {
        String state = null;
        for (Intent intent : broadcasts) {
            if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                state = intent.getStringExtra("com.evretec.ringtones.extra.STATE");
            }
        }
        return state;
    }

    @Test
    public void playsTheScreensTrack() {
        play(1);

        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());
        // A playing service posts exactly one notification.
        assertEquals(1, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void pausesAndResumes() {
        play(0);
        // 400 ms of playback puts the pause position past zero, so a restart at 0 on resume would
        // show up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        send("PAUSE");
        assertTrue(service.isPaused());
        int position = service.getPosition();
        assertEquals("Paused", lastState());

        send("PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());
        // Resuming continues from the paused position rather than starting the track again.
        assertEquals(position, service.getPosition());
    }

    @Test
    public void stops() {
        play(0);

        send("STOP");

        assertTrue(service.isStopped());
        // A stopped service reports position -1.
        assertEquals(-1, service.getPosition());
        // Stopping removes the notification that play posted.
        assertEquals(0, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void skipPlaysTheNextTrack() {
        play(0);

        send("SKIP");

        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getNowPlayingText());
    }

    @Test
    public void rewindPlaysThePreviousTrack() {
        play(1);

        send("REWIND");

        assertTrue(service.isPlaying());
        assertEquals(titles[0], service.getNowPlayingText());
    }

    @Test
    public void playingTheSameTrackAgainStartsItOver() {
        play(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        // Asking again for the current track 400 ms in restarts it at position 0.
        play(0);

        assertTrue(service.isPlaying());
        assertEquals(0, service.getPosition());
    }

    @Test
    public void completionStopsAfterTheLastTrackWithRepeatOff() {
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Track 2 is the last one, so completion with repeat off has no next track to play.
        play(2);

        finishTrack();

        assertTrue(service.isStopped());
    }

    @Test
    public void completionStartsOverWithRepeatAll() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, completion of the last track wraps to track 0.
        play(2);

        finishTrack();

        assertTrue(service.isPlaying());
        assertEquals(titles[0], service.getNowPlayingText());
    }

    @Test
    public void completionRepeatsTheTrackWithRepeatOne() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);

        finishTrack();

        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getNowPlayingText());
    }

    @Test
    public void focusLostForAWhilePausesUntilItComesBack() {
        play(0);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The listener the service passed with its latest focus request; calling it directly
        // stands in for the system's focus changes.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();

        // Even a loss that allows ducking pauses playback rather than lowering the volume.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(service.isPaused());

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aMissingAssetIsReportedAndStops() {
        // One asset track whose file is not among the assets, so preparing it fails.
        playlist = new Playlist.PlaylistExpander("Audio266200", "Audio266200")
                .addTracks(new String[] {"missing.wav"}, new String[] {"Missing"}, new String[] {""}, new String[] {"asset"})
                .build();
        service.setPlaylist(playlist);

        play(0);

        assertTrue(service.isStopped());
        // The error is the newest broadcast, after any state changes.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.evretec.ringtones.broadcast.ERROR", error.getAction());
        assertEquals(context.getString(R.string.error_playing_track), error.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE"));
    }

    @Test
    public void aRequestForAPlaylistTheServiceLacksLoadsItThroughItsManager() throws Exception {
        // Saves the playlist under this file name so the manager can load it later.
        new Playlist.PlaylistLoader(playlist).save(context, "Audio266200_playlist.json");
        // A separate AudioService that was never given a playlist, so it has to fetch the one the
        // request names.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        Intent intent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", 2);
        intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", "Audio266200");
        // The manager's load intent wrapped as an immutable PendingIntent, which the service
        // starts when it does not hold playlist "Audio266200".
        intent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0,
                Audio266200_PlaylistManager.createLoadIntent(context, "Audio266200_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        audio.withIntent(intent).startCommand(0, 1);

        // The manager runs the load request the service sent.
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // onHandleIntent is called directly because Robolectric only records the started service;
        // idling afterwards lets the loaded playlist reach the AudioService.
        Robolectric.buildService(Audio266200_PlaylistManager.class).create().get().onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(audio.get().isPlaying());
        // Once the playlist arrives, the track index 2 from the original request is the one
        // played.
        assertEquals(titles[2], audio.get().getNowPlayingText());
    }

    @Test
    public void headphonesUnpluggedPauses() {
        play(0);

        // Sent as a global broadcast, the way the system announces that audio output is becoming
        // noisy.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.isPaused());
    }
}
