/*
 * Tracks cached files by source URI in an access-ordered LinkedHashMap. Getters return neutral
 * defaults for absent keys, while setters go through obtain, which creates the item and may evict
 * the least recently used one. Eviction runs in removeEldestEntry, which hands an existing file to
 * FileDeleteTask and tells deleteListener when the delete finishes. write and read share one
 * layout: the item count, then key, file name, state name, pinned flag and size for each item.
 * write walks entries from least to most recently used, so reading back keeps that order.
 */
package com.evretec.ringtones;

import android.net.Uri;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The index of a cache: a {@link CacheItem} per source URI, whose file lies in the cache
 * directory. Holds at most capacity items; adding one more drops the least recently used item and
 * deletes its file, reporting the result to the delete listener. Read and written by the index
 * services on their own threads, so every access is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * With capacity 0 every put is evicted at once (size 1 > 0), so setters on EMPTY leave it
     * empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * One directory holds the files of every map, so merged items keep their files.
     */
    private static String directory = "";

    public DeleteListener deleteListener;
    /**
     * Called after the map's lock is released; see setStatus.
     */
    public StatusListener statusListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(@IntRange(from = 0) final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order is true, so get and put move a key to the end and the eldest entry is the
        // one least recently read or written; containsKey in hasItem does not count as an access.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example with capacity 2: put A, put B, get A, put C gives size 3 and the eldest
                // is B, so B's file is deleted and B dropped, leaving A and C.
                if (size() > capacity) {
                    deleteFile(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    public static void setDirectory(@NonNull String path) {
        directory = path;
    }

    public @NonNull String getDirectory() {
        return directory;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * A missing key gives CacheItem.empty() instead of null; a hit counts as an access and moves
     * the key to the end.
     */
    public synchronized @NonNull CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // Cached here means pinned, whatever the download state.
        return (item != null) && item.pinned;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized @NonNull String getCachedName(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.fileName : "";
    }

    /**
     * The path of an item's file. A key that is not in the map is taken as a file name.
     */
    public synchronized @NonNull String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = (item != null) ? item.fileName : key;
        // Example: a missing key "x.mp3" gives directory/x.mp3, while an item whose fileName is
        // empty gives "".
        return ((name == null) || name.isEmpty()) ? "" : new File(directory, name).getPath();
    }

    /**
     * The last path segment of the URI, made safe for a file name, after the hash of the whole URI
     * so that equal names from other URIs do not meet.
     */
    public @NonNull String createFileName(@NonNull String key) {
        // A URI with no path has no last segment, so the name becomes just the hash and the
        // underscore.
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null) {
            name = "";
        }
        // Characters other than letters, digits, dot, underscore and dash become underscores, so
        // "a b.mp3" becomes "a_b.mp3"; toHexString of a negative hash gives eight hex digits with
        // no sign.
        return Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public synchronized void setFileName(String key, String fileName) {
        // Setters create a missing item, and that put can evict the least recently used one.
        obtain(key).fileName = fileName;
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).pinned = cached;
    }

    public synchronized void setSize(String key, @IntRange(from = 0) int size) {
        obtain(key).size = size;
    }

    public void setSizeAndStatus(String key, @IntRange(from = 0) int size, CacheItem.CacheState state) {
        // The two updates take the lock one after the other, so another thread can see the new
        // size before the new state.
        setSize(key, size);
        setStatus(key, state);
    }

    /**
     * The status listener hears only of real changes.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = obtain(key);
            // An unchanged state returns early, so the listener is not called.
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        // The listener runs outside the lock, so its work does not hold up other threads using the
        // map.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * Takes in every item of other; its items replace those under the same key.
     */
    public void merge(@NonNull AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // Other's items are copied under other's lock and then added under this map's lock; the
        // two locks are never held together, so two maps merging into each other cannot deadlock.
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll can push the map past capacity, which evicts the least recently used items
            // and deletes their files.
            items.putAll(otherItems);
        }
    }

    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.pinned);
            out.writeInt(item.size);
        }
    }

    synchronized void read(DataInputStream in) throws IOException {
        // A count of zero or less reads no items.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = obtain(in.readUTF());
            item.fileName = in.readUTF();
            // An unknown state name throws IllegalArgumentException and leaves the items read so
            // far in the map.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.pinned = in.readBoolean();
            item.size = in.readInt();
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // This put can trigger removeEldestEntry and evict another item.
            items.put(key, item);
        }
        return item;
    }

    private void deleteFile(final String key, CacheItem item) {
        // An empty file name means no file belongs to the item, so nothing is deleted and no
        // listener is told.
        if (item.fileName.isEmpty()) {
            return;
        }
        final String path = new File(directory, item.fileName).getPath();
        // A missing file is skipped silently; only an existing file goes to FileDeleteTask, whose
        // result reaches whatever deleteListener is set when it finishes.
        if (new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDelete(key, path, success);
                    }
                }
            }).execute(path);
        }
    }
}
