/*
 * Declares the callback through which a cache map reports each item's new status, keyed by the
 * item's URI, to whoever listens.
 */
package com.obdalin;

/**
 * What the audio cache offers its listeners. AudioCacheService implements it.
 */
public interface AudioCacheApi {

    /**
     * Told of every status change of a cached item.
     */
    interface StatusListener {
        void setItemStatus(String fileName, CacheItem.Status status);
    }
}
