/*
 * Keeps the per-url cache records of one cache file in insertion order and persists them through
 * write and read. Every access to items holds the map's lock. Setters return early when nothing
 * changes and call statusListener only after releasing the lock, so listener code never runs under
 * it. File reads and writes also lock on the class, so no two maps touch a cache file at the same
 * time. Records keep only file names; full paths are rebuilt from getDirectory.
 */
package com.belletix.ringtonemobilelegend;

import android.os.Environment;
import android.util.AtomicFile;

import com.belletix.ringtonemobilelegend.CacheItem.CacheItemState;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The url to CacheItem map of one cache file. Thread-safe: the saver, loader and updater read and write it on their
 * worker threads while the main thread and the screens' tasks change it. Each change of a record is told to
 * statusListener (outside the lock).
 */
public class AudioCacheMap {

    /** Told when the map itself deletes a file; this map never does. */
    public interface FileListener {
        void onDeleteResult(String url, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * First int of every cache file; read rejects any other value.
     */
    private static final int FORMAT_VERSION = 1;

    /**
     * Volatile, so a listener set on one thread is seen by the thread that next changes a record.
     */
    public volatile CacheStatusListener statusListener;
    public volatile FileListener fileListener;

    /**
     * Keyed by url; LinkedHashMap keeps insertion order, so write stores records in the order they
     * were first added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(FileListener fileListener) {
        this.fileListener = fileListener;
    }

    /**
     * Absorbs copies of the other map's records; where both hold a url, the other map's record wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are built under other's lock and stored under this lock, never holding both, so
        // two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = new CacheItem();
                item.pinned = entry.getValue().pinned;
                item.fileName = entry.getValue().fileName;
                item.state = entry.getValue().state;
                item.progress = entry.getValue().progress;
                copies.put(entry.getKey(), item);
            }
        }
        synchronized (this) {
            // putAll replaces records for urls already present but keeps their place in the order;
            // merged records send no status notification.
            items.putAll(copies);
        }
    }

    /**
     * The url's record, or CacheItem.empty() for an unknown url.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // The fallback is never put into items.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    public synchronized boolean isDownloaded(String url) {
        CacheItem item = items.get(url);
        // "Downloaded" here means the pinned flag, not the state.
        return item != null && item.pinned;
    }

    public synchronized CacheItemState getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.state : CacheItemState.NONE;
    }

    /**
     * A url key gives its stored file's path ("" when it has none); any other key is taken as a file name in the
     * cache directory.
     */
    public synchronized String getPath(String key) {
        // A null or empty key gives an empty path.
        if (key == null || key.length() == 0) {
            return "";
        }
        CacheItem item = items.get(key);
        if (item == null) {
            // For example, key "a.mp3" not in the map gives getDirectory() + "/a.mp3".
            return getDirectory() + "/" + key;
        }
        // A record with no file name gives "" rather than the bare directory.
        return item.fileName != null && item.fileName.length() > 0 ? getDirectory() + "/" + item.fileName : "";
    }

    public void setStatus(String url, CacheItemState status) {
        CacheItemState changed;
        synchronized (this) {
            CacheItem item = items.get(url);
            if (item != null && item.state == status) {
                return;
            }
            // item(url) creates a missing record, so even an unknown url with any status gets
            // added; the chained assignment keeps status for the notification.
            changed = item(url).state = status;
        }
        notifyChanged(url, changed);
    }

    /**
     * Stores the name of the file at path (a path in the cache directory, see createPath).
     */
    public void setPath(String url, String path) {
        // Only the last path segment is kept, e.g. ".../audio-cache/1a2b_x.mp3" stores
        // "1a2b_x.mp3".
        String name = new File(path).getName();
        CacheItemState changed;
        synchronized (this) {
            CacheItem item = items.get(url);
            if (item != null && name.equals(item.fileName)) {
                return;
            }
            item = item(url);
            item.fileName = name;
            // The listener receives the record's current state, which this setter does not change.
            changed = item.state;
        }
        notifyChanged(url, changed);
    }

    public void setProgress(String url, int progress) {
        CacheItemState changed;
        synchronized (this) {
            CacheItem item = items.get(url);
            if (item != null && item.progress == progress) {
                return;
            }
            item = item(url);
            item.progress = progress;
            // As with setPath, the notification carries the unchanged state.
            changed = item.state;
        }
        notifyChanged(url, changed);
    }

    public void setFlag(String url, boolean downloaded) {
        CacheItemState changed;
        synchronized (this) {
            CacheItem item = items.get(url);
            if (item != null && item.pinned == downloaded) {
                return;
            }
            item = item(url);
            item.pinned = downloaded;
            changed = item.state;
        }
        notifyChanged(url, changed);
    }

    /**
     * The app-specific directory of the downloaded files on external storage.
     */
    public String getDirectory() {
        // Built on every call from the current external storage root.
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.belletix.ringtonemobilelegend/files/audio-cache";
    }

    /**
     * The target path of the url's download: its last path segment (only letters, digits, '.', '-' and '_' kept),
     * after the url's hash, so different urls get different files.
     */
    public String createPath(String url) {
        String name = url.replaceFirst("[?#].*$", "");
        // Other characters become '_', e.g. "my song.mp3" becomes "my_song.mp3".
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A negative hashCode gives its two's-complement hex, e.g. -1 gives "ffffffff".
        return getDirectory() + "/" + Integer.toHexString(url.hashCode()) + "_" + (name.length() > 0 ? name : "audio");
    }

    /**
     * Writes the records to file in the format that read() takes back. Writes of cache files are serialized.
     */
    public void write(File file) throws IOException {
        // Records are serialized into memory under the map's lock, so that lock is not held during
        // file I/O.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        synchronized (this) {
            out.writeInt(FORMAT_VERSION);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // writeUTF throws UTFDataFormatException, an IOException, for a string over 65535
                // encoded bytes.
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.pinned);
                // A null file name is written as "", so read gives "" back rather than null.
                out.writeUTF(item.fileName != null ? item.fileName : "");
                // The state is stored by enum name, so reading depends on the names of
                // CacheItemState, not their order.
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        }
        synchronized (AudioCacheMap.class) {
            // AtomicFile writes to a new file and replaces the old one only in finishWrite; on
            // failure failWrite discards the partial write and the exception is rethrown.
            AtomicFile atomicFile = new AtomicFile(file);
            FileOutputStream stream = atomicFile.startWrite();
            try {
                stream.write(bytes.toByteArray());
                atomicFile.finishWrite(stream);
            } catch (IOException e) {
                atomicFile.failWrite(stream);
                throw e;
            }
        }
    }

    /**
     * Reads a map written by write(). A missing file throws FileNotFoundException.
     */
    public static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        synchronized (AudioCacheMap.class) {
            // AtomicFile.openRead first restores a backup left by an interrupted write.
            FileInputStream stream = new AtomicFile(file).openRead();
            try {
                DataInputStream in = new DataInputStream(stream);
                if (in.readInt() != FORMAT_VERSION) {
                    throw new IOException("Unknown cache file format: " + file);
                }
                // The count comes from the file; zero or a negative count reads no records.
                for (int i = in.readInt(); i > 0; i--) {
                    CacheItem item = new CacheItem();
                    String url = in.readUTF();
                    item.pinned = in.readBoolean();
                    item.fileName = in.readUTF();
                    try {
                        // An unknown state name becomes an IOException, so callers handle a single
                        // exception type.
                        item.state = CacheItemState.valueOf(in.readUTF());
                    } catch (IllegalArgumentException e) {
                        throw new IOException("Bad cache file: " + file, e);
                    }
                    item.progress = in.readInt();
                    // A repeated url replaces the earlier record.
                    map.items.put(url, item);
                }
            } finally {
                // The stream is closed on success and on every failure.
                stream.close();
            }
        }
        return map;
    }

    /**
     * Fetches or creates the record; callers must hold the map's lock.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    private void notifyChanged(String url, CacheItemState state) {
        // The field is read once into a local, so a concurrent change to it cannot turn the value
        // null between the check and the call.
        CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, state);
        }
    }
}
