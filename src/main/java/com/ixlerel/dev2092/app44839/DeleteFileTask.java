/*
 * Runs File.delete off the main thread and hands its boolean result to a callback on the main
 * thread; only the first path passed to execute is used.
 */
package com.ixlerel.dev2092.app44839;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and gives the result of File.delete on the main thread. */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is read, so execute must be given at least one path.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // The callback is called without a null check, so it must be non-null.
        callback.onResult(deleted);
    }
}
