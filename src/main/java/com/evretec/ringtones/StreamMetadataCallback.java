/*
 * Passes a stream metadata lookup back to the host. Success goes to showTrackInfo; error codes -1
 * and -3 store the reported value in lastBadHtml, which onPrepareDialog checks before querying a
 * stream again.
 */
package com.evretec.ringtones;

final class StreamMetadataCallback implements StreamInfoTask.MetadataCallback {
    final Audio266263 host;
    final AudioItem item;

    StreamMetadataCallback(Audio266263 host, AudioItem item) {
        this.host = host;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo2 info) {
        host.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        boolean setHtml = (errorCode == -3) || (errorCode == -1);
        if (setHtml) {
            host.lastBadHtml = html;
        }
    }
}
