package com.galribex.ayatulkursimp3;

/** SKELETON: written by the track info issue. */
class StreamMetadataTask extends MetadataTask<String> {
    interface MetadataListener {
        void onMetadataLoaded(StreamMetadata metadata);
    }

    StreamMetadataTask(MetadataListener listener) {
    }

    @Override
    protected Void doInBackground(String... uris) {
        return null;
    }
}
