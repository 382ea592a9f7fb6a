/*
 * Reads an asset's tags off the main path: doInBackground points a MediaMetadataRetriever at the
 * asset's byte range inside the descriptor and builds a TrackInfo from it. onPostExecute then
 * hands that result, or null on failure, to the callback.
 */
package com.evretec.ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, given as its AssetFileDescriptor, which is closed afterwards.
 */
public class AssetInfoTask extends TrackInfoTask<TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(Object... params) {
        // params[0] must be an AssetFileDescriptor; the task owns it from here on and closes it on
        // every path.
        AssetFileDescriptor fd = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit reading to this asset's bytes within the file that holds it.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Release comes before close; an IOException from close is dropped because the
                // result is already decided.
                retriever.release();
                fd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        this.callback.onTrackInfo(trackInfo);
    }
}
