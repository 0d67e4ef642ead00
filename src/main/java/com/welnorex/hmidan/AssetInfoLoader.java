/*
 * Runs the track info lookup for asset items off the main thread. The listener gets empty metadata
 * through TrackInfoLoader.
 */
package com.welnorex.hmidan;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * An asset carries no station figures: the lookup closes the descriptors it was handed and gives
 * {@link StreamMetadata#empty()}, so the dialog shows the item's own title and description.
 */
public class AssetInfoLoader extends TrackInfoLoader<AssetFileDescriptor> {
    public AssetInfoLoader(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... descriptors) {
        for (AssetFileDescriptor descriptor : descriptors) {
            // Each descriptor is closed on its own, so a failure to close one doesn't keep the
            // others open.
            try {
                descriptor.close();
            } catch (IOException e) {
                // nothing left to release
            }
        }
        return StreamMetadata.empty();
    }
}
