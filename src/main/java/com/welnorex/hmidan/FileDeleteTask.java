/*
 * Deletes the paths on AsyncTask's background thread and reports one combined result to the
 * callback on the main thread.
 */
package com.welnorex.hmidan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread, then tells the callback on the main thread whether
 * all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path already gone counts as deleted; &= tries every path, and any one failure
            // makes the result false.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
