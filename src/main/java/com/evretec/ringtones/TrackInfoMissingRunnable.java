/*
 * Posted when dialog 3 is prepared with no pending item. It removes the progress dialog and shows
 * a long toast saying the track info could not be read.
 */
package com.evretec.ringtones;

import android.widget.Toast;

final class TrackInfoMissingRunnable implements Runnable {
    final Audio266253 activity;

    TrackInfoMissingRunnable(Audio266253 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
