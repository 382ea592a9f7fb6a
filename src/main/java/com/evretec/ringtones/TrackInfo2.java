/*
 * The fields follow the comma order of the stream status page, and StreamInfoTask fills them in
 * that order.
 */
package com.evretec.ringtones;

/**
 * Status of a stream server as its status page reports it. empty() is one shared instance that
 * stands for "no status": callers compare against it by reference.
 */
public class TrackInfo2 {
    /**
     * A parsed page whose fields are all zero is still a different object, so only this instance
     * counts as empty.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while the stream is up. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Returns the same object on every call, which is what makes the reference comparison work.
     */
    public static TrackInfo2 empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return this.songTitle;
    }
}
