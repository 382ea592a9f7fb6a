/*
 * Fixed switches: both methods always return true, and the private constructor keeps the class
 * from being instantiated.
 */
package com.evretec.ringtones;

/**
 * The app's cache settings.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    //region Configuration
    /**
     * Downloaded files are kept in the cache.
     */
    public static boolean isCacheEnabled() { return true; }

    /**
     * Items left QUEUED are downloaded again.
     */
    public static boolean isAutoDownloadEnabled() { return true; }
    //endregion //Configuration
}
