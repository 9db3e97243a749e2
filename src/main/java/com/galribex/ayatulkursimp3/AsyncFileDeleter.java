package com.galribex.ayatulkursimp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread and reports on the UI thread whether it is gone.
 */
class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
    interface Listener {
        void onComplete(boolean success);
    }

    private final Listener listener;

    AsyncFileDeleter(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onComplete(success);
    }
}
