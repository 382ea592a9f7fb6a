/*
 * Hands stream results back to the activity: metadata goes to showTrackInfo together with the item
 * that was asked about, while an error only has its text recorded.
 */
package com.evretec.ringtones;

/**
 * Stream metadata callback: success opens the info dialog through showTrackInfo.
 */
final class Audio266238StreamMetadataCallback implements StreamInfoTask.MetadataCallback {
	/* package */ final Audio266238 activity;
	/* package */ final AudioItem item;

	Audio266238StreamMetadataCallback(Audio266238 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackInfo2 trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String result, int responseCode) {
		// Only codes -3 and -1 store the error text; other errors change nothing.
		if (responseCode == -3
				|| responseCode == -1) {
			// No dialog is closed and nothing is shown here; the stored text waits in
			// lastErrorHtml for the activity to read.
			activity.lastErrorHtml = result;
		}
	}
};
