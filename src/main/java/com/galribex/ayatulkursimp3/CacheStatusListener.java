/*
 * Receives the new status of the cache record stored under a key.
 */
package com.galribex.ayatulkursimp3;

interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
