/*
 * Keeps per-URL download state (status, progress, downloaded flag and local path) for cached audio
 * and persists it as a JSON array index. Mutators create an item for an unknown URL on demand,
 * while readers answer defaults without adding one. Status changes reach an optional listener
 * after the lock is released. generatePath derives a stable file name in the private audio_cache
 * folder from a URL hash. read and write form a round trip, and the loader uses read to restore a
 * map.
 */
package quasatix.five.books.of.moses.part2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache items of a set of URLs, kept by URL. All methods are synchronized, so the service,
 * the screens' worker threads and the loader, saver and updater may share one map. Listeners are
 * called outside the lock.
 */
public class AudioCacheMap {

    /**
     * Shared placeholder instance; a service holding it makes a map of its own.
     */
    public static final AudioCacheMap DEFAULT = new AudioCacheMap(null);

    /**
     * Told of the outcome when a cached file is deleted.
     */
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean ok);
    }

    /**
     * Volatile so a listener set on one thread is seen by others without the lock; each is read
     * once into a local before use.
     */
    public volatile DeleteListener deleteListener;
    public volatile PlaybackHelper.StatusListener statusListener;

    /**
     * Guarded by this map's monitor; every access is inside a synchronized method or block.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The item of a URL, made when first needed.
     */
    private CacheItem item(String uri) {
        // Only called while holding this map's lock, or from read on a new map no other thread can
        // see yet.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Copies every item of the other map into this one; where both hold a URL, the other map's
     * item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Entries are gathered under the other map's lock and stored under this one, so the two
        // locks are never held at once and merging two maps into each other cannot deadlock.
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * True when the URL's file is downloaded and its path is known.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // For example, a downloaded item whose path is "" counts as not cached.
        return item != null && item.downloaded && item.filePath != null && item.filePath.length() > 0;
    }

    /**
     * A copy of the URL's item; an empty item for an unknown URL.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.ItemStatus getStatus(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URL answers NONE without adding an item.
        return item != null ? item.status : CacheItem.ItemStatus.NONE;
    }

    /**
     * Sets the URL's status and tells the status listener when it changed.
     */
    public void setStatus(String uri, CacheItem.ItemStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(uri);
            // Compared before overwriting, so setting the same status twice notifies only once.
            changed = item.status != status;
            item.status = status;
        }
        // The listener runs outside the lock, so a slow listener does not block other users of the
        // map.
        PlaybackHelper.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    /**
     * The local path of a URL. A string that is no URL of this map (such as an item's own
     * filePath) is given back as it is; never null.
     */
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        // E.g. getPath on a stored file path that is no key returns that path unchanged; a known
        // URL with a null path gives "".
        String path = item != null ? item.filePath : uri;
        return path != null ? path : "";
    }

    public synchronized void setPath(String uri, String path) {
        item(uri).filePath = path;
    }

    /**
     * A path in the cache directory named by a hash of the URL, keeping the URL's file extension.
     */
    public String generatePath(String uri) {
        String name;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(uri.getBytes(Charset.forName("UTF-8")));
            // BigInteger(1, ...) keeps the value positive and %032x zero-pads, so the name is
            // always 32 hex digits.
            name = String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            name = Integer.toHexString(uri.hashCode());
        }
        String last = uri.replaceFirst("[?#].*$", "");
        last = last.substring(last.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        if (dot >= 0 && last.length() - dot <= 6) {
            name += last.substring(dot);
        }
        // The same URL always yields the same path; neither the folder nor the file is created
        // here.
        return new File(getCacheDir(), name).getAbsolutePath();
    }

    /**
     * The folder of downloaded files in the app's private storage.
     */
    public String getCacheDir() {
        return new File(AndromoApplication.getContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * Writes every item to the index file as JSON.
     */
    synchronized void write(File file) throws IOException {
        // The whole JSON text is built before the file is opened, so a JSONException leaves the
        // existing index untouched.
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject object = new JSONObject();
                object.put("url", entry.getKey());
                object.put("status", item.status.name());
                object.put("progress", item.progress);
                object.put("downloaded", item.downloaded);
                // A null path is stored as "", and read gives "" back, so null and empty paths are
                // not told apart after a round trip.
                object.put("path", item.filePath != null ? item.filePath : "");
                array.put(object);
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(array.toString().getBytes(Charset.forName("UTF-8")));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map from an index file written by {@link #write(File)}.
     */
    static AudioCacheMap read(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int offset = 0;
            int count;
            // Loops because read may return fewer bytes than asked; it stops when the buffer is
            // full or the stream ends.
            while (offset < data.length && (count = in.read(data, offset, data.length - offset)) > 0) {
                offset += count;
            }
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONArray array = new JSONArray(new String(data, Charset.forName("UTF-8")));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // Duplicate URLs in the file share one item, so the later entry's values win.
                CacheItem item = map.item(object.getString("url"));
                // status is required and must name an ItemStatus constant; missing progress,
                // downloaded or path default to 0, false and "".
                item.status = CacheItem.ItemStatus.valueOf(object.getString("status"));
                item.progress = object.optInt("progress");
                item.downloaded = object.optBoolean("downloaded");
                item.filePath = object.optString("path");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Both parse failures and unknown status names surface as IOException, so callers such
            // as the loader handle one exception type.
            throw new IOException("Unreadable cache index " + file.getName() + ": " + e.getMessage());
        }
        return map;
    }

}
