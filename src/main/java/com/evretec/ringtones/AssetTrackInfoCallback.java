/*
 * Takes the result of a track-info lookup for a track that is not a live stream and copies it into
 * the host's track-info fields. It then swaps the host's progress dialog (id 3) for the track-info
 * dialog (id 2). The in-flight markers are cleared first, so instance state saved later does not
 * record a lookup that has already finished. A null result still opens the dialog, with only the
 * item's title and description filled in.
 */
package com.evretec.ringtones;

final class AssetTrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio266263 host;

    AssetTrackInfoCallback(Audio266263 host, AudioItem item) {
        this.host = host;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        host.removeDialog(3);
        host.gettingTrackInfo = null;

        if (info != null) {
            host.trackInfoTitle = item.title;
            host.trackInfoArtist = info.artist;
            host.trackInfoAlbum = info.album;
            host.trackInfoYear = info.year;
        } else {
            host.trackInfoTitle = item.title;
            host.trackInfoArtist = "";
            host.trackInfoAlbum = "";
            host.trackInfoYear = "";
        }
        host.trackInfoShoutcast = "";
        host.trackInfoDescription = item.description;

        host.trackInfoScrollY = 0;
        host.showingTrackInfo = true;
        host.trackInfoTask = null;

        host.showDialog(2);
    }
}
