/*
 * Answers two cache questions and keeps no state: automatic download is fixed off, and storage
 * counts as available only when external storage is mounted read-write.
 */
package com.welnorex.hmidan;

import android.os.Environment;

/**
 * Cache settings and storage state.
 */
public final class CacheSettings {
    /** Downloads start only when asked for; the app has no automatic download setting switched on. */
    static boolean isAutoDownload() {
        return false;
    }

    /** The cache folder lives on external storage, so it must be mounted for writing. */
    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
