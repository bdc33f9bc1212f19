/*
 * A plain mutable record with no locking of its own; AudioCacheMap guards the instances it holds
 * and hands out copies.
 */
package com.obdalin;

/**
 * One cached URI: the name of its file in the cache folder, its status, whether its file is
 * downloaded and kept (marked), and its download progress in percent.
 */
public class CacheItem {

    public enum Status {
        QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    public String fileName = "";
    public Status status = Status.READY;
    public boolean marked;
    public int progress;

    /**
     * The item returned when there is none: no file, not marked.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A field-by-field copy. Every field is a primitive, a String or an enum, so the copy shares
     * no mutable state.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();

        item.fileName = fileName;
        item.status = status;
        item.marked = marked;
        item.progress = progress;

        return item;
    }
}
