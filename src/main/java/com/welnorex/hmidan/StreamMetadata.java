/*
 * Holds an immutable snapshot of a station's listener, status and bitrate figures, plus one shared
 * instance with every figure zero for items that have none.
 */
package com.welnorex.hmidan;

/**
 * A station's figures as its server reports them (SHOUTcast v1 /7.html). Asset and file items have
 * none: they get the shared {@link #empty()} instance.
 */
public class StreamMetadata {
    /**
     * Its empty title keeps getNowPlaying's never-null rule for the shared instance too.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the station has a source on air. */
    public final int online;
    /**
     * UrlInfoLoader fills this and the next three fields from CURRENT, MAX, PEAK and UNIQUE of the
     * server's answer.
     */
    public final int currentListeners;
    public final int listenerLimit;
    public final int peakListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    /**
     * Kept private behind getNowPlaying; the constructor stores it as given.
     */
    private final String nowPlaying;

    public StreamMetadata(int online, int currentListeners, int listenerLimit, int peakListeners, int uniqueListeners,
                          int bitrate, String nowPlaying) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.listenerLimit = listenerLimit;
        this.peakListeners = peakListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.nowPlaying = nowPlaying;
    }

    /** The song on air; never null, empty when unknown. */
    public String getNowPlaying() {
        return nowPlaying;
    }

    /** The one "no figures" instance; callers compare against it by reference. */
    public static StreamMetadata empty() {
        return EMPTY;
    }
}
