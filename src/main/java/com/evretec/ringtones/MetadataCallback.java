/*
 * Passes stream metadata results to the activity. Success shows the info dialog through
 * showTrackInfo. Errors -1 and -3 record the reported value in lastBadHtml, so isNewBadHtml skips
 * that stream the next time.
 */
package com.evretec.ringtones;

final class MetadataCallback implements StreamInfoTask.MetadataCallback {
    final Audio266253 activity;
    final AudioItem item;

    MetadataCallback(Audio266253 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackInfo2 info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                // Remember the failing page so it isn't requested again
                activity.lastBadHtml = html;
                break;
            default:
        }
    }
}
