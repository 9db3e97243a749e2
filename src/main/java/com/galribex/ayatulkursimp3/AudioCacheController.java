package com.galribex.ayatulkursimp3;

/**
 * What the player asks of the download cache. SKELETON: the cache issue settles its members.
 */
interface AudioCacheController {
    boolean hasItem(String key);
}
