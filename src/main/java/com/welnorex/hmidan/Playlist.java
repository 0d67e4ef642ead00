/*
 * Models a playlist and how it is built, stepped through and saved. Builder collects paths, modes
 * and items, and build() gives a Playlist whose constructor derives any missing path parts from
 * the key and makes a first shuffled order. PlaylistExpander fills a Builder from resource arrays,
 * fetching .m3u lists on a worker thread while cancel() may come from the main thread.
 * PlaylistFile writes a Playlist to a binary stream and reads one back into a Builder that the
 * Playlist(PlaylistFile, Context) constructor turns into a playlist. currentIndex always points
 * into items and is mapped through playOrder, so switching shuffle never changes the current
 * track.
 */
package com.welnorex.hmidan;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The tracks of one screen with their play order, modes, current index and player state.
 * The key ("Audio520251/playlist_959761_828981_520251") is the list's path: the part before the
 * first "/" is the asset folder, and the key is also the playlistId, so lists built from the same
 * key are the same playlist.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Source { AUTOMATIC }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track ended. */
    public enum Advance { MANUAL, AUTOMATIC }

    /** Track type of an .m3u file whose entries become tracks. */
    static final String TYPE_PLAYLIST = "playlist";

    /** Counted up last by every constructor; see prepareSync. */
    private static final AtomicInteger BUILT = new AtomicInteger();

    /**
     * The identity isSamePlaylist compares; defaults to the key path.
     */
    public String playlistId;
    public String key;
    /**
     * Set to rootFolder by the constructor.
     */
    public String folder;
    public String className;
    public String baseName;
    public String sourcePath;
    public String folderName;
    public String rootFolder;
    public String extension;
    /**
     * The playlist's own list from build(); this is display order, and currentIndex indexes it.
     */
    public List<AudioItem> items;
    /**
     * The same items in random order, read only through playOrder in SHUFFLE mode.
     */
    public List<AudioItem> shuffledItems;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public Source source;
    public PlaylistExpander.Type type;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * Either -1 or a valid index into items; setCurrentIndex and move keep it so.
     */
    private int currentIndex = -1;

    /** The playlist a {@link PlaylistFile} has loaded. */
    public Playlist(PlaylistFile file, Context context) {
        // Valid only after load reached READ, since data is set only then; the loaded item list is
        // used as it is, not copied.
        this(file.data, file.data.items);
    }

    /**
     * Path parts not given by the builder come from the key (or sourcePath): rootFolder is the
     * part before the first "/", folderName all before the last, baseName and extension the name
     * after it.
     */
    private Playlist(Builder b, List<AudioItem> items) {
        // The key takes precedence; sourcePath is used only when key is null. For "a/b/c.m3u":
        // first 1, last 3, name "c.m3u", dot 1, giving rootFolder "a", folderName "a/b", baseName
        // "c", extension ".m3u".
        String path = (b.key != null) ? b.key : b.sourcePath;
        int first = path.indexOf('/');
        int last = path.lastIndexOf('/');
        String name = path.substring(last + 1);
        // dot must be above 0, so a name like ".x" keeps the dot in baseName and gets no
        // extension.
        int dot = name.lastIndexOf('.');
        key = path;
        playlistId = or(b.playlistId, path);
        sourcePath = or(b.sourcePath, path);
        rootFolder = or(b.rootFolder, (first < 0) ? "" : path.substring(0, first));
        folderName = or(b.folderName, (last < 0) ? "" : path.substring(0, last));
        baseName = or(b.baseName, (dot > 0) ? name.substring(0, dot) : name);
        extension = or(b.extension, (dot > 0) ? name.substring(dot) : "");
        folder = rootFolder;
        className = b.className;
        source = b.source;
        shuffleMode = b.shuffleMode;
        repeatMode = b.repeatMode;
        type = b.type;
        this.items = items;
        // Every playlist starts with a shuffled order, also in SEQUENTIAL mode, so switching to
        // SHUFFLE finds one ready.
        reshuffle();
        // Must stay the last write here: prepareSync relies on this atomic update coming after
        // every other field.
        BUILT.incrementAndGet();
    }

    private static String or(String value, String fallback) {
        return (value != null) ? value : fallback;
    }

    /**
     * True when the screen's track-types array ({@code <activity simple name>_track_types}) holds a
     * "playlist" entry, which only the playlist manager can expand.
     */
    public static boolean isExpandable(Context context) {
        Resources resources = context.getResources();
        // An activity class named Main looks up the array Main_track_types; id 0 means there is no
        // such resource.
        int id = resources.getIdentifier(context.getClass().getSimpleName() + "_track_types", "array",
                context.getPackageName());
        return id != 0 && Arrays.asList(resources.getStringArray(id)).contains(TYPE_PLAYLIST);
    }

    /**
     * Called on the main thread before playlists are compared. Playlists are also built on the
     * manager's worker thread: reading the counter their constructors update last makes
     * everything those constructors wrote visible to the caller.
     */
    public static void prepareSync() {
        // The value is unused; only the read matters.
        BUILT.get();
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean canStart(int index) {
        return isValidIndex(index);
    }

    /** Null for an index outside the list. */
    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String uriAt(int index) {
        AudioItem item = itemAt(index);
        return (item != null) ? item.uri : null;
    }

    /** Index into items, -1 for none. */
    public int currentIndex() {
        return currentIndex;
    }

    /** An index outside the list clears the current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only, so two playlists built from one key match even with different items
        // or modes; a null id never matches.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /** A new random play order for shuffle mode. */
    public void reshuffle() {
        // Copies items so shuffling never reorders the display list; the current track is kept
        // because currentIndex points into items, and only what comes next changes.
        shuffledItems = new ArrayList<>(items);
        Collections.shuffle(shuffledItems);
    }

    /** Moves to the previous track in play order, from the first to the last. */
    public void previous() {
        move(-1);
    }

    /**
     * Moves to the next track in play order; with no current track, to the first. MANUAL always
     * wraps. AUTOMATIC (a track ended) stays on the track with ONE_TRACK, wraps with ALL_TRACKS and
     * with OFF stops at the end: false, index unchanged. True when there is a track to play.
     */
    public boolean advance(Advance advance) {
        if (items.isEmpty()) {
            return false;
        }
        // A manual skip, or a step with no current track, never meets the end rules below.
        if (advance == Advance.AUTOMATIC && currentIndex != -1) {
            // Repeat-one leaves currentIndex as it is, so the same track plays again.
            if (repeatMode == RepeatMode.ONE_TRACK) {
                return true;
            }
            List<AudioItem> order = playOrder();
            // With OFF and order [A, B, C]: C current gives false and no move; B current moves on
            // to C.
            if (repeatMode != RepeatMode.ALL_TRACKS && indexIn(order, items.get(currentIndex)) == order.size() - 1) {
                return false;
            }
        }
        move(1);
        return true;
    }

    private void move(int step) {
        if (items.isEmpty()) {
            return;
        }
        List<AudioItem> order = playOrder();
        int n = order.size();
        // With no current track, -1 going forward or 0 going back makes one step land on the first
        // or the last entry: -1 + 1 = 0, and (0 - 1 + n) % n = n - 1.
        int position = (currentIndex == -1) ? ((step > 0) ? -1 : 0) : indexIn(order, items.get(currentIndex));
        // The double modulo keeps negative sums in range: position 0, step -1, n 3 gives ((-1 % 3)
        // + 3) % 3 = 2. The item found is then mapped back to its index in items.
        currentIndex = indexIn(items, order.get(((position + step) % n + n) % n));
    }

    /** items, or shuffledItems in shuffle mode (made anew when it no longer fits items). */
    private List<AudioItem> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return items;
        }
        // A size change, after items were replaced, rebuilds the order.
        if (shuffledItems == null || shuffledItems.size() != items.size()) {
            reshuffle();
        }
        return shuffledItems;
    }

    /** Position of this very item, else of an equal one (lists copied from another playlist). */
    private static int indexIn(List<AudioItem> list, AudioItem item) {
        // Identity first, so with duplicate equal items the exact entry is found.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == item) {
                return i;
            }
        }
        // No match at all gives 0, the first entry.
        return Math.max(list.indexOf(item), 0);
    }

    /** Collects a playlist's description; build() makes it. */
    public static class Builder {
        public String key;
        public String playlistId;
        public String baseName;
        public String className;
        public String sourcePath;
        public String folderName;
        public String rootFolder;
        public String extension;
        public Source source;
        /**
         * Defaults kept when a loaded file or caller sets nothing.
         */
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public PlaylistExpander.Type type = PlaylistExpander.Type.RESOURCES;
        /** Null after a cancelled expansion: there is no playlist then. */
        List<AudioItem> items = new ArrayList<>();

        /** The playlist, or null when the expansion that filled this builder was cancelled. */
        public Playlist build() {
            // items is copied, so later changes to the builder don't reach the playlist.
            return (items == null) ? null : new Playlist(this, new ArrayList<>(items));
        }
    }

    /**
     * Builds a playlist from the four parallel track arrays (files, titles, descriptions, types).
     * setTracks takes the plain entries (asset, url, stream) on the main thread; expand, on a
     * worker thread, also replaces each "playlist" entry by the tracks its .m3u names.
     */
    public static class PlaylistExpander extends Builder {

        public enum Type { RESOURCES }

        /**
         * READY until expand, RUNNING during it, CANCELLING when cancel() meets a running expand,
         * then CANCELLED or DONE.
         */
        public enum ExpanderState { READY, RUNNING, CANCELLING, CANCELLED, DONE }

        /**
         * Applies to connecting and to each read of an .m3u.
         */
        private static final int TIMEOUT_MS = 15000;

        /**
         * Written under the lock but readable from any thread without it, hence volatile.
         */
        public volatile ExpanderState state = ExpanderState.READY;
        /**
         * Volatile so the worker's loops see a cancel() made on the main thread.
         */
        private volatile boolean cancelled;
        /**
         * The .m3u download in progress, kept so cancel() on another thread can disconnect it;
         * null between downloads.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
            // The full class name, unlike the simple name isExpandable looks up.
            className = context.getClass().getName();
        }

        public PlaylistExpander(String playlistId, String baseName) {
            this.playlistId = playlistId;
            this.baseName = baseName;
        }

        /** The plain entries; a "playlist" entry needs network access, so it is left out here. */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces any earlier items.
            items = collect(files, titles, descriptions, types, false);
        }

        /**
         * Keeps every plain entry in order and puts the tracks of each "playlist" entry in its
         * place; an .m3u that can't be fetched adds nothing. Returns this builder, whose build()
         * gives null if cancel() was called.
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Under the lock so a cancel() that already ran is not overwritten by RUNNING; collect
            // then stops before its first entry.
            synchronized (this) {
                if (!cancelled) {
                    state = ExpanderState.RUNNING;
                }
            }
            List<AudioItem> tracks = collect(files, titles, descriptions, types, true);
            synchronized (this) {
                // Decided under the same lock as cancel(), so a cancel that lands after collect
                // still gives CANCELLED and null items, and build() returns null.
                state = cancelled ? ExpanderState.CANCELLED : ExpanderState.DONE;
                items = cancelled ? null : tracks;
            }
            return this;
        }

        /** Stops a running expand, also in the middle of a download. */
        public synchronized void cancel() {
            // Set first so the worker's loop checks see it even before the disconnect below takes
            // effect.
            cancelled = true;
            if (state == ExpanderState.RUNNING) {
                state = ExpanderState.CANCELLING;
            }
            // Read once into a local because the worker may null the field at any moment.
            HttpURLConnection current = connection;
            if (current != null) {
                // This ends a download blocked in a read, and the resulting IOException makes
                // fetch return an empty list.
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        private List<AudioItem> collect(String[] files, String[] titles, String[] descriptions, String[] types,
                                        boolean expand) {
            List<AudioItem> result = new ArrayList<>();
            // The four arrays are read in parallel and must each be at least as long as files; a
            // cancel ends the loop before the next entry.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // Any other type, null included, is kept as a plain track.
                if (!TYPE_PLAYLIST.equals(types[i])) {
                    result.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
                } else if (expand) {
                    // The entry's title is not used; its description goes to every track fetched.
                    result.addAll(fetch(files[i], descriptions[i]));
                }
            }
            return result;
        }

        /**
         * The tracks an .m3u file names, as url items titled by their #EXTINF lines (else by file
         * name) and described like the playlist entry. Relative entries are resolved against the
         * .m3u address. Empty when it can't be fetched.
         */
        private List<AudioItem> fetch(String address, String description) {
            List<AudioItem> result = new ArrayList<>();
            try {
                URL base = new URL(address);
                HttpURLConnection c = (HttpURLConnection) base.openConnection();
                c.setConnectTimeout(TIMEOUT_MS);
                c.setReadTimeout(TIMEOUT_MS);
                // Published before connect so cancel() can also cut off connecting.
                connection = c;
                try {
                    c.connect();
                    // A cancel() that came while connecting found nothing to disconnect yet.
                    if (cancelled) {
                        return result;
                    }
                    // Read as UTF-8 whatever the server declares.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                    String title = null;
                    for (String line; !cancelled && (line = reader.readLine()) != null; ) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            // "#EXTINF:123,Song" gives the title "Song"; an EXTINF line with no
                            // comma clears the title.
                            title = (comma < 0) ? null : line.substring(comma + 1).trim();
                        } else if (!line.isEmpty() && !line.startsWith("#")) {
                            // A bare file name resolves to the folder of the .m3u address; an
                            // absolute entry stays as it is.
                            String uri = new URL(base, line).toString();
                            boolean titled = title != null && !title.isEmpty();
                            // An untitled entry is named by the text after its last "/", such as
                            // "song.mp3".
                            result.add(new AudioItem(uri, titled ? title : uri.substring(uri.lastIndexOf('/') + 1),
                                    description, AudioItem.TYPE_URL));
                            // A title applies only to the entry right after it.
                            title = null;
                        }
                    }
                } finally {
                    // Cleared before disconnecting so a later cancel() finds nothing to
                    // disconnect.
                    connection = null;
                    c.disconnect();
                }
            } catch (IOException e) {
                // Any failure, including one a cancel() caused or one bad entry line, drops the
                // tracks read so far, so a partly read .m3u adds nothing.
                result.clear();
            }
            return result;
        }
    }

    /**
     * Reads and writes a playlist as an internal file (binary, DataOutput): a format tag, the save
     * time, the playlist's fields and its items.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState { READY, READING, READ, WRITING, WRITTEN, FAILED, CANCELLED }

        /**
         * Tag that load checks first; a file without it is refused.
         */
        private static final int FORMAT = 0x504c5331;

        /** Set to CANCELLED from the main thread to stop a load. */
        public volatile PlaylistFileState state = PlaylistFileState.READY;
        /** After load: when the file was saved (System.currentTimeMillis()). */
        public long loadedAtMillis;
        /**
         * Null for a reader; writeTo needs a playlist here.
         */
        private final Playlist playlist;
        /**
         * Filled only when a load completes with READ; the Playlist(PlaylistFile, Context)
         * constructor reads it.
         */
        private Builder data;

        /** A reader: call load(). */
        public PlaylistFile() {
            playlist = null;
        }

        /** A writer of this playlist: call writeTo(). */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Whether the load was cancelled. The name reads backwards: it is false after a good load and
         * after a load that threw (the exception says what went wrong), and true only when the load
         * was cancelled (CANCELLED) or failed without throwing (FAILED), which leaves no playlist.
         * The manager takes !isUsable() as "go on with what the load gave".
         */
        public boolean isUsable() {
            return state == PlaylistFileState.CANCELLED || state == PlaylistFileState.FAILED;
        }

        /**
         * Reads the internal file writeTo wrote. Throws FileNotFoundException when there is none and
         * IOException when it can't be read or is not a playlist file. Stops when state becomes
         * CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancel made before load starts skips opening the file at all.
            if (state == PlaylistFileState.CANCELLED) {
                return;
            }
            state = PlaylistFileState.READING;
            // Opened from the app's private files; try-with-resources closes the stream on every
            // path, including throws.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                if (in.readInt() != FORMAT) {
                    throw new IOException(filename + " is not a playlist file");
                }
                // The reads below must match writeTo exactly: eight strings, four enums, a count,
                // then for each item seven strings and a stream mode.
                long savedAt = in.readLong();
                Builder b = new Builder();
                b.playlistId = readString(in);
                b.key = readString(in);
                b.className = readString(in);
                b.baseName = readString(in);
                b.sourcePath = readString(in);
                b.folderName = readString(in);
                b.rootFolder = readString(in);
                b.extension = readString(in);
                b.source = readEnum(in, Source.class);
                b.shuffleMode = readEnum(in, ShuffleMode.class);
                b.repeatMode = readEnum(in, RepeatMode.class);
                b.type = readEnum(in, PlaylistExpander.Type.class);
                // A cancel between items ends the loop, and the check below then keeps the partial
                // result from being used.
                for (int n = in.readInt(); n > 0 && state != PlaylistFileState.CANCELLED; n--) {
                    // Java evaluates arguments left to right, so the four strings arrive as uri,
                    // title, description and type, in written order.
                    AudioItem item = new AudioItem(readString(in), readString(in), readString(in), readString(in));
                    item.album = readString(in);
                    item.artist = readString(in);
                    item.year = readString(in);
                    item.streamMode = readEnum(in, StreamMode.class);
                    b.items.add(item);
                }
                // Only a load still READING commits; after a CANCELLED, data stays null and
                // loadedAtMillis keeps its old value.
                if (state == PlaylistFileState.READING) {
                    loadedAtMillis = savedAt;
                    data = b;
                    state = PlaylistFileState.READ;
                }
            }
        }

        /** Writes the save time (now) and the playlist. */
        public void writeTo(DataOutputStream out) throws IOException {
            out.writeInt(FORMAT);
            // Becomes loadedAtMillis on the next load.
            out.writeLong(System.currentTimeMillis());
            Playlist p = playlist;
            // Order must match the reads in load.
            for (String s : new String[] {p.playlistId, p.key, p.className, p.baseName, p.sourcePath,
                    p.folderName, p.rootFolder, p.extension}) {
                writeString(out, s);
            }
            for (Enum<?> e : new Enum<?>[] {p.source, p.shuffleMode, p.repeatMode, p.type}) {
                // Enums are stored by name, so a renamed constant makes older files fail to load
                // with the IOException from readEnum.
                writeString(out, (e != null) ? e.name() : null);
            }
            // Count first so load knows how many items follow.
            out.writeInt(p.items.size());
            for (AudioItem item : p.items) {
                for (String s : new String[] {item.uri, item.title, item.description, item.type, item.album,
                        item.artist, item.year}) {
                    writeString(out, s);
                }
                // Every item needs a stream mode here; it is stored by name like the playlist
                // enums.
                writeString(out, item.streamMode.name());
            }
        }

        private static void writeString(DataOutputStream out, String s) throws IOException {
            // writeUTF takes no null, so a flag comes before each string; writeUTF also throws for
            // a string longer than 65535 encoded bytes.
            out.writeBoolean(s != null);
            if (s != null) {
                out.writeUTF(s);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static <E extends Enum<E>> E readEnum(DataInputStream in, Class<E> kind) throws IOException {
            String name = readString(in);
            try {
                // valueOf matches names exactly and throws for an unknown one; that becomes an
                // IOException, so load reports it like any other damaged file.
                return (name != null) ? Enum.valueOf(kind, name) : null;
            } catch (IllegalArgumentException e) {
                throw new IOException("unknown " + kind.getSimpleName() + " " + name, e);
            }
        }
    }
}
