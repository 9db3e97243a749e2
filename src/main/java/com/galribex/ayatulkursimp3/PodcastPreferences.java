package com.galribex.ayatulkursimp3;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * Streaming is the only mode the app has.
     */
    static StreamMode getStreamMode(Context context) {
        return StreamMode.STREAM;
    }
}
