/*
 * Loads a cache index on the IntentService worker thread. The FILENAME extra names a file in the
 * app's files directory, which is read into a new AudioCacheMap of default capacity and registered
 * with AudioCacheService under the same name. Each request that has an intent ends in one local
 * broadcast: LOADED, FILE_NOT_FOUND or ERROR. The broadcast carries FILENAME and the request's
 * MERGE_AND_DELETE flag, so the receiver decides what to do with the loaded map.
 */
package com.evretec.ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * An {@link IntentService} that reads the index file FILENAME from the app's files and registers
 * the map under that name. MERGE_AND_DELETE is passed back with the result.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // A null intent ends the request with no broadcast at all.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.evretec.ringtones.extra.FILENAME");
        String result = "com.evretec.ringtones.AudioCacheLoader.broadcast.LOADED";
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "com.evretec.ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            // With no delete listener, a file that holds more items than the default capacity
            // evicts its oldest entries while being read, and their files are deleted without
            // anyone being told.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                try {
                    cache.read(in);
                } finally {
                    // Closing in finally frees the file even when read throws partway.
                    in.close();
                }
                // Registration happens only after a full read; on any error the partly filled map
                // is dropped and nothing is registered.
                AudioCacheService.registerCache(filename, cache);
            } catch (IOException | IllegalArgumentException e) {
                // IllegalArgumentException: a state name this app does not know.
                result = "com.evretec.ringtones.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evretec.ringtones.extra.FILENAME", filename);
        // A missing flag is sent back as false.
        broadcastIntent.putExtra("com.evretec.ringtones.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.evretec.ringtones.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
