package com.galribex.ayatulkursimp3;

/**
 * The records of one cache file. SKELETON: written by the download cache issue.
 */
class AudioCacheMap {
    interface CacheMapListener {
        void onFileDeleted(String filename, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    CacheMapListener mapListener;
    CacheStatusListener statusListener;

    AudioCacheMap(CacheMapListener mapListener) {
        this.mapListener = mapListener;
    }

    boolean contains(String key) {
        return false;
    }

    void setStatus(String key, CacheItem.Status status) {
    }

    CacheItem.Status getStatus(String key) {
        return CacheItem.Status.NONE;
    }

    void setCached(String key, boolean cached) {
    }

    boolean isCached(String key) {
        return false;
    }

    void merge(AudioCacheMap other) {
    }

    String getPath(String key) {
        return "";
    }

    String getDirectory() {
        return "";
    }

    String createFilename(String key) {
        return "";
    }

    void setFilename(String key, String filename) {
    }

    void setProgress(String key, int progress) {
    }

    void setPlaybackPosition(String key, int position) {
    }

    CacheItem getItem(String key) {
        return CacheItem.empty();
    }
}
