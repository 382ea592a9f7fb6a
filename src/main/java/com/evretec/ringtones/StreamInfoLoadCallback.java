/*
 * One instance is made per request and ties the returned status to the item it was asked for, so
 * showTrackInfo gets both.
 */
package com.evretec.ringtones;

/**
 * Forwards stream metadata for one item to the activity's track info dialog.
 */
final class StreamInfoLoadCallback implements StreamInfoTask.MetadataCallback {
    final Audio266262 activity;
    final AudioItem item;

    StreamInfoLoadCallback(Audio266262 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo2 info) {
        activity.showTrackInfo(item, info);
    }

    /**
     * onMetadata still follows with TrackInfo2.empty(), so the dialog opens after a failure too.
     */
    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 record the address, so shouldFetchStreamInfo skips it next time;
        // other failures leave it fetchable.
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = html;
        }
    }
}
