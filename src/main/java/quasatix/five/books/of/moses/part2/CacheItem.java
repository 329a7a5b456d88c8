/*
 * A mutable holder for one URL's cache entry; its public fields are changed in place.
 */
package quasatix.five.books.of.moses.part2;

/**
 * The cache state of one URL: its status, download progress, whether its file is downloaded, and
 * the local path of that file.
 */
public class CacheItem {

    public enum ItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public ItemStatus status = ItemStatus.NONE;
    public int progress;
    public boolean downloaded;
    /**
     * Empty rather than null, so an item without a file still has a usable path string.
     */
    public String filePath = "";

    /**
     * An item with no status, no progress and no file.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A copy of this item, so callers on other threads read a consistent state.
     */
    CacheItem copy() {
        // Every copied field is a primitive, an enum or a String, so the copy shares nothing
        // mutable with the original.
        CacheItem item = new CacheItem();
        item.status = status;
        item.progress = progress;
        item.downloaded = downloaded;
        item.filePath = filePath;
        return item;
    }

}
