/*
 * Reads the stream mode from the default shared preferences; a stored string that names no
 * StreamMode makes valueOf throw IllegalArgumentException.
 */
package com.welnorex.hmidan;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    static final String PREF_STREAM_MODE = "stream_mode";

    private PodcastPreferences() {
    }

    /**
     * The stored stream mode, STREAM when none is stored.
     */
    static StreamMode getStreamMode(Context context) {
        return StreamMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_STREAM_MODE, StreamMode.STREAM.name()));
    }
}
