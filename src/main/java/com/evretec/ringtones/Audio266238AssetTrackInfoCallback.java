/*
 * Takes the tag result for an asset or remote item and closes the progress dialog. It fills the
 * activity's trackInfo fields, title and description from the item and the rest from the
 * TrackInfo, then shows the TRACK_INFO dialog. Every field is written before showDialog, since the
 * dialog is built from them.
 */
package com.evretec.ringtones;

/**
 * Asset or remote metadata callback. Closes the spinner and fills the dialog fields.
 */
final class Audio266238AssetTrackInfoCallback implements TrackInfoCallback {
	/* package */ final Audio266238 activity;
	/* package */ final AudioItem item;

	Audio266238AssetTrackInfoCallback(Audio266238 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(Audio266238.Dlg.TRACK_INFO_PROGRESS);
		// Clearing pendingTrackItem here, and trackInfoTask below, marks that no info request is
		// outstanding.
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and year so those sections are hidden.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast text only applies to live streams, so it is blank for these items.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The new dialog opens scrolled to the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoTask = null;
		activity.showDialog(Audio266238.Dlg.TRACK_INFO);
	}
};
