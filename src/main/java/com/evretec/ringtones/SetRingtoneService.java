/*
 * Runs one intent at a time on the IntentService worker thread: it reads the item, folder and type
 * extras, picks the public folder for the type, opens the sound, copies it into a new media store
 * entry and makes that entry the default for the type. Failures inside the copy and registration
 * are caught and logged, so they end in an ERROR broadcast rather than a crash.
 */
package com.evretec.ringtones;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets an item's sound as the default ringtone, notification or alarm sound (RINGTONE_TYPE is a
 * RingtoneManager type: 1, 2 or 4). The sound, an asset under AUDIO_FOLDER or a file downloaded
 * from the item's URL, is copied to the matching public folder of external storage and added to
 * the media store. The outcome is sent as a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String prefix = "com.evretec.ringtones.SetRingtoneService.";
    public static final String AUDIO_ITEM = prefix + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = prefix + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = prefix + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = prefix + "RINGTONE_SET";
    public static final String ERROR = prefix + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type extra means ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Any type other than alarm or notification, including ringtone and unknown values, goes
        // to the Ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // The file keeps the last path segment of the item's uri; for example sounds/bell.mp3 and
        // an http URL ending in /bell.mp3 both give bell.mp3.
        String name = new File(item.uri).getName();
        // Stays ERROR unless the copy finishes with both an output stream and a media store uri.
        String result = ERROR;
        try {
            // The sound is opened first, so one that cannot be read leaves no media store entry.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Exactly one of the three flags is true for types 1, 2 and 4; any other type sets all
            // three to false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            OutputStream out = null;
            Uri uri;
            try {
                // From API 29 the media store places the file itself; before, the file is written
                // and its path recorded.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // A null insert result leaves out null, which skips the copy and ends in
                    // ERROR.
                    if (uri != null) {
                        out = getContentResolver().openOutputStream(uri);
                    }
                } else {
                    // mkdirs does nothing when the folder already exists; if it can't be made,
                    // FileOutputStream fails with an IOException.
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    dir.mkdirs();
                    File file = new File(dir, name);
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    // An existing file of the same name is overwritten, and the file is written
                    // even when the insert below returns null.
                    out = new FileOutputStream(file);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                }
                if (out != null) {
                    // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                }
            } finally {
                // Both streams are closed whether the copy finished or threw, before the default
                // is changed.
                in.close();
                if (out != null) {
                    out.close();
                }
            }
            if (out != null && uri != null) {
                // type picks which default changes, and uri is the new media store entry.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            // The error is only logged; the ERROR broadcast below carries no detail.
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }
}
