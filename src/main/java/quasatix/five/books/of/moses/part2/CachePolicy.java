/*
 * Decides, from the app's storage and connectivity, whether offline copies may be used and whether
 * downloads may run now. isDownloadAllowed first checks isAllowed, so a download is never allowed
 * where caching is not.
 */
package quasatix.five.books.of.moses.part2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Whether offline copies may be kept and downloaded now, from the state of the app's storage and
 * of the network.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    /**
     * True when the folder of offline copies exists or can be made, and can be written: cached
     * files then count as present, and new downloads and deletes may start.
     */
    public static boolean isAllowed() {
        Context context = AndromoApplication.getContext();
        if (context == null) {
            return false;
        }
        File dir = new File(AudioCacheMap.DEFAULT.getCacheDir());
        // mkdirs runs only when the folder is missing, so the first call may create it. A folder
        // that exists but cannot be written still gives false.
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /**
     * True when caching is allowed and a network is connected, so queued downloads may run.
     */
    public static boolean isDownloadAllowed() {
        Context context = AndromoApplication.getContext();
        if (!isAllowed()) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

}
