/*
 * Runs File.delete on a new named thread and posts its result to a Handler on the main Looper, so
 * the callback runs on the main thread.
 */
package com.mivorio.dev638528.app722231;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file on a background thread and reports the outcome on the main thread.
 */
public class FileDeleter {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(final DeleteCallback callback) {
        this.callback = callback;
    }

    public void execute(final String path) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // delete returns false, rather than throwing, when the file is missing or cannot
                // be removed.
                final boolean success = new File(path).delete();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDeleted(success);
                    }
                });
            }
        }, "FileDeleter").start();
    }
}
