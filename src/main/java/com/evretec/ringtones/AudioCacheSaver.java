/*
 * Saves a registered cache index. onStartCommand puts the service in the foreground with a saving
 * notification. onHandleIntent, on the worker thread, looks up the map under FILENAME and writes
 * it to the app-private file of that name. Each request that has an intent ends in a local SAVED
 * or ERROR broadcast carrying FILENAME. The foreground state ends when the IntentService stops
 * after its queue empties.
 */
package com.evretec.ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An {@link IntentService} that writes the map registered under FILENAME to that file in the app's
 * files. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // startForeground runs on every start, before super queues the intent, so the service is
        // in the foreground while work is pending; it shares the notification id and channel with
        // AudioCacheUpdater.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.evretec.ringtones.extra.FILENAME");
        String result = "com.evretec.ringtones.AudioCacheSaver.broadcast.SAVED";
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // With no registered map the result is ERROR and the file is left untouched.
        if (cache == null) {
            result = "com.evretec.ringtones.AudioCacheSaver.broadcast.ERROR";
        } else {
            try {
                // MODE_PRIVATE replaces the file's content, so after a full write the file holds
                // only this map.
                DataOutputStream out = new DataOutputStream(openFileOutput(filename, Context.MODE_PRIVATE));
                try {
                    // write holds the map's lock, so other threads' edits wait until the whole
                    // index is written.
                    cache.write(out);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                result = "com.evretec.ringtones.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evretec.ringtones.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
