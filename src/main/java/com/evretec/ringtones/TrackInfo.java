/*
 * The constructor reads three tags from a retriever whose data source is already set, as
 * RemoteInfoTask does; year stays the raw tag text and is not parsed.
 */
package com.evretec.ringtones;

import android.media.MediaMetadataRetriever;

/**
 * Tags of a track as MediaMetadataRetriever reads them. A tag the file does not carry is null.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(MediaMetadataRetriever retriever) {
        this.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        this.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        this.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
