/*
 * Gives a status listener one method, called with the entry's key and the status just set.
 */
package com.welnorex.hmidan;

/**
 * Marks a party to the audio cache. Its nested listener hears every status set on an AudioCacheMap.
 */
public interface CacheListener {
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
