/*
 * Posted when an asset cannot be opened. It removes the progress dialog, clears the fetch state,
 * fills the info fields with only the item's title and description, blanks every tag field, and
 * then shows dialog 2.
 */
package com.evretec.ringtones;

final class TrackInfoFailureRunnable implements Runnable {
    final Audio266253 activity;
    final AudioItem item;

    TrackInfoFailureRunnable(Audio266253 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingTrackItem = null;
        activity.metadataTask = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
