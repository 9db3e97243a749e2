package com.galribex.ayatulkursimp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's details from its file descriptor, which it closes. An asset that cannot
 * be read still reaches the listener, with the details it did give.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {
    private final MetadataTask.Listener listener;

    AssetMetadataTask(MetadataTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        String[] info = new String[4];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            readTags(retriever, info);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    @Override
    protected void onPostExecute(String[] info) {
        listener.onTrackInfoLoaded(info[0], info[1], info[2], info[3]);
    }
}
