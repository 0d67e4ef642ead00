/*
 * Names the two ways a track reaches the player, and isStream is true only for STREAM.
 */
package com.welnorex.hmidan;

/**
 * How a track reaches the player: a live stream that never ends, or a file with a length.
 */
public enum StreamMode {
    STREAM,
    FILE;

    /**
     * A live stream can't be set as a sound or downloaded, and its info comes from the server.
     */
    public boolean isStream() {
        return this == STREAM;
    }
}
