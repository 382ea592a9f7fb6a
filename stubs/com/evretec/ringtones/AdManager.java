package com.evretec.ringtones;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: the build has no ad SDK, so no ad is ever loaded and the ad
 * container stays empty and hidden. It lets the screens run unchanged.
 */
public class AdManager {
    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(LinearLayout.GONE);
        }
    }

    public static void reset() {
    }

    public static void refresh() {
    }

    public static void resume() {
    }
}
