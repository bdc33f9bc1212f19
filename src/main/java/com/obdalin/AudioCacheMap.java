/*
 * Holds per-URI cache state behind the map's own lock. Setters create an item on demand through
 * obtain, and getters return copies or defaults. The access-ordered LinkedHashMap evicts the least
 * recently used item whenever a new key pushes it past its size. Status changes go out through
 * statusListener and evictions of marked items through deleteListener. Both are volatile, so they
 * can be swapped from any thread. An item's path is always built from the map's folder plus the
 * item's file name, so changing the folder changes every path.
 */
package com.obdalin;

import android.net.Uri;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached items keyed by URI, at most the size given to the constructor. An item added beyond
 * it drops the least recently used one; if that one is marked, its file is deleted and the result
 * is reported to the delete listener. Used from the service's main thread and from the cache
 * workers' threads, so every method that touches the items is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String fileName, String path, boolean success);
    }

    /**
     * A shared sentinel that is never used as the working map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder of every map that was not read from a file. AudioCacheService sets it to its own
     * cache folder when it is created.
     */
    static volatile String defaultDirectory = "";

    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    /**
     * The folder a map read from a file was saved with, or null for the default folder.
     */
    String directory;
    /**
     * In access order, so the first entry is the least recently used one.
     */
    final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteListener listener) {
        deleteListener = listener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after inserting a new key. Every caller that puts holds
                // the map's lock. Example: with size 2 and keys a and b present, putting c makes
                // the size 3, so a is evicted.
                if (size() <= size)
                    return false;

                if (eldest.getValue().marked) {
                    // Only marked items own a file on disk, so unmarked ones are dropped without
                    // touching the file system.
                    String path = getPath(eldest.getValue());
                    boolean success = new File(path).delete();
                    DeleteListener listener = deleteListener;

                    // The listener runs on the thread doing the put while this map's lock is held,
                    // so it must not wait on another thread that needs this map.
                    if (listener != null)
                        listener.onDelete(eldest.getKey(), path, success);
                }

                return true;
            }
        };
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        // In an access-ordered map a get counts as a use, so even this read moves the item away
        // from eviction; hasItem's containsKey does not.
        CacheItem item = items.get(key);

        // hasItem is true for any entry, while this is true only once the item is marked.
        return item != null && item.marked;
    }

    /**
     * A copy of the item, or an empty item when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);

        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        // obtain creates a missing item. Setting state on an unknown key therefore adds it and may
        // evict the least recently used one.
        obtain(key).status = status;
        notifyStatus(key, status);
    }

    public synchronized void setProgress(String key, int percent) {
        obtain(key).progress = percent;
    }

    public synchronized void setProgressStatus(String key, int percent, CacheItem.Status status) {
        CacheItem item = obtain(key);

        item.progress = percent;
        item.status = status;
        notifyStatus(key, status);
    }

    public synchronized void setMarked(String key, boolean marked) {
        obtain(key).marked = marked;
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);

        return item != null ? item.fileName : "";
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);

        return item != null ? getPath(item) : "";
    }

    public String getDirectory() {
        // Not synchronized. It reads only the directory field and the volatile default, and a null
        // directory follows later changes of the default.
        return directory != null ? directory : defaultDirectory;
    }

    /**
     * A file name for the URI's content that no other item uses: its last path segment, with a
     * number before it where that is taken. Example: "http://host/a/song.mp3" gives "song.mp3",
     * or "1_song.mp3" when another item has that one.
     */
    public synchronized String createFileName(String key) {
        String segment = Uri.parse(key).getLastPathSegment();

        if (segment == null)
            segment = "";

        String name = segment;

        // Loops while the name is empty or held by another key. Example: if "song.mp3" is taken,
        // the result is "1_song.mp3"; if that is taken too, it is "2_song.mp3". A URI without a
        // path segment starts from "" and gets "1_". The key's own current name does not count as
        // taken.
        for (int n = 1; name.length() == 0 || isFileNameUsed(key, name); n++)
            name = n + "_" + segment;

        return name;
    }

    /**
     * Puts copies of the other map's items into this one. On the same key the other map's item
     * wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under the other map's lock and put under this one's, and the two locks
        // are never held together, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();

        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                copies.put(entry.getKey(), entry.getValue().copy());
        }

        synchronized (this) {
            // New keys can evict this map's least recently used items here, including marked ones,
            // whose files are then deleted.
            items.putAll(copies);
        }
    }

    private String getPath(CacheItem item) {
        // An item with no file name has no path, so callers get "" instead of the folder itself.
        if (item.fileName.length() == 0)
            return "";

        return new File(getDirectory(), item.fileName).getPath();
    }

    private boolean isFileNameUsed(String key, String fileName) {
        // Linear scan over all items with the lock held by the caller; iterating entrySet does not
        // change the access order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && entry.getValue().fileName.equals(fileName))
                return true;
        }

        return false;
    }

    private CacheItem obtain(String key) {
        // The caller holds the lock, and this get also moves the item to the most recently used
        // end.
        CacheItem item = items.get(key);

        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }

        return item;
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        // The field is read once into a local, so a listener cleared at the same moment is never
        // called through null.
        AudioCacheApi.StatusListener listener = statusListener;

        if (listener != null)
            listener.setItemStatus(key, status);
    }
}
