package com.galribex.ayatulkursimp3;

import android.content.res.AssetFileDescriptor;

/** SKELETON: written by the track info issue. */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    AssetMetadataTask(MetadataTask.Listener listener) {
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... fds) {
        return null;
    }
}
