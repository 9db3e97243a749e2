package com.galribex.ayatulkursimp3;

/**
 * The download cache's record of one track, keyed by the track's URI. The map creates a record
 * the first time one of its setters names the URI.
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

    /** The file is in the cache. The map calls this flag "cached". */
    boolean downloaded;
    /** Name of the file in the cache directory. */
    String filename;
    Status status = Status.NONE;
    /** Where playback of the track goes on, in milliseconds. */
    int playbackPosition;
    /** Download progress the service was last told of. It is not kept in the cache file. */
    int progress;

    static CacheItem empty() {
        return EMPTY;
    }
}
