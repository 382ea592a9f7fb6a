/*
 * Counts whole seconds only: 3,725,000 ms gives 1:02:05 and 65,000 ms gives 1:05, and Locale.US
 * keeps the digits ASCII on every device.
 */
package com.evretec.ringtones;

import java.util.Locale;

/** Formats a playback position in milliseconds as m:ss, or h:mm:ss from one hour on. */
public class TimeFormatter {
    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
