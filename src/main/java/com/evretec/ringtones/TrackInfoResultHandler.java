/*
 * Receives the asset or remote info fetched for one item and shows it: closes progress dialog 3,
 * takes artist, album and year from the info or empty strings when it is null, keeps title and
 * description from the item, clears the pending fetch and scroll offset, and opens info dialog 2.
 */
package com.evretec.ringtones;

final class TrackInfoResultHandler implements TrackInfoCallback
{
    final Audio266262 activity;
    final AudioItem item;

    TrackInfoResultHandler(final Audio266262 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        activity.removeDialog(3);
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;

        if (info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;
        activity.pendingTrackTask = null;

        activity.showDialog(2);
    }
}
