/*
 * Runs each listed soundboard screen class, one per parameter, through the jobs all screens share:
 * showing the playlist, sending player commands, loading and expanding playlists, surviving
 * rotation, keeping modes, and the menu and context choices. Before each test a real
 * SoundboardService is created and registered as the answer to bindService, so a screen's bind
 * reaches it. Commands that the screen starts are only recorded, and a test feeds them to
 * service.onStartCommand itself. Playlist managers are looked up from the screen class name,
 * built, and handed requests directly, and every looper is idled so their results reach the
 * screen.
 */
package com.evretec.ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs every soundboard screen offers, on each screen as the app starts it, bound to the
 * SoundboardService as the app binds it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * The name pattern labels each run with its screen class, so a failure names the screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {Audio266200.class},
                {Audio266201.class}, {Audio266202.class}, {Audio266203.class}, {Audio266204.class},
                {Audio266205.class}, {Audio266206.class}, {Audio266207.class}, {Audio266208.class},
                {Audio266209.class}, {Audio266210.class}, {Audio266211.class},
                {Audio266212.class}, {Audio266213.class}, {Audio266214.class}, {Audio266215.class}, {Audio266216.class},
                {Audio266217.class}, {Audio266218.class}, {Audio266219.class}, {Audio266221.class}, {Audio266223.class}, {Audio266224.class},
                {Audio266226.class},
                {Audio266227.class},
                {Audio266228.class},
                {Audio266229.class},
                {Audio266230.class},
                {Audio266231.class},
                {Audio266233.class},
                {Audio266234.class},
                {Audio266235.class},
                {Audio266236.class},
                {Audio266238.class},
                {Audio266240.class}, {Audio266241.class}, {Audio266242.class}, {Audio266243.class},
                {Audio266244.class}, {Audio266245.class}, {Audio266246.class}, {Audio266247.class},
                {Audio266248.class}, {Audio266249.class}, {Audio266250.class},
                {Audio266251.class}, {Audio266252.class}, {Audio266253.class}, {Audio266254.class},
                {Audio266255.class}, {Audio266257.class}, {Audio266258.class}, {Audio266259.class},
                {Audio266260.class}, {Audio266261.class}, {Audio266262.class},
                {Audio266263.class}, {Audio266265.class}, {Audio266266.class}, {Audio266267.class},
                {Audio266268.class}, {Audio266270.class}, {Audio266271.class}, {Audio266272.class},
                {Audio266273.class}, {Audio266274.class}, {Audio266275.class},
                {Audio266276.class}, {Audio266277.class}, {Audio266278.class}, {Audio266279.class},
                {Audio266280.class}, {Audio266281.class}, {Audio266282.class}, {Audio266283.class},
                {Audio266284.class}, {Audio266285.class}, {Audio266286.class},
                {Audio266287.class}, {Audio266289.class}, {Audio266291.class}, {Audio266292.class},
                {Audio266293.class}, {Audio266294.class}, {Audio266295.class}, {Audio266296.class},
                {Audio266298.class}, {Audio266299.class}, {Audio266300.class},
        });
    }

    private final Class<? extends AndromoActivity> screenClass;
    /**
     * A new instance for each test; tests read its playlist and modes to check what the screen
     * did.
     */
    private SoundboardService service;

    public ScreenJobsTest(Class<? extends AndromoActivity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void bindSoundboardService() {
        // Every asset tone is a one-second sound to the shadow MediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // create runs onCreate, so the handler, the broadcast manager and the channel exist before
        // any screen binds.
        service = Robolectric.buildService(SoundboardService.class).create().get();
        // Any bind to SoundboardService now connects to this instance's binder instead of starting
        // another one.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SoundboardService.class), service.onBind(null));
    }

    private AndromoActivity start() {
        // setup takes the screen through create, start and resume; idling the main looper then
        // delivers the bind connection and any posted work.
        AndromoActivity screen = Robolectric.buildActivity(screenClass).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Binding records its intent among the started ones; the commands come after it.
        shadowOf(screen).clearStartedServices();
        return screen;
    }

    private RecyclerView list(AndromoActivity screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Lays the rows out as a screen of this size would.
        recycler.measure(0, 0);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out in this
        // box.
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private String rowTitle(RecyclerView recycler, int position) {
        return ((TextView) recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title)).getText().toString();
    }

    /** The action of the next command the screen sent to the player. */
    private Intent nextCommand(AndromoActivity screen) {
        Intent intent;
        do {
            intent = shadowOf(screen).getNextStartedService();
        } while (intent != null && !SoundboardService.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private Class<? extends IntentService> manager() throws ClassNotFoundException {
        // Each screen has its own manager class named after it; asSubclass throws at once if that
        // class is not an IntentService.
        return Class.forName(screenClass.getName() + "_PlaylistManager").asSubclass(IntentService.class);
    }

    /** The next request the screen sent to its playlist manager. */
    private Intent nextManagerRequest(AndromoActivity screen) throws ClassNotFoundException {
        Intent intent;
        do {
            intent = shadowOf(screen).getNextStartedService();
        } while (!manager().getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Hands the manager a request as the OS would, and lets its broadcasts reach the screen. */
    private void deliver(IntentService manager, Intent request, int startId) {
        // The IntentService queues the request for its worker looper; the loop below runs it.
        manager.onStartCommand(request, 0, startId);
        // The manager works on its worker thread; its broadcasts then reach the screen on the main one.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        // Idled again because the worker's pass may post broadcasts to the main looper after the
        // main looper's own turn.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays a row through the service, then refreshes and lets the screen's manager expand the list. */
    private void playRowThenRefresh(AndromoActivity screen, int row) throws ClassNotFoundException {
        list(screen).findViewHolderForAdapterPosition(row).itemView.performClick();
        // The click only records the play command; feeding it to the service makes the service
        // play the row.
        service.onStartCommand(nextCommand(screen), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh sends the screen's manager an expand request, which is built and delivered
        // here as the OS would.
        Intent expand = nextManagerRequest(screen);
        deliver(Robolectric.buildService(manager(), expand).create().get(), expand, 1);
    }

    @Test
    public void showsThePlaylistItsTracksAndMarksTheCurrentOne() {
        AndromoActivity screen = start();
        RecyclerView recycler = list(screen);
        String[] titles = screen.getResources().getStringArray(
                screen.getResources().getIdentifier(screenClass.getSimpleName() + "_track_titles", "array", screen.getPackageName()));
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rowTitle(recycler, i));
        }
        // 0 is View.VISIBLE and 4 is View.INVISIBLE: on a fresh screen row 0 is marked as current
        // and row 1 is not.
        assertEquals(0, recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.playing).getVisibility());
        assertEquals(4, recycler.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.playing).getVisibility());
        assertEquals(screen.getString(screen.getResources().getIdentifier(screenClass.getSimpleName() + "_activity_title", "string", screen.getPackageName())),
                screen.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void tappingARowPlaysThatTrackInTheService() {
        AndromoActivity screen = start();
        RecyclerView recycler = list(screen);
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent play = nextCommand(screen);
        assertEquals(service.getPlayAction(), play.getAction());
        assertEquals(1, play.getIntExtra("com.evretec.ringtones.extra.TRACK_INDEX", -1));
        // The index has already moved although the command was never fed to onStartCommand, so the
        // screen itself sets it on the shared playlist.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void refreshKeepsThePlayingTrackMarked() throws Exception {
        AndromoActivity screen = start();
        playRowThenRefresh(screen, 1);
        // The refresh must keep the played row marked and the service's index on it.
        assertEquals(0, list(screen).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.playing).getVisibility());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void rotatingWhileTrackInfoIsFetchedBeforeThePlaylistLoads() {
        ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(screenClass).setup();
        // The same context choice as the track info test, group 6 on row 1, which opens a progress
        // dialog while the tags are read.
        RoboMenuItem choice = new RoboMenuItem(1);
        choice.setGroupId(6);
        controller.get().onContextItemSelected(choice);
        // Robolectric shows managed dialogs by itself and saves none; the state gets what the OS saves for dialog 3.
        Dialog progress = ShadowDialog.getLatestDialog();
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[]{3});
        dialogs.putBundle("android:dialog_3", progress.onSaveInstanceState());
        Bundle state = new Bundle();
        // State is saved before destroy, as on a real rotation; the dialog bundle is added
        // afterwards because the controller saved none.
        controller.pause().stop().saveInstanceState(state).destroy();
        state.putBundle("android:savedDialogs", dialogs);
        // The manager is still loading when the screen comes back, so its playlist waits for the broadcast.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.evretec.ringtones." + screenClass.getSimpleName() + ".PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        // Restoring must rebuild dialog 3 as a new dialog that is showing.
        ActivityController<? extends AndromoActivity> restored = Robolectric.buildActivity(screenClass).setup(state);
        assertNotSame(progress, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Ends the restored lookup so it does not outlive the test.
        restored.destroy();
    }

    @Test
    public void refreshOfAPlaylistSavedInAnotherOrderMarksThePlayingTrack() throws Exception {
        AndromoActivity screen = start();
        // The screen's playlist file holds its tracks in reverse order, as saved before the arrays changed.
        Playlist shown = service.getPlaylist();
        // Only the first three tracks are saved, so every screen needs at least three; file row 0
        // is array item 2.
        Playlist saved = new Playlist(Arrays.asList(shown.getItem(2), shown.getItem(1), shown.getItem(0)));
        saved.id = shown.id;
        String file = screenClass.getSimpleName() + "_playlist.json";
        new Playlist.PlaylistLoader(saved).save(screen, file);
        // The load an expandable screen starts; these screens' tracks are all assets, so they start none.
        Intent load = new Intent("com.evretec.ringtones." + screenClass.getSimpleName() + ".PlaylistManager.action.LOAD", null, screen, manager())
                .putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", file);
        // Delivering the load makes the manager broadcast the saved order, and the screen shows
        // it.
        deliver(Robolectric.buildService(manager(), load).create().get(), load, 1);
        // The first row is now the array's last track.
        playRowThenRefresh(screen, 0);
        // After the refresh the track played from row 0 sits at row 2, and the service's current
        // index follows it.
        assertEquals(0, list(screen).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.playing).getVisibility());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void startedForATrackPlaysIt() {
        // AutoPlayTrack asks the screen to play track 2 once it is up.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screenClass).putExtra("AutoPlayTrack", 2);
        AndromoActivity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent play = nextCommand(screen);
        // Other commands may come first; the loop stops at the first PLAY.
        while (play != null && !service.getPlayAction().equals(play.getAction())) {
            play = nextCommand(screen);
        }
        assertEquals(2, play.getIntExtra("com.evretec.ringtones.extra.TRACK_INDEX", -1));
    }

    @Test
    public void rotationAfterTheUserPickedATrackDoesNotPlayTheStartingTrackAgain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screenClass).putExtra("AutoPlayTrack", 2);
        ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(screenClass, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Feeding every recorded command makes the service play track 2 before the user picks row
        // 1.
        for (Intent command; (command = nextCommand(controller.get())) != null; ) {
            service.onStartCommand(command, 0, 1);
        }
        list(controller.get()).findViewHolderForAdapterPosition(1).itemView.performClick();
        service.onStartCommand(nextCommand(controller.get()), 0, 1);
        // recreate reuses the starting intent that still asks for track 2; the assertion checks
        // that the user's pick of row 1 stays current.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent command; (command = nextCommand(controller.get())) != null; ) {
            service.onStartCommand(command, 0, 1);
        }
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void startedForATrackWhileItsListLoadsPlaysItWhenTheListArrives() throws Exception {
        // An earlier screen's load is still running, so the idle player binds before the list arrives.
        RuntimeEnvironment.getApplication().getSharedPreferences(screenClass.getName() + ".PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screenClass).putExtra("AutoPlayTrack", 2);
        AndromoActivity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // That load finds no saved list, so the screen has the manager expand its tracks.
        Intent load = new Intent(screenClass.getName() + ".PlaylistManager.action.LOAD", null, screen, manager())
                .putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", "none.json");
        // One manager instance takes both requests, as a running IntentService would, so the
        // second one gets start id 2.
        IntentService running = Robolectric.buildService(manager(), load).create().get();
        deliver(running, load, 1);
        // The expand request the screen sent after the load found no saved list.
        deliver(running, nextManagerRequest(screen), 2);
        Intent play = nextCommand(screen);
        while (play != null && !service.getPlayAction().equals(play.getAction())) {
            play = nextCommand(screen);
        }
        assertEquals(2, play.getIntExtra("com.evretec.ringtones.extra.TRACK_INDEX", -1));
    }

    @Test
    public void transportButtonsSendTheirCommands() {
        AndromoActivity screen = start();
        String[] expected = {service.getPlayAction(), service.getPauseAction(), service.getStopAction(), service.getRewindAction(), service.getSkipAction()};
        // The arrays pair by index: prev must send rewind and next must send skip, matching
        // getPreviousAction and getNextAction.
        int[] buttons = {R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next};
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            assertEquals(expected[i], nextCommand(screen).getAction());
        }
    }

    @Test
    public void repeatAndShuffleModesFromIndicatorAndMenuAreKeptForTheNextScreen() {
        AndromoActivity screen = start();
        // One tap on the repeat indicator must give ONE_TRACK along with its toast.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        // Shuffle is left on for the next screen.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);

        // The second screen binds to the same service, so it must show the modes the first screen
        // left behind.
        AndromoActivity next = start();
        Menu menu = new MenuBuilder(next);
        // Creating and preparing a menu by hand lets the test read the checked state the screen
        // sets.
        next.onCreateOptionsMenu(menu);
        next.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        next.findViewById(R.id.indicator_shuffle).performClick();
        // With shuffle on, a tap turns it off, so the off toast shows the mode carried over to
        // this screen.
        assertEquals(next.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheTrackPlaying() {
        AndromoActivity screen = start();
        list(screen).findViewHolderForAdapterPosition(2).itemView.performClick();
        service.onStartCommand(nextCommand(screen), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The screens leave Share out of their menu (their share flag is off); the choice is still handled.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String title = screen.getResources().getStringArray(
                screen.getResources().getIdentifier(screenClass.getSimpleName() + "_track_titles", "array", screen.getPackageName()))[2];
        // The message argument prints the shared text on failure; the text must contain track 2's
        // title.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains(title));
    }

    @Test
    public void upGoesToTheLauncher() {
        AndromoActivity screen = start();
        // clickMenuItem returns whether the screen handled home.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noPlaylistYetGivesItsToast() {
        // The manager is still loading for an earlier screen, so the list waits for its broadcast.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.evretec.ringtones." + screenClass.getSimpleName() + ".PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        AndromoActivity screen = start();
        // The next button is the control that runs into the missing playlist.
        screen.findViewById(R.id.next).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aChoiceForARowNotInTheListGivesItsToast() {
        // The same storage setup as the ringtone test, so the missing row is left as the only
        // problem.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AndromoActivity screen = start();
        // "Set as notification sound" from a menu opened on a row the list no longer has.
        RoboMenuItem choice = new RoboMenuItem(list(screen).getAdapter().getItemCount());
        choice.setGroupId(2);
        screen.onContextItemSelected(choice);
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads the whole stream in 4096-byte chunks and closes it, for byte-by-byte comparison.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmFromTheContextMenu() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AndromoActivity screen = start();
        String[] files = screen.getResources().getStringArray(
                screen.getResources().getIdentifier(screenClass.getSimpleName() + "_track_files", "array", screen.getPackageName()));
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Groups 1, 2 and 3 pair with ringtone, notification and alarm through types[group - 1],
        // and each uses row group - 1; for example, group 2 sets track 1's file as the
        // notification sound.
        for (int group = 1; group <= 3; group++) {
            RoboMenuItem choice = new RoboMenuItem(group - 1);
            choice.setGroupId(group);
            screen.onContextItemSelected(choice);
            Intent intent;
            do {
                intent = shadowOf(screen).getNextStartedService();
            } while (!SetRingtoneService.class.getName().equals(intent.getComponent().getClassName()));
            // Calling onHandleIntent directly runs the work on the test thread, so the result can
            // be checked right after.
            Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]);
            // The default uri for the type must read back the asset's exact bytes.
            assertArrayEquals(read(app.getAssets().open(files[group - 1])), read(app.getContentResolver().openInputStream(sound)));
        }
    }

    @Test
    public void trackInfoDialogShowsTheAssetTags() throws Exception {
        // The retriever is handed the selected asset's descriptor; every descriptor reads as it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        AndromoActivity screen = start();
        RoboMenuItem choice = new RoboMenuItem(1);
        choice.setGroupId(6);
        screen.onContextItemSelected(choice);
        // The tags are read on a background thread; the dialog shows them when it ends.
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        String title = screen.getResources().getStringArray(
                screen.getResources().getIdentifier(screenClass.getSimpleName() + "_track_titles", "array", screen.getPackageName()))[1];
        // Row 1's title from the array must appear next to the tag read from the asset.
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone Maker", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    }
}
