/*
 * Runs when an asset's file cannot be opened for a lookup. It clears the host's lookup markers and
 * fills the track-info fields with only the item's title and description. It then swaps progress
 * dialog 3 for track-info dialog 2.
 */
package com.evretec.ringtones;

final class FallbackTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio266263 host;

    FallbackTrackInfoRunnable(Audio266263 host, AudioItem item) {
        this.host = host;
        this.item = item;
    }

    @Override
    public final void run() {
        host.removeDialog(3);
        host.gettingTrackInfo = null;
        host.trackInfoTask = null;

        host.trackInfoTitle = item.title;
        host.trackInfoArtist = "";
        host.trackInfoAlbum = "";
        host.trackInfoYear = "";
        host.trackInfoShoutcast = "";
        host.trackInfoDescription = item.description;

        host.trackInfoScrollY = 0;
        host.showingTrackInfo = true;

        host.showDialog(2);
    }
}
