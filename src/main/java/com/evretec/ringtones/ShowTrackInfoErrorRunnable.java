/*
 * Posted when dialog 3 opens with no pending item: closes that dialog and shows a long toast
 * saying track info could not be fetched.
 */
package com.evretec.ringtones;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable
{
    final Audio266262 activity;

    ShowTrackInfoErrorRunnable(final Audio266262 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
