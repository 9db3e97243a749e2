package com.galribex.ayatulkursimp3;

/** Details of a track that a TrackInfoListener receives. */
class TrackInfo {
    String artist;
    String album;
    String year;
}
