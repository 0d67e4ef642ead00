/*
 * Holds one cache entry's mutable fields, and copy gives an independent entry so a caller can
 * change one without touching the other.
 */
package com.welnorex.hmidan;

/**
 * One cache entry: the full path of the cached file, whether that file is stored (kept), the
 * entry's status and the playback position (progress) recorded for it.
 */
public class CacheItem {
    /**
     * Downloads go QUEUED, DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. READY: the file is
     * present or was deleted. PLAYING, STREAMING, PAUSED and STOPPED mirror the player. NONE: no
     * state yet, or a DOWNLOADED entry whose file is gone.
     */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Empty, not null, until a path is assigned.
     */
    public String filename = "";
    public boolean keep;
    public Status status = Status.NONE;
    public int progress;

    /** A new entry with no file, not kept, status NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Field-by-field copy; filename is a shared String, which cannot change, so the two entries
     * stay independent.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.filename = filename;
        item.keep = keep;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
