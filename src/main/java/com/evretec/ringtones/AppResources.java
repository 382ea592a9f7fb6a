package com.evretec.ringtones;

/**
 * The styleable attribute sets the custom views read, in the index order they read them.
 */
public final class AppResources {
    public static final class StyleableAttrs {
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
