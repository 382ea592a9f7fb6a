/*
 * Loading, expanding and saving each have an in-progress and an error constant, and all but saving
 * have a cancelled one; renaming any constant orphans names already stored in preferences.
 */
package com.evretec.ringtones;

/**
 * What a playlist manager is doing or last did with its playlist. Managers keep the name in their
 * shared preferences and send it in their broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
