package com.galribex.ayatulkursimp3;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the details of a track at a URI: an http(s) URL, a file path or a file: URI. A track that
 * cannot be read still reaches the listener, with the details it did give.
 */
class FileMetadataTask extends MetadataTask<String, String[]> {
    private final MetadataTask.Listener listener;

    FileMetadataTask(MetadataTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        String uri = uris[0];
        String[] info = new String[4];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(Uri.parse(uri).getPath());
            }
            readTags(retriever, info);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            release(retriever);
        }
        return info;
    }

    @Override
    protected void onPostExecute(String[] info) {
        listener.onTrackInfoLoaded(info[0], info[1], info[2], info[3]);
    }
}
