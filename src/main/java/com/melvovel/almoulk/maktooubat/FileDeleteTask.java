/*
 * Used by AudioCacheMap.trim. Only the first path given to execute is deleted, and onPostExecute
 * calls the callback without a null check.
 */
package com.melvovel.almoulk.maktooubat;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // File.delete returns false if the file is already gone or cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteFinished(deleted);
    }
}
