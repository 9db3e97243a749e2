package com.galribex.ayatulkursimp3;

/**
 * What the player asks of the download cache, whose records are keyed by the track's URI.
 */
interface AudioCacheController {
    boolean hasItem(String key);

    /** Whether the track's file is in the cache. */
    boolean isCached(String key);

    /** Full path of the track's file in the cache. */
    String getFilePath(String key);

    CacheItem getItem(String key);

    /** Keeps the track's playback position, in milliseconds, in its record. */
    void setPlaybackPosition(String key, int position);
}
