/*
 * Closes the track-info progress dialog and shows the unable-to-get-track-info message as a long
 * toast. Unlike the other handlers, it leaves pendingTrackItem, trackInfoTask and the trackInfo
 * fields as they are.
 */
package com.evretec.ringtones;

import android.widget.Toast;

/**
 * Runs when no track was pending: closes the spinner and shows an error toast.
 */
final class Audio266238ErrorToastRunnable implements Runnable {
	/* package */ final Audio266238 activity;

	Audio266238ErrorToastRunnable(Audio266238 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio266238.Dlg.TRACK_INFO_PROGRESS);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
