/*
 * Interface through which the asset and remote tag lookups deliver their result.
 */
package com.evretec.ringtones;

/**
 * Receives the tags read by AssetInfoTask or RemoteInfoTask on the main thread; null when they
 * could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
