/*
 * Runs every Audio*_PlaylistManager in the build through the same load, expand, save and cancel
 * scenarios. Each test writes a playlist file through Playlist.PlaylistLoader and hands intents to
 * the manager as the system would. It then drains the worker and main loopers and checks three
 * things: the STATUS the manager stored in its shared preferences, the local broadcasts it sent,
 * and any file it wrote. Action, broadcast and preference names are all derived from the manager's
 * screen name, so a manager using another prefix fails every test.
 */
package com.evretec.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Every playlist manager, started with intents as the screens start it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String EXTRA = "com.evretec.ringtones.PlaylistManager.extra.";
    private static final String FILENAME = "test_playlist.json";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> managers = new ArrayList<>();
        // Probes each number in the range by class name and skips those without a manager, so the
        // parameters follow what is compiled.
        for (int n = 266200; n <= 266300; n++) {
            try {
                managers.add(new Object[] {Class.forName("com.evretec.ringtones.Audio" + n + "_PlaylistManager").getSimpleName()});
            } catch (ClassNotFoundException e) {
                // no manager with this number
            }
        }
        return managers;
    }

    private final String name;
    /**
     * Filled in arrival order by the receiver registered in setUp; tests assert on both the count
     * and the order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Context context;
    /**
     * Incremented before each delivery, so every command gets its own start id starting at 1.
     */
    private int startId;

    public PlaylistManagerTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Only the five outcome broadcasts under this manager's prefix are counted; any other
        // action never reaches the list.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void loadsAFreshPlaylist() throws Exception {
        savePlaylist(FILENAME, true);

        IntentService manager = start();
        // A one-day limit makes a file written moments ago FRESH; the loaded broadcast must carry
        // the id set in savePlaylist.
        send(manager, intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));

        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(1, broadcasts.size());
        assertEquals(prefix() + "broadcast.PLAYLIST_LOADED", broadcasts.get(0).getAction());
        assertEquals("test.id", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void leavesAStalePlaylistUnloaded() throws Exception {
        savePlaylist(FILENAME, true);
        // The file is dated two days back and LOAD carries no age limit, so this test expects the
        // manager's default limit to be under two days.
        assertTrue(context.getFileStreamPath(FILENAME).setLastModified(System.currentTimeMillis() - 2 * 86400000L));

        IntentService manager = start();
        send(manager, intent("LOAD"));

        assertEquals(PlaylistStatus.STALE, status());
        assertEquals(1, broadcasts.size());
        assertEquals(prefix() + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.get(0).getAction());
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void reportsAMissingPlaylistFile() throws Exception {
        // No file was saved, so the load has nothing to find.
        IntentService manager = start();
        send(manager, intent("LOAD"));

        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals(1, broadcasts.size());
        assertEquals(prefix() + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.get(0).getAction());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandsFromTheArraysAndSavesTheResult() throws Exception {
        // Starting from an empty playlist, every track after expansion comes from the arrays.
        IntentService manager = loadEmptyPlaylist();

        // The resource ids are the first screen's arrays whichever manager is under test;
        // SAVE_AFTER_EXPANDING makes the manager write the result to FILENAME and broadcast SAVED
        // after EXPANDED.
        send(manager, intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio266200_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio266200_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio266200_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio266200_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(2, broadcasts.size());
        assertEquals(prefix() + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(prefix() + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        Playlist saved = readPlaylist(FILENAME);
        // The arrays hold three tracks, so index 1 is the middle tone, and it is an asset.
        assertEquals(3, saved.size());
        assertEquals("tone_mid.wav", saved.getItem(1).uri);
        assertEquals("Middle tone", saved.getItem(1).title);
        assertTrue(saved.getItem(1).isAsset());
    }

    @Test
    public void expandingHandsTheExpandedPlaylistToTheServiceWaitingForIt() throws Exception {
        IntentService manager = loadEmptyPlaylist();
        // Every data source reads as one second long, so the shadow player can prepare any track.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<SoundboardService> player = Robolectric.buildService(SoundboardService.class).create();
        // The player is asked for track 2 of playlist test.id and given a PendingIntent for the
        // manager's LOAD; index 2 exists only after expansion, since the loaded playlist is empty.
        player.withIntent(new Intent("com.evretec.ringtones.soundboard.action.PLAY", null, context, SoundboardService.class)
                .putExtra("com.evretec.ringtones.extra.TRACK_INDEX", 2)
                .putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", "test.id")
                .putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 0, intent("LOAD"), PendingIntent.FLAG_IMMUTABLE)))
                .startCommand(0, 1);

        // No save extra this time; the expanded playlist must still reach the waiting player.
        send(manager, intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio266200_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio266200_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio266200_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio266200_track_types));

        // Three tracks at index 2 show the player took the expanded playlist and then applied the
        // track it was waiting for.
        assertEquals(3, player.get().getPlaylist().size());
        assertEquals(2, player.get().getPlaylist().getCurrentIndex());
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception {
        IntentService manager = loadEmptyPlaylist();

        // This FILENAME replaces the one intent() put in, so the current playlist is written to
        // copy.json.
        send(manager, intent("SAVE").putExtra(EXTRA + "FILENAME", "copy.json"));

        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(1, broadcasts.size());
        assertEquals(prefix() + "broadcast.PLAYLIST_SAVED", broadcasts.get(0).getAction());
        assertEquals("test.id", readPlaylist("copy.json").id);
    }

    @Test
    public void cancelStopsTheManagerAndTheWorkLeftForIt() throws Exception {
        savePlaylist(FILENAME, true);
        IntentService manager = start();

        // CANCEL makes the manager stop itself before LOAD arrives, and the LOAD that follows is
        // reported as CANCELLED_LOADING instead of reading the saved file.
        send(manager, intent("CANCEL"));
        assertTrue(shadowOf(manager).isStoppedBySelf());
        send(manager, intent("LOAD"));

        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals(1, broadcasts.size());
        assertEquals(prefix() + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelBeforeExpandingBroadcastsOneError() throws Exception {
        IntentService manager = loadEmptyPlaylist();

        // The same early cancel for EXPAND gives exactly one ERROR broadcast and no EXPANDED.
        send(manager, intent("CANCEL"));
        send(manager, intent("EXPAND"));

        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(1, broadcasts.size());
        assertEquals(prefix() + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    /** Loads a saved playlist without tracks, which makes it the manager's current playlist. */
    private IntentService loadEmptyPlaylist() throws Exception {
        savePlaylist(FILENAME, false);
        IntentService manager = start();
        send(manager, intent("LOAD"));
        assertEquals(PlaylistStatus.FRESH, status());
        // Drops the LOADED broadcast, so callers count only what their own command sends.
        broadcasts.clear();
        return manager;
    }

    /** Saves a playlist with the first screen's tracks, or with none. */
    private void savePlaylist(String filename, boolean withTracks) throws Exception {
        // test.id is the id later checked in the LOADED broadcast and in saved copies.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test.id", "test");
        if (withTracks) {
            expander.addTracks(context, R.array.Audio266200_track_files, R.array.Audio266200_track_titles,
                    R.array.Audio266200_track_descriptions, R.array.Audio266200_track_types);
        }
        // Writes through the same loader class the tests later read back with.
        new Playlist.PlaylistLoader(expander.build()).save(context, filename);
    }

    private Playlist readPlaylist(String filename) throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, filename);
        return loader.getPlaylist(context);
    }

    private String prefix() {
        // Strips the suffix, so Audio266200_PlaylistManager uses
        // com.evretec.ringtones.Audio266200.PlaylistManager. before action and broadcast names.
        return "com.evretec.ringtones." + name.replace("_PlaylistManager", "") + ".PlaylistManager.";
    }

    private Intent intent(String action) throws Exception {
        // Every request names the manager class explicitly and carries the default playlist file.
        return new Intent(prefix() + "action." + action, null, context, Class.forName("com.evretec.ringtones." + name))
                .putExtra(EXTRA + "FILENAME", FILENAME);
    }

    private IntentService start() {
        try {
            // Created without an intent, so commands reach the manager only through send.
            return Robolectric.buildService(Class.forName("com.evretec.ringtones." + name).asSubclass(IntentService.class)).create().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the intent over as the system does, and waits until the worker and the broadcasts are done. */
    private void send(IntentService manager, Intent intent) {
        manager.onStartCommand(intent, 0, ++startId);
        // Worker loopers are idled first so the manager's job finishes; the main looper is idled
        // last so the broadcasts the job posted are delivered.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PlaylistStatus status() {
        String prefs = "com.evretec.ringtones." + name.replace("_PlaylistManager", "") + ".PlaylistManager";
        // The preferences are named like the prefix without its trailing dot; a manager that never
        // wrote STATUS falls back to the name UNKNOWN.
        return PlaylistStatus.valueOf(context.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString("STATUS", "UNKNOWN"));
    }
}
