package com.galribex.ayatulkursimp3;

import android.os.AsyncTask;

/** SKELETON: written by the track info issue. */
abstract class MetadataTask<P> extends AsyncTask<P, Void, Void> {
    interface Listener {
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }
}
