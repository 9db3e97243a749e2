package com.galribex.ayatulkursimp3;

/**
 * How remote tracks are played. Tracks are streamed from their URI unless the download cache
 * holds them.
 */
enum StreamMode {
    STREAM
}
