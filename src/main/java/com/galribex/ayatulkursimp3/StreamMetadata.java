package com.galribex.ayatulkursimp3;

/** SKELETON: written by the track info issue. */
class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    static StreamMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return "";
    }
}
