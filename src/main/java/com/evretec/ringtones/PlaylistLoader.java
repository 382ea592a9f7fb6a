package com.evretec.ringtones;

/**
 * What the screens hold of a bound {@link AudioCacheService} while it loads for them; they drop
 * it when the connection ends. The service implements it.
 */
public interface PlaylistLoader {
}
