/*
 * key names the item whose state changed, and status is the state it now has.
 */
package com.evretec.ringtones;

/**
 * Told when the status of an item in an {@link AudioCacheMap} changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
