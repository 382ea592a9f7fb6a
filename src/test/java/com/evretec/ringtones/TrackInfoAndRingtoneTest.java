/*
 * Drives the Audio266200 screen's context menu against a bound SoundboardService to check setting
 * ringtone, notification and alarm sounds and the track info dialog. setUp binds the service,
 * reports external storage as mounted and starts a local HTTP server on a free port. The server
 * returns the current page text for every path but answers 200 only for /7.html, and counts each
 * request. Most tests give the service a playlist before starting the screen, pick a context menu
 * item by group and position, and then either run the SetRingtoneService intent the screen started
 * or wait for the screen's metadata task and read the newest dialog. The permission test walks the
 * write-settings step and the storage step in order, since each step reacts to the screen's
 * earlier result.
 */
package com.evretec.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Ringtone, notification and alarm sounds and the track info dialog, from Audio266200's context
 * menu as the app starts the screen, bound to the SoundboardService.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndRingtoneTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SoundboardService service;
    private HttpServer server;
    private String page;
    /**
     * Counts requests on any path; the stream test uses it to show that the status page was
     * fetched only once.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    @Before
    public void setUp() throws Exception {
        service = Robolectric.buildService(SoundboardService.class).create().get();
        // Every bind to SoundboardService from the screen gets this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class), service.onBind(null));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A stream server whose status page is /7.html.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // page is read on each request, so tests set it before the screen triggers a fetch.
            byte[] body = page.getBytes("UTF-8");
            // Every path gets the same body and only the status differs, so a 404 still carries
            // the page text.
            exchange.sendResponseHeaders("/7.html".equals(exchange.getRequestURI().getPath()) ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Audio266200 start() {
        Audio266200 screen = Robolectric.buildActivity(Audio266200.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Drops services started during setup, so ringtoneIntent sees only what menu selections
        // start.
        shadowOf(screen).clearStartedServices();
        return screen;
    }

    private static void select(Audio266200 screen, int group, int position) {
        // The item's id is the track position and its group selects the action; in these tests
        // group 3 sets the alarm sound and group 6 opens track info.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /** The SetRingtoneService intent the screen started, or null. */
    private static Intent ringtoneIntent(Audio266200 screen) {
        // Drains started services in order until one targets SetRingtoneService; the ones skipped
        // are consumed, so a second call will not find them again.
        for (Intent intent = shadowOf(screen).getNextStartedService(); intent != null; intent = shadowOf(screen).getNextStartedService()) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Waits for the screen's running track info task and delivers its result. */
    private static Dialog trackInfoDialog(Audio266200 screen) throws Exception {
        // Blocks until the background task finishes; idling then runs its result on the main
        // thread, which shows the dialog.
        screen.metadataTask.get();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Runs the SetRingtoneService command the screen started and returns the broadcast it sent. */
    private String runRingtoneService(Audio266200 screen) {
        final List<String> sent = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction());
            }
        }, filter);
        Intent intent = ringtoneIntent(screen);
        // The service is built with the intent and onHandleIntent is called directly, since
        // Robolectric only records started services.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first of RINGTONE_SET or ERROR counts; if neither was sent, get(0) throws and
        // the test fails.
        return sent.get(0);
    }

    @Test
    public void aSoundThatCannotBeDownloadedGivesAnError() {
        shadowOf(app).grantPermissions(STORAGE);
        // /missing.mp3 gets a 404 with body "missing", so the download fails.
        page = "missing";
        playlistWith("http://127.0.0.1:" + server.getAddress().getPort() + "/missing.mp3", "remote");
        Audio266200 screen = start();
        select(screen, 1, 1);
        assertEquals(SetRingtoneService.ERROR, runRingtoneService(screen));
        // Neither a default ringtone nor a MediaStore entry is left behind after the failure.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        try (Cursor sounds = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, sounds.getCount());
        }
    }

    /** Clicks OK in the screen's permission request dialog. */
    private static void allow(Audio266200 screen) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the system's storage permission prompt the screen opened. */
    private void answerStoragePrompt(Audio266200 screen, int result) {
        // The system permission prompt the screen started for a result.
        Intent prompt = shadowOf(screen).getNextStartedActivityForResult().intent;
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(STORAGE);
        }
        // Fakes the system's answer as an activity result carrying the platform's permission-names
        // and permission-results extras.
        shadowOf(screen).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    @Test
    public void writeSettingsAndStoragePermissionStepsGrantedAndRefused() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService("appops");
        // MODE_ERRORED makes write settings not allowed, so the screen first shows its explanation
        // dialog.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio266200 screen = start();

        // Refused in the system settings: nothing is set.
        select(screen, 1, 0);
        allow(screen);
        // Clicking OK sends the user to the system write-settings screen, started for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // Canceled with the mode still errored, so the screen starts no ringtone service.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNull(ringtoneIntent(screen));

        // Allowed there, then the storage permission refused.
        select(screen, 2, 1);
        allow(screen);
        settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The mode is switched to allowed before the canceled result arrives; the test expects the
        // screen to move on to the storage prompt because of the mode, not the result code.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        answerStoragePrompt(screen, PackageManager.PERMISSION_DENIED);
        assertNull(ringtoneIntent(screen));

        // Then granted: the alarm sound goes to the service.
        select(screen, 3, 2);
        answerStoragePrompt(screen, PackageManager.PERMISSION_GRANTED);
        Intent intent = ringtoneIntent(screen);
        assertEquals(RingtoneManager.TYPE_ALARM, intent.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        // Position 2 of the screen's own playlist is the track titled "High tone".
        assertEquals("High tone", ((AudioItem) intent.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
    }

    /** Hands the service a copy of the screen's playlist whose second track, "Radio", is the given one. */
    private void playlistWith(String uri, String type) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio266200.class.getName(), "Audio266200/playlist_0");
        // Two tracks: asset tone_low.wav as "Low tone", then the given uri and type as "Radio" at
        // position 1.
        service.setPlaylist(expander.expand(new String[]{"tone_low.wav", uri}, new String[]{"Low tone", "Radio"},
                new String[]{"A short low beep", "A web sound"}, new String[]{"asset", type}).build());
    }

    private String playStream() {
        // A stream on the local server; its status page is the /7.html path, the only one the
        // server answers with 200.
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        playlistWith(stream, "stream");
        return stream;
    }

    @Test
    public void trackInfoDialogShowsTheStreamStatusPage() throws Exception {
        playStream();
        // A comma-separated status line; the assertions below expect 128 as the bitrate and
        // "Artist - Song" as the song.
        page = "<html><body>3,1,9,100,2,128,Artist - Song</body></html>";
        Audio266200 screen = start();
        select(screen, 6, 1);
        Dialog dialog = trackInfoDialog(screen);
        String separator = System.getProperty("line.separator");
        // The track title, then a blank line, then the song from the page, joined with the
        // platform line separator.
        assertEquals("Radio" + separator + separator + "Artist - Song", text(dialog, R.id.title_text));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.endsWith(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        String stream = playStream();
        page = "<html><body>no status here</body></html>";
        Audio266200 screen = start();
        select(screen, 6, 1);
        Dialog dialog = trackInfoDialog(screen);
        assertEquals("Radio", text(dialog, R.id.title_text));
        // The stream whose page had no status line is remembered in lastBadHtml.
        assertEquals(stream, screen.lastBadHtml);

        dialog.dismiss();
        select(screen, 6, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        // The second dialog was built without a new request, so only one request was served in
        // total.
        assertEquals(1, requests.get());
    }
}
