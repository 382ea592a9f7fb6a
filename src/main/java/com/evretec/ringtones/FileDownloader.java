/*
 * Downloads one URL per request on the IntentService worker thread and reports each stage as a
 * local broadcast. Cancels are recorded on the main thread in a concurrent map keyed by URI. The
 * worker checks that map before connecting, before writing each chunk and once the streams are
 * closed. The body goes to a temporary .part file that is renamed onto the target only after a
 * full, uncancelled read, and any IOException removes it and sends ERROR with the message.
 */
package com.evretec.ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An {@link IntentService} that downloads FROM_URI to TO_PATH over HTTP, one request at a time.
 * Every broadcast carries the request's extras. CANCEL stops the download of FROM_URI that was
 * requested before it, running or queued.
 */
public class FileDownloader extends IntentService {

    /**
     * The TIMESTAMP of the latest CANCEL per URI.
     */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // A cancel must be seen by the download that is running, so it is taken here, before the
        // queue.
        if ((intent != null) && "com.evretec.ringtones.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.evretec.ringtones.extra.FROM_URI");
            if (fromUri != null) {
                // A cancel without TIMESTAMP takes the current time, so it stops every request for
                // that URI stamped at or before now.
                cancelled.put(fromUri, intent.getLongExtra("com.evretec.ringtones.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent still reaches the queue after this, and onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Cancels were already recorded in onStartCommand, so here they and null intents do
        // nothing.
        if ((intent == null) || "com.evretec.ringtones.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.evretec.ringtones.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.evretec.ringtones.extra.TO_PATH");
        // Checked before any connection is opened, so a request cancelled while queued never
        // touches the network and only gets CANCELLED.
        if (isCancelled(intent)) {
            broadcast("com.evretec.ringtones.FileDownloader.broadcast.CANCELLED", intent);
            return;
        }
        broadcast("com.evretec.ringtones.FileDownloader.broadcast.DOWNLOADING", intent);
        // Written beside the target and renamed when complete, so TO_PATH never holds part of a file.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.evretec.ringtones.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200, including 204 or 206, is reported as ERROR with the code
            // in the message.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException(getString(R.string.download_failed_http, responseCode));
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.evretec.ringtones.extra.UNACCEPTABLE_MIME_TYPES");
            if ((contentType != null) && (unacceptable != null)) {
                // Parameters after the semicolon are dropped and the comparison ignores case:
                // "text/html; charset=utf-8" is checked as "text/html".
                String mimeType = contentType.split(";")[0].trim();
                for (String type : unacceptable) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        throw new IOException(getString(R.string.unacceptable_content_type, mimeType));
                    }
                }
            }
            // getContentLength gives -1 when the server sends no length, and that value is
            // broadcast unchanged as TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at zero makes the first chunk always send a progress broadcast.
            long lastProgressTime = 0;
            byte[] buffer = new byte[8192];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before writing, so the chunk read when a cancel is seen is never
                    // written.
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // At most four progress broadcasts a second.
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= 250) {
                        lastProgressTime = now;
                        Intent progress = new Intent("com.evretec.ringtones.FileDownloader.broadcast.PROGRESS");
                        progress.putExtra("com.evretec.ringtones.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.evretec.ringtones.extra.TOTAL_BYTES", totalBytes);
                        broadcast(progress, intent);
                    }
                }
            } finally {
                // Both streams are closed before the check below so the .part file can be deleted
                // or renamed.
                out.close();
                in.close();
            }
            // Catches a cancel that arrived during or after the last chunk as well as one that
            // ended the loop early.
            if (isCancelled(intent)) {
                partFile.delete();
                broadcast("com.evretec.ringtones.FileDownloader.broadcast.CANCELLED", intent);
                return;
            }
            // renameTo reports failure by returning false, so it is turned into an IOException to
            // reach the cleanup below.
            if (!partFile.renameTo(new File(toPath))) {
                throw new IOException(getString(R.string.unable_to_write_file, toPath));
            }
            broadcast("com.evretec.ringtones.FileDownloader.broadcast.DOWNLOADED", intent);
        } catch (IOException e) {
            partFile.delete();
            Intent error = new Intent("com.evretec.ringtones.FileDownloader.broadcast.ERROR");
            error.putExtra("com.evretec.ringtones.extra.ERROR_MESSAGE", e.getMessage());
            broadcast(error, intent);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request) {
        // Keyed by URI only. Example: requests stamped 1000 and 3000 with a cancel at 2000 stop
        // only the first, and a request with no TIMESTAMP counts as 0, so any cancel for its URI
        // stops it.
        Long cancelTime = cancelled.get(request.getStringExtra("com.evretec.ringtones.extra.FROM_URI"));
        return (cancelTime != null) && (cancelTime >= request.getLongExtra("com.evretec.ringtones.extra.TIMESTAMP", 0));
    }

    private void broadcast(String action, Intent request) {
        broadcast(new Intent(action), request);
    }

    private void broadcast(Intent broadcastIntent, Intent request) {
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the request's extras onto each broadcast so that receivers can tell which
        // download it concerns.
        broadcastIntent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
