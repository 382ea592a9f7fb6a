/*
 * A missing player_type gives STREAM; a stored string that names no PlayerType makes valueOf throw
 * IllegalArgumentException.
 */
package com.evretec.ringtones;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's playback settings, read from its default shared preferences. */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
    }
}
