package com.galribex.ayatulkursimp3;

/**
 * The download cache's record of one track, keyed by the track's URI. SKELETON.
 */
class CacheItem {
    enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /** The file is in the cache. */
    boolean downloaded;
    /** Name of the file in the cache directory. */
    String filename;
    Status status = Status.NONE;
    /** Where playback of the track goes on, in milliseconds. */
    int playbackPosition;

    static CacheItem empty() {
        return EMPTY;
    }
}
