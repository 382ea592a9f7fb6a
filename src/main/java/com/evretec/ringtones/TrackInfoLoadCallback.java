/*
 * Receives tag results for asset and remote tracks. It removes the progress dialog and takes the
 * title and description from the item. Artist, album and year come from the info, or stay blank
 * when it is null, and the stream-status section stays empty; then dialog 2 opens. Unlike the
 * stream path, it calls the dialog methods directly and does not post through the handler.
 */
package com.evretec.ringtones;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio266253 activity;
    final AudioItem item;

    TrackInfoLoadCallback(Audio266253 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        activity.removeDialog(3);
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.metadataTask = null;
        activity.showDialog(2);
    }
}
