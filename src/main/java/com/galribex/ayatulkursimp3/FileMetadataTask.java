package com.galribex.ayatulkursimp3;

/** SKELETON: written by the track info issue. */
class FileMetadataTask extends MetadataTask<String> {
    FileMetadataTask(MetadataTask.Listener listener) {
    }

    @Override
    protected Void doInBackground(String... uris) {
        return null;
    }
}
