/*
 * A plain mutable record whose public fields start empty: state NONE, an empty name, unpinned and
 * size zero.
 */
package com.evretec.ringtones;

/**
 * One entry of an {@link AudioCacheMap}: the cached file's name, its state and whether the file is
 * kept (pinned).
 */
public class CacheItem {

    /**
     * The states are only declared here; nothing in this class moves an item between them.
     */
    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        STREAMING,
        PLAYING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public boolean pinned = false;
    public int size = 0;

    /**
     * A new item that is in no map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
