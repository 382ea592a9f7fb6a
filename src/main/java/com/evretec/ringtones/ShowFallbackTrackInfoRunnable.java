/*
 * Posted to the activity's main handler when an asset cannot be opened: closes progress dialog 3,
 * clears the pending fetch, and opens info dialog 2 with only the item's title and description,
 * the other rows left empty so they are hidden.
 */
package com.evretec.ringtones;

final class ShowFallbackTrackInfoRunnable implements Runnable
{
    final Audio266262 activity;
    final AudioItem item;

    ShowFallbackTrackInfoRunnable(final Audio266262 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.pendingTrackItem = null;
        activity.pendingTrackTask = null;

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
