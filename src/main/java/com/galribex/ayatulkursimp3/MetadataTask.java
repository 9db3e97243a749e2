package com.galribex.ayatulkursimp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's details off the UI thread for the track info dialog. The screen keeps the
 * running task so that it can cancel it; a cancelled task calls no listener.
 */
abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
    /** Called on the UI thread. A detail that the track does not have is null. */
    interface Listener {
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }

    /** Reads title, album, artist and year from the retriever's source into info, in that order. */
    static void readTags(MediaMetadataRetriever retriever, String[] info) {
        info[0] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info[1] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info[2] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info[3] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
