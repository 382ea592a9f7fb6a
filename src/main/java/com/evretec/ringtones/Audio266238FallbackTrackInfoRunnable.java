/*
 * Closes the progress dialog, clears the outstanding request markers and opens TRACK_INFO with
 * only the item's title and description. It blanks artist, album, year and shoutcast, just as a
 * null TrackInfo does in the asset callback.
 */
package com.evretec.ringtones;

/**
 * Used when the asset cannot be opened: the info dialog opens with only the item's title and
 * description.
 */
final class Audio266238FallbackTrackInfoRunnable implements Runnable {
	/* package */ final Audio266238 activity;
	/* package */ final AudioItem item;

	Audio266238FallbackTrackInfoRunnable(Audio266238 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio266238.Dlg.TRACK_INFO_PROGRESS);
		activity.pendingTrackItem = null;
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Reset so the new dialog starts at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio266238.Dlg.TRACK_INFO);
	}
};
