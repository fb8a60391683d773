/*
 * Started with execute(paths...). doInBackground tries every path even after a failure, and
 * onPostExecute hands the combined result to the listener.
 */
package com.galrara.pd;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its listener on the main thread whether every one
 * of them was deleted.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface Listener {
        void onFinished(boolean success);
    }

    private final Listener listener;

    FileDeleter(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The non-short-circuit &= keeps deleting after a failure. A file that does not exist
            // counts as a failure because delete returns false.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onFinished(success);
    }
}
