/*
 * Keeps per-URI download records (path, cached flag, size, state) in an access-ordered
 * LinkedHashMap guarded by the object's lock, so the eldest entry is always the one least recently
 * read or written. Every change goes through update, which adds a missing entry, trims to capacity
 * and then tells statusListener outside the lock. save and load persist a snapshot in a fixed
 * binary layout. mergeFrom copies entries from the other map's snapshot, so the two maps never
 * share CacheItem objects.
 */
package com.ixlerel.dev2092.app44839;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache's entries by track URI. Safe to use from several threads. Holds at most
 * {@code capacity} entries: adding one more drops the least recently used entry and deletes its
 * cached file. Saved to and loaded from a file in the app-private files dir.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        /** The map dropped an entry with a cached file; deleted is false if the file stayed. */
        void onDelete(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap();

    /**
     * Volatile so any thread may set them; callers copy the field to a local before the null
     * check, so it cannot turn null between the check and the call.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int capacity;
    /**
     * The true flag orders entries by access: get and put move an entry to the end, containsKey
     * does not. Example with capacity 2: setStatus(a), setStatus(b), isCached(a), setStatus(c)
     * drops b.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public AudioCacheMap() {
        this(AudioCacheService.defaultCacheSize(), null);
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * The path recorded for a key. The screens pass a stored path instead of a key, so an
     * absolute path that is not a key is returned as it is. Anything else gives "".
     */
    public synchronized String getCachedPath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.path;
        }
        if (key != null && new File(key).isAbsolute()) {
            return key;
        }
        return "";
    }

    public String getPendingPath(String key) {
        // The file a download for this key goes to, built only from the key, whether or not the
        // map holds it.
        return new File(getDirectory(), getLocalName(key)).getAbsolutePath();
    }

    public String getDirectory() {
        return new File(AudioPlayerApplication.context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /** A file name made from a hash of the key, with the key's file extension. */
    public String getLocalName(String key) {
        String name;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            // BigInteger with signum 1 reads the hash bytes as unsigned, and %040x pads the
            // 160-bit value to 40 hex digits, keeping leading zeros.
            name = String.format("%040x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // A key ending in .mp3 gives the 40 digits plus .mp3; a key with no extension that
        // MimeTypeMap can find gives just the digits.
        return extension == null || extension.isEmpty() ? name : name + "." + extension;
    }

    /** A copy of the entry, or an empty item for an unknown key. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A copy, so callers cannot change the stored entry without going through update.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        update(key, null, null, null, state);
    }

    public void setFlag(String key, boolean flag) {
        update(key, flag, null, null, null);
    }

    public void setPath(String key, String path) {
        update(key, null, path, null, null);
    }

    public void setSize(String key, int size) {
        update(key, null, null, size, null);
    }

    public void setSizeStatus(String key, int size, CacheItem.CacheState state) {
        update(key, null, null, size, state);
    }

    /**
     * Creates the entry if needed, changes the given (non-null) parts and tells the status listener
     * the entry's state, so that every change counts as unsaved.
     */
    private void update(String key, Boolean cached, String path, Integer size, CacheItem.CacheState state) {
        CacheItem.CacheState current;
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item == null) {
                item = CacheItem.empty();
                items.put(key, item);
                // The new entry is the newest, so trim removes older ones first.
                trim();
            }
            if (cached != null) item.cached = cached;
            if (path != null) item.path = path;
            if (size != null) item.size = size;
            if (state != null) item.state = state;
            current = item.state;
        }
        // The listener runs after the lock is released, so its code cannot block other callers of
        // the map.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, current);
        }
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // The iterator starts at the least recently used entry. Only entries marked cached with a
        // path lose a file; the rest are dropped without a listener call.
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> eldest = it.next();
            it.remove();
            CacheItem item = eldest.getValue();
            if (item.cached && !item.path.isEmpty()) {
                boolean deleted = new File(item.path).delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDelete(eldest.getKey(), item.path, deleted);
                }
            }
        }
    }

    /** Copies the other map's entries into this one; on a clash the other map's entry wins. */
    public void mergeFrom(AudioCacheMap other) {
        // The snapshot is taken under the other map's lock and the puts under this one's, so the
        // two locks are never held together.
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    /**
     * Writes a snapshot of the map to the app-private file. It goes to a temporary file first, which
     * replaces the file only when complete; a cancelled or failed save leaves the old file.
     */
    public void save(Context context, String fileName, Cancellable cancellable) throws IOException {
        // Entries are copied under the lock first, so writing the file does not hold it.
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        File file = context.getFileStreamPath(fileName);
        File temp = new File(file.getPath() + ".tmp");
        boolean complete = false;
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            // Layout: entry count, then for each entry the key, path, cached flag, state name and
            // size; load reads the same order.
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (cancellable.isCancelled()) {
                    // Returning here skips complete = true, so finally deletes the partial
                    // temporary file and the old file stays.
                    return;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.cached);
                out.writeUTF(item.state.name());
                out.writeInt(item.size);
            }
            complete = true;
        } finally {
            if (!complete) {
                //noinspection ResultOfMethodCallIgnored
                temp.delete();
            }
        }
        // Runs only after try-with-resources has closed the stream, so the full content is written
        // before the rename.
        if (!temp.renameTo(file)) {
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
            throw new IOException("Cannot replace " + file);
        }
    }

    /**
     * Adds the entries of the app-private file to this map. A missing file throws
     * FileNotFoundException; a cancelled load returns with part of the entries.
     */
    public void load(Context context, String fileName, Cancellable cancellable) throws IOException {
        // openFileInput throws FileNotFoundException when the file does not exist, which
        // AudioCacheLoader reports as its own result.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                if (cancellable.isCancelled()) {
                    return;
                }
                String key = in.readUTF();
                CacheItem item = CacheItem.empty();
                item.path = in.readUTF();
                item.cached = in.readBoolean();
                // A state name that no CacheState has throws IllegalArgumentException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.size = in.readInt();
                synchronized (this) {
                    // Entries are put directly, not through update, so loading neither trims nor
                    // notifies statusListener; a key already present is replaced.
                    items.put(key, item);
                }
            }
        }
    }
}
