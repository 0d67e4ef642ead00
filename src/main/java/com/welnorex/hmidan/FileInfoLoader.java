/*
 * Supplies TrackInfoLoader with a background step that does no work and returns empty metadata for
 * every address.
 */
package com.welnorex.hmidan;

/**
 * A file (or a file's address) carries no station figures: the lookup gives
 * {@link StreamMetadata#empty()}, so the dialog shows the item's own title and description.
 */
public class FileInfoLoader extends TrackInfoLoader<String> {
    public FileInfoLoader(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        return StreamMetadata.empty();
    }
}
