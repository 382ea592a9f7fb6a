/*
 * Records a finished download. For a SET_DOWNLOADED request it takes the map registered under
 * AUDIO_CACHE_FILENAME, or else builds one from that file. It marks KEY as pinned and DOWNLOADED
 * with PATH's file name and writes the whole map back to the file. Like AudioCacheSaver, it runs
 * in the foreground while requests are queued. Every accepted request ends in a local SAVED or
 * ERROR broadcast that carries all of the request's extras.
 */
package com.evretec.ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * An {@link IntentService} that marks KEY as downloaded to PATH in the index AUDIO_CACHE_FILENAME,
 * the map registered under that name or else the file, and writes the file. The result carries
 * the request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // Same foreground setup as AudioCacheSaver, with the same notification id, so both
        // services share the one saving notification.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Other actions and null intents are dropped with no broadcast.
        if ((intent == null) || !"com.evretec.ringtones.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.evretec.ringtones.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.evretec.ringtones.extra.KEY");
        String path = intent.getStringExtra("com.evretec.ringtones.extra.PATH");
        String result = "com.evretec.ringtones.AudioCacheUpdater.broadcast.SAVED";
        try {
            // The registered map is preferred, so in-memory changes are kept and its status
            // listener hears the change; a map read from the file is not registered afterwards.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                File file = getFileStreamPath(filename);
                // Without a file the map starts empty, and the write below creates the file.
                if (file.exists()) {
                    DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                    try {
                        cache.read(in);
                    } finally {
                        in.close();
                    }
                }
            }
            // Only the last name of PATH is kept, so dir/x.mp3 gives x.mp3; getFilePath rebuilds
            // the full path from the shared directory.
            cache.setFileName(key, new File(path).getName());
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The whole map is written, replacing the file; an error anywhere above skips this and
            // sends ERROR.
            DataOutputStream out = new DataOutputStream(openFileOutput(filename, Context.MODE_PRIVATE));
            try {
                cache.write(out);
            } finally {
                out.close();
            }
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: a state name this app does not know.
            result = "com.evretec.ringtones.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra, AUDIO_CACHE_FILENAME, KEY and PATH included, lets receivers tell
        // which item the result is for.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
