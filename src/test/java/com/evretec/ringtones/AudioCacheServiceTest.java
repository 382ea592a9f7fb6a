/*
 * Tests the audio cache service end to end against a local HTTP server. Each test starts the
 * service with an action intent. It then runs whichever worker the service started (downloader,
 * saver or loader) on the test thread, and drains the main looper so the results reach the service
 * before the asserts. The server's two paths give one valid audio answer and one HTML page behind
 * an audio-like name. Cache state is read back through getCacheItem, isCached and the file at
 * getFilePath.
 */
package com.evretec.ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Twenty thousand zero bytes; only their length and a byte-for-byte match with the saved file
     * matter.
     */
    private static final byte[] TONE = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so runs never clash over a fixed one; base is
        // built from the bound port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The tone is served only to a request that accepts audio.
        server.createContext("/tone.mp3", exchange -> {
            boolean audio = "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of -1 tells HttpServer there is no body, so the 406 answer sends headers
            // only; a download without the audio Accept header gets no tone and should fail.
            exchange.sendResponseHeaders(audio ? 200 : 406, audio ? TONE.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (audio) {
                    out.write(TONE);
                }
            }
        });
        // Answers 200 with an HTML content type, so a download that checked only the status would
        // save a page; htmlAnswerEndsInError expects ERROR and no file.
        server.createContext("/page.mp3", exchange -> {
            byte[] page = "<html>Not found</html>".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Runs AsyncTask work inline on the calling thread, so any task the service starts has
        // finished before the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Action and extra names are built from the shared prefixes; startCommand(0, 1) delivers the
     * intent as the service's first start.
     */
    private AudioCacheService startService(String action, String extra, String value) {
        Intent intent = new Intent("com.evretec.ringtones.AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra("com.evretec.ringtones.extra." + extra, value);
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Later commands go straight to onStartCommand on the already created service with start id 2,
     * then the main looper is idled so posted work and broadcasts land.
     */
    private static void send(AudioCacheService service, String action, String extra, String value) {
        Intent intent = new Intent("com.evretec.ringtones.AudioCache.action." + action);
        intent.putExtra("com.evretec.ringtones.extra." + extra, value);
        service.onStartCommand(intent, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service the cache service started last on its worker, and delivers its broadcasts. */
    private void runStartedWorker() {
        // Takes the oldest started intent not yet taken, so each call must match one worker start;
        // an intent for any other component is taken and ignored.
        Intent intent = shadowOf(app).getNextStartedService();
        String worker = intent.getComponent().getClassName();
        if (worker.equals(FileDownloader.class.getName())) {
            // onHandleIntent is called directly, so the worker's whole job runs on the test thread
            // before the looper is idled.
            Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        } else if (worker.equals(AudioCacheSaver.class.getName())) {
            Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        } else if (worker.equals(AudioCacheLoader.class.getName())) {
            Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts a download and runs its worker once, leaving the service in whatever state that
     * download produced.
     */
    private AudioCacheService downloaded(String uri) {
        AudioCacheService service = startService("DOWNLOAD", "FROM_URI", uri);
        runStartedWorker();
        return service;
    }

    @Test
    public void downloadSavesTheFileAndMarksItDownloaded() throws Exception {
        String uri = base + "/tone.mp3";
        AudioCacheService service = downloaded(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        assertTrue(service.isCached(uri));
        assertArrayEquals(TONE, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
    }

    @Test
    public void askingAgainForACachedTrackLeavesTheForeground() {
        String uri = base + "/tone.mp3";
        AudioCacheService service = downloaded(uri);
        // Asking again for a uri already on disk should only take the service out of the
        // foreground.
        service.downloadFile(uri);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerEndsInError() {
        String uri = base + "/page.mp3";
        AudioCacheService service = downloaded(uri);
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void cancelStopsTheQueuedDownload() {
        String uri = base + "/tone.mp3";
        AudioCacheService service = startService("DOWNLOAD", "FROM_URI", uri);
        service.cancelDownload(uri);
        // The service started the downloader twice, first for the download and then for the
        // cancel, and the intents are taken in that order.
        Intent download = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        // The cancel reaches the downloader before its worker takes up the download.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // onStartCommand runs the cancel before onHandleIntent takes the download, as when a
        // cancel arrives while the download still waits in the queue; the item must end CANCELLED
        // with no file.
        downloader.onStartCommand(cancel, 0, 2);
        downloader.onHandleIntent(download);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFile() {
        String uri = base + "/tone.mp3";
        AudioCacheService service = downloaded(uri);
        File file = new File(service.getFilePath(uri));
        // After a delete the item is still known to getCacheItem, but back in READY and no longer
        // cached.
        send(service, "DELETE", "FROM_URI", uri);
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
    }

    @Test
    public void savedIndexLoadsInANewService() {
        String uri = base + "/tone.mp3";
        AudioCacheService first = downloaded(uri);
        // SAVE_CACHE starts the saver, which runStartedWorker then runs to write the index file.
        send(first, "SAVE_CACHE", "FILENAME", "saved_cache.dat");
        runStartedWorker();
        // A new process knows no index in memory.
        AudioCacheService.registerCache("saved_cache.dat", null);

        // A fresh service loads the same file through its loader worker; the queries that follow
        // come after selectFile names that file.
        AudioCacheService second = startService("LOAD_CACHE", "FILENAME", "saved_cache.dat");
        runStartedWorker();
        second.selectFile("saved_cache.dat");
        assertTrue(second.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getCacheItem(uri).state);
    }

    @Test
    public void missingIndexIsMarkedNotFound() {
        // An empty filename starts the service without naming any index.
        AudioCacheService service = startService("START", "FILENAME", "");
        // The first merge of an absent file starts a loader, and running that loader marks the
        // name as not found.
        service.mergeAndDelete("missing_cache.dat");
        runStartedWorker();
        // A name marked not found is not asked for again.
        service.mergeAndDelete("missing_cache.dat");
        // A null here means the second merge started no worker at all.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
