/*
 * Holds the cache state of downloadable tracks in an insertion-ordered map, one CacheItem per
 * source address, and reads and writes it as a small binary file in app-private storage. Readers
 * get copies through getItem and snapshot, so a live entry is only changed while the map's lock is
 * held. merge and save also work from snapshots. createFilePath gives new downloads their file
 * paths under the external "AudioCache" folder.
 */
package com.welnorex.hmidan;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cache entries by key (the source address). The loader, saver and updater threads read and fill
 * maps the main thread also changes, so the entries are guarded by the map's lock; the listeners
 * are called outside it. Setters on an unknown key add the entry.
 */
public class AudioCacheMap {
    /** Hears the deletes the map makes itself: a stored file superseded in a merge. */
    public interface MapDeleteCallback {
        void onDelete(String key, String filePath, boolean success);
    }

    /** Shared empty map; nothing is attached to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** First int of a cache file ("ACM1"); entries follow as key, filename, keep, status name, progress. */
    private static final int FORMAT = 0x41434d31;
    /**
     * Matches one to five letters or digits after a dot, at the very end of the string.
     */
    private static final Pattern EXTENSION = Pattern.compile("\\.[A-Za-z0-9]{1,5}$");

    public MapDeleteCallback deleteListener;
    public CacheListener.CacheStatusListener statusListener;
    /**
     * LinkedHashMap keeps insertion order. save writes entries in that order and load restores it.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(MapDeleteCallback deleteListener) {
        this.deleteListener = deleteListener;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /** A path in getDirectory() named by a hash of the key, with the key's file extension. */
    public String createFilePath(String key) {
        // Query and fragment are cut off first, so ".../song.mp3?id=2" yields ".mp3". The hash
        // below still uses the whole key, query included, so keys that differ only in the query
        // get different files.
        Matcher extension = EXTENSION.matcher(key.replaceFirst("[?#].*", ""));
        // nameUUIDFromBytes is deterministic, so the same key always maps to the same file name.
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + (extension.find() ? extension.group() : "");
        return new File(getDirectory(), name).getPath();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** A copy of the entry, or CacheItem.empty() for an unknown key. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Handing out a copy stops callers from changing a live entry without the lock.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /** "" when the key or its path is unknown. */
    public String getFilePath(String key) {
        return getItem(key).filename;
    }

    public boolean isStored(String key) {
        return getItem(key).keep;
    }

    public synchronized void setFilePath(String key, String filePath) {
        entry(key).filename = filePath;
    }

    public synchronized void setStored(String key, boolean keep) {
        entry(key).keep = keep;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.Status status) {
        // Only the write is locked. The listener runs after the lock is released, so it can call
        // back into the map without holding the lock.
        synchronized (this) {
            entry(key).status = status;
        }
        // The public field is read once into a local, so another thread clearing it can't turn it
        // null between the check and the call.
        CacheListener.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Folds other's entries into this map. For a key both hold, other's entry wins unless only
     * this map's is stored; a winner without a path takes the loser's. A stored loser's file at
     * another path is deleted, reported to deleteListener.
     */
    public void merge(AudioCacheMap other) {
        Map<String, String> superseded = new LinkedHashMap<>();
        // other's entries are copied under other's lock, which is released before this map's lock
        // is taken. The two locks are never held together, so two maps merging into each other
        // can't deadlock.
        Map<String, CacheItem> theirs = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // Example: if both entries are stored, one at path "a" here and one at "b" in
                // other, other's entry wins. This map's entry loses, and because it is stored at a
                // different path, file "a" is queued for deletion.
                CacheItem win = (mine != null && mine.keep && !entry.getValue().keep) ? mine : entry.getValue();
                CacheItem lose = (win == mine) ? entry.getValue() : mine;
                // Only one branch runs. A winner that took the loser's path never has that file
                // deleted.
                if (lose != null && win.filename.isEmpty()) {
                    win.filename = lose.filename;
                } else if (lose != null && lose.keep && !lose.filename.equals(win.filename)) {
                    superseded.put(entry.getKey(), lose.filename);
                }
                // Keys held only by this map stay as they are; keys held only by other are added.
                items.put(entry.getKey(), win);
            }
        }
        for (Map.Entry<String, String> entry : superseded.entrySet()) {
            // Each superseded file is deleted by its own FileDeleteTask, started outside the lock,
            // and the result is reported through the callback.
            new FileDeleteTask(success -> {
                MapDeleteCallback listener = deleteListener;
                if (listener != null) {
                    listener.onDelete(entry.getKey(), entry.getValue(), success);
                }
            }).execute(entry.getValue());
        }
    }

    /** Reads the internal file filename as written by save. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // Anything other than the format marker is rejected before any entry is read.
            if (in.readInt() != FORMAT) {
                throw new IOException("Not an audio cache file: " + filename);
            }
            AudioCacheMap map = new AudioCacheMap(null);
            // A count of zero or less reads no entries. A file cut short throws EOFException,
            // which is an IOException.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = CacheItem.empty();
                String key = in.readUTF();
                item.filename = in.readUTF();
                item.keep = in.readBoolean();
                // valueOf throws IllegalArgumentException for an unknown status name. The loader
                // and updater services catch it alongside IOException.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
            return map;
        }
    }

    /** Writes the entries to the internal file filename through a temporary file, so a failed save leaves the old file. */
    void save(Context context, String filename) throws IOException {
        // Taking the snapshot first means the lock isn't held during file I/O, and the entries
        // written all come from one moment.
        Map<String, CacheItem> entries = snapshot();
        String temp = filename + ".tmp";
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(temp, Context.MODE_PRIVATE)))) {
            out.writeInt(FORMAT);
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filename);
                out.writeBoolean(item.keep);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
        // The rename runs after try-with-resources has closed the stream, so the temporary file is
        // complete before it takes the real name.
        if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to write " + filename);
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    private CacheItem entry(String key) {
        // Callers must hold the map's lock; every caller shown here is synchronized.
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }
}
