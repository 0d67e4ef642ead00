/*
 * Serves as the base for background lookups of StreamMetadata: subclasses supply doInBackground,
 * and onPostExecute hands the result to the one listener given at construction.
 */
package com.welnorex.hmidan;

import android.os.AsyncTask;

/**
 * Looks up a track's figures in the background and hands them to its listener on the main thread,
 * unless the lookup was cancelled first.
 *
 * @param <P> what the lookup is given (an address, an asset's descriptor ...)
 */
public abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, StreamMetadata> {
    public interface Listener {
        void onTrackInfo(StreamMetadata metadata);
    }

    private final Listener listener;

    protected TrackInfoLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // A loader cancelled before finishing gives its listener nothing.
        if (!isCancelled()) {
            listener.onTrackInfo(metadata);
        }
    }
}
