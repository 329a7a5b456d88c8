/*
 * Keeps an in-memory map of audio download items for the current cache file and hands the real
 * work to other services by intent: FileDownloader fetches files, AudioCacheLoader and
 * AudioCacheSaver read and write cache files, and AudioCacheUpdater records downloads into a file
 * that is not current. Requests arrive as onStartCommand actions or as direct calls on the bound
 * instance. Results come back as local broadcasts to four receivers, which are registered in
 * onCreate and removed in onDestroy, and the service re-broadcasts them under its own AudioCache
 * actions. A static registry maps file names to maps, so a map can be reached by file name alone.
 * Unsaved changes are tracked by comparing lastChangeTime with lastSaveTime, and foreground state
 * follows the activeDownloads counter together with the downloadingUris set.
 */
package quasatix.five.books.of.moses.part2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * AudioCache service.
 */

public class AudioCacheService extends Service implements PlaybackHelper {

    // Static::
    private static Map<String, AudioCacheMap> caches;

    /**
     * Given to each map this service creates, and to each registered map it adopts in switchFile
     * or in the loader's merge path. A successful delete becomes a DELETED broadcast; a failed one
     * becomes an ERROR broadcast whose message names the target path. onDestroy detaches it from
     * the map in use.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean ok) {
            if(ok) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener above is already set when this
     * map is built. onCreate keeps this map and replaces it only when it is null or
     * AudioCacheMap.DEFAULT.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Set in onCreate. Every broadcast and every receiver registration in this class goes through
     * it, so onCreate must run before any of them.
     */
    LocalBroadcastManager broadcastManager;

    // private:
    private String currentFileName = ""; // Active cache
    /**
     * Whichever saver outcome arrives (saved, cancelled or error), the saver receiver loads this
     * name next and then resets it to "". startLoading also clears it once that name starts
     * loading.
     */
    private String pendingFileName = ""; // To be loaded once saving finishes
    /**
     * Name of the save in flight, or "" when there is none. startSaving skips a second save of the
     * same name, and the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or "" when there is none. startLoading skips a repeat of this
     * name; load results clear it, but only when their name matches.
     */
    private String loadingFileName;
    /**
     * Each receiver is non-null only while it is registered with broadcastManager; onDestroy
     * unregisters it and sets it back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set from savingStartTime when a save succeeds, so it records when the saved snapshot began
     * rather than when it finished.
     */
    private long lastSaveTime;
    private long savingStartTime;
    /**
     * Stamped on every status change and after each successful load. The map counts as unsaved
     * while this is later than lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * URIs with a download or a cross-file update in flight. Removing the last URI sets this back
     * to null, so null and empty both mean nothing is pending.
     */
    private Set<String> downloadingUris;
    /**
     * Incremented once for each download() call on a URI that is not already pending. Each path
     * that releases a pending URI decrements it and clamps it at 0. On reaching 0 the map is saved
     * if changed and the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * Built once and reused, so each progress update rebuilds the same ongoing notification
     * instead of starting a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Optional second listener; statusListener forwards each change to it after broadcasting,
     * whenever it is non-null.
     */
    private PlaybackHelper.StatusListener externalListener;

    /**
     * Installed on the map in use. Each item status change marks the map unsaved, is broadcast as
     * STATUS_CHANGE carrying the status enum name and the URI, and is then forwarded to
     * externalListener.
     */
    private PlaybackHelper.StatusListener statusListener = new PlaybackHelper.StatusListener() {

        @Override
        public final void onStatusChanged(String fromUri, CacheItem.ItemStatus status) {
            // Stamping the time here is what makes isChanged true, so any status change is enough
            // to trigger the next saveIfChanged.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("quasatix.five.books.of.moses.part2.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("quasatix.five.books.of.moses.part2.extra.STATUS", status.name());
            intent.putExtra("quasatix.five.books.of.moses.part2.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
            if(externalListener != null) {
                externalListener.onStatusChanged(fromUri, status);
            }
        }

    };

    /**
     * Puts a map into the static registry, or removes the entry when the map is null. A null or
     * empty name is ignored. The registry is created lazily as a ConcurrentHashMap and sits in a
     * static field, so entries outlive this service instance. For example, registerCache("a", m)
     * then registerCache("a", null) leaves no entry for "a".
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {

        if(fileName != null && fileName.length() > 0) {

            if(caches == null) {
                caches = new ConcurrentHashMap<>();
            }

            if(caches != null) {

                if(cache != null) {
                    caches.put(fileName, cache);
                } else {
                    caches.remove(fileName);
                }

            }

        }

    }

    /**
     * Returns null for a null or empty name, when the registry has not been created yet, or when
     * nothing is registered under the name.
     */
    public static AudioCacheMap getCache(String fileName) {

        AudioCacheMap result = null;

        if(fileName != null && fileName.length() > 0) {
            if (caches != null) {
                result = caches.get(fileName);
            }
        }

        return result;

    }

    /**
     * Each bind gets a new binder that wraps this instance, so bound clients call the public
     * methods below directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    /**
     * Prepares the broadcast manager, the notification channel, the map with both listeners, and
     * the four result receivers. Everything else in the class assumes these exist.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter filter;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // used in getNotificationBuilder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);

            // Low importance with lights, vibration and badge turned off keeps the progress
            // notification from making sound or drawing attention.
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);

            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);

        }

        if(cache == null || cache == AudioCacheMap.DEFAULT) {
            cache = new AudioCacheMap(deleteListener);
        }

        // The delete listener was passed to the constructor; the status listener has to be
        // attached separately.
        cache.statusListener = statusListener;

        // Covers all five FileDownloader outcomes. Each one is handled by FileDownloaderReceiver,
        // which matches on the action string.
        if(downloaderReceiver == null) {

            filter = new IntentFilter("quasatix.five.books.of.moses.part2.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("quasatix.five.books.of.moses.part2.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("quasatix.five.books.of.moses.part2.FileDownloader.broadcast.PROGRESS");
            filter.addAction("quasatix.five.books.of.moses.part2.FileDownloader.broadcast.CANCELLED");
            filter.addAction("quasatix.five.books.of.moses.part2.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }

        }

        if(saverReceiver == null) {

            filter = new IntentFilter("quasatix.five.books.of.moses.part2.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("quasatix.five.books.of.moses.part2.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("quasatix.five.books.of.moses.part2.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // "" marks that no save is in flight. startSaving and the saver receiver compare
                // names against it.
                savingFileName = "";
            }

        }

        if(loaderReceiver == null) {

            filter = new IntentFilter("quasatix.five.books.of.moses.part2.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("quasatix.five.books.of.moses.part2.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("quasatix.five.books.of.moses.part2.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("quasatix.five.books.of.moses.part2.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // "" marks that no load is in flight, so the first startLoading call with any name
                // proceeds.
                loadingFileName = "";
            }


        }

        // Receives the outcome of SET_DOWNLOADED updates that FileDownloaderReceiver sends for
        // downloads belonging to a file that is not current.
        if(updaterReceiver == null) {

            filter = new IntentFilter("quasatix.five.books.of.moses.part2.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("quasatix.five.books.of.moses.part2.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("quasatix.five.books.of.moses.part2.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }

        }

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are removed first, so no result can change state while the service shuts down. The
     * map is then saved if it changed, and only after that are the listeners detached and the map
     * dropped.
     */
    @Override
    public void onDestroy() {

        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Resetting this before saveIfChanged means a save of the same name that was still in
            // flight cannot block the final save.
            savingFileName = "";
        }

        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

       // Must run while cache is still set, because startSaving reads it. startSaving also
       // registers the map under currentFileName before starting the saver.
       saveIfChanged();

        // The map may stay in the static registry and be adopted later. Clearing the listeners
        // stops it from calling into this destroyed instance; switchFile and the loader merge path
        // set them again on adoption.
        if(cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM have no handling here. Other code
     * reaches the same operations through the bound instance.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if(action.equals("quasatix.five.books.of.moses.part2.AudioCache.action.START")) {
        } else if(action.equals("quasatix.five.books.of.moses.part2.AudioCache.action.SAVE_CACHE")) {

            String fileName = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.FILENAME");

            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // startSaving ignores the request.
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only while
            // lastChangeTime is later than lastSaveTime.
            boolean onlyIfChanged = intent.getBooleanExtra("quasatix.five.books.of.moses.part2.extra.ONLY_IF_CHANGED", false);

            if(!onlyIfChanged || isChanged()) {
                saveFile(fileName);
            }

        } else if(action.equals("quasatix.five.books.of.moses.part2.AudioCache.action.LOAD_CACHE")) {

            String fileName = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.FILENAME");

            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            // Ignored if this name is already loading. The loader's result is handled by
            // AudioCacheLoaderReceiver.
            startLoading(fileName);

        } else if(action.equals("quasatix.five.books.of.moses.part2.AudioCache.action.SET_ITEM")) {
        } else if(action.equals("quasatix.five.books.of.moses.part2.AudioCache.action.DOWNLOAD")) {

            String fromUri = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("quasatix.five.books.of.moses.part2.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("quasatix.five.books.of.moses.part2.extra.AUTOPLAY", false);
            // The pending intent travels with the download and is sent when the download
            // completes, if AUTOPLAY was set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("quasatix.five.books.of.moses.part2.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoplay, autoplayIntent);

        } else if(action.equals("quasatix.five.books.of.moses.part2.AudioCache.action.DELETE")) {

            String fromUri = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.FROM_URI");

            deleteCachedFile(fromUri);

        }

        // Not sticky: if the process is killed, the system does not restart the service just to
        // redeliver a null intent.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind (Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when a client binds
        // again.
        return true;
    }

    /**
     * Stores "notfound_" plus the name as true in the private "AudioCacheService" preferences.
     * mergeFile reads this flag, and this class never resets it, so a marked name is skipped by
     * every later merge.
     */
    private static void markNotFound(Context context, String fileName) {

        if(fileName != null && fileName.length() > 0) {

            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if(prefs != null) {

                SharedPreferences.Editor edit = prefs.edit();

                if(edit != null) {
                    String pref = "notfound_" + fileName;
                    edit.putBoolean(pref, true);
                    edit.apply();
                }

            }

        }

    }

    /**
     * Saves the current file with the map in use, but only when a status change or load happened
     * after the last successful save started.
     */
    private void saveIfChanged() {

        if(isChanged()) {

            startSaving(currentFileName, cache);

        }

    }

    /**
     * The saver intent carries only the file name, so the map is registered under that name in the
     * static registry before the saver starts.
     */
    private void startSaving(String fileName, AudioCacheMap audioCache) {

        if(fileName != null && fileName.length() > 0) {

            if(audioCache != null) {

                // A repeat of the save in flight is skipped. A save of a different name takes over
                // savingFileName, and the saver receiver then ignores results for the earlier
                // name.
                if (!fileName.equals(savingFileName)) {

                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCache(fileName, audioCache);
                    intent.putExtra("quasatix.five.books.of.moses.part2.extra.FILENAME", fileName);

                    savingFileName = fileName;
                    // Recorded at start and copied to lastSaveTime on success, so changes made
                    // while the save runs still count as unsaved.
                    savingStartTime = System.currentTimeMillis();
                    // startForegroundService is used because this can run from onDestroy or from a
                    // receiver, where the app may no longer be in the foreground.
                    ContextCompat.startForegroundService(this, intent);

                }

            }

        }

    }

    /**
     * When nothing is registered under the name, a new empty map replaces the one in use without
     * any merge, gets registered, and a load is started to fill it. Otherwise the registered map
     * is adopted with this service's listeners. In both cases currentFileName becomes the new
     * name.
     */
    private void switchFile(String fileName, boolean merge) {

        AudioCacheMap newCache;

        newCache = getCache(fileName);

        if(newCache == null) {
            // The old map is dropped here whatever merge says. Callers that need its contents kept
            // must register or save it first, as selectFile does.
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            registerCache(fileName, cache);
            startLoading(fileName);
        } else {

            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;

            // With merge set, the items of the map being left are merged into the one taken over,
            // unless both are the same object.
            if(merge && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }

            cache = newCache;

        }

        currentFileName = fileName;

    }

    /**
     * Reports a cancelled save or load of the named cache file.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("quasatix.five.books.of.moses.part2.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quasatix.five.books.of.moses.part2.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic failure with an empty FILE extra and no message, used when the saver, loader or
     * downloader gives no usable detail.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("quasatix.five.books.of.moses.part2.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quasatix.five.books.of.moses.part2.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the same ERROR action as broadcastError, but adds a readable message and the URI it
     * concerns.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("quasatix.five.books.of.moses.part2.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quasatix.five.books.of.moses.part2.extra.ERROR_MESSAGE", message);
        intent.putExtra("quasatix.five.books.of.moses.part2.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load, and after a merge folds another file into the current one.
     */
    final void broadcastLoaded(String fileName) {

        Intent intent = new Intent();
        intent.setAction("quasatix.five.books.of.moses.part2.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quasatix.five.books.of.moses.part2.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Ignores a null or empty name and a repeat of the load in flight. loadingFileName is set
     * before the loader starts, so a second call made before the result arrives is skipped.
     */
    final void startLoading(String fileName) {

        if(fileName != null && fileName.length() > 0) {

            if (!fileName.equals(loadingFileName)) {

                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("quasatix.five.books.of.moses.part2.extra.FILENAME", fileName);

                loadingFileName = fileName;
                startService(intent);

                // A pending file is no longer pending once it is being loaded
                if(fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }

            }

        }

    }

    final void broadcastDownloaded(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction("quasatix.five.books.of.moses.part2.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quasatix.five.books.of.moses.part2.extra.FROM_URI", fromUri);
        intent.putExtra("quasatix.five.books.of.moses.part2.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);

    }

    final void broadcastDeleted(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction("quasatix.five.books.of.moses.part2.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quasatix.five.books.of.moses.part2.extra.FROM_URI", fromUri);
        intent.putExtra("quasatix.five.books.of.moses.part2.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Builds the download notification once, on the channel created in onCreate. Ongoing and
     * alert-once settings let the progress handler rebuild it many times without re-alerting.
     */
    private NotificationCompat.Builder getNotificationBuilder () {

        if(notificationBuilder == null) {

            Context context = getApplicationContext();
            CharSequence title = getString(R.string.status_downloading);

            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
                    .setContentTitle(title)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;

        }

        return notificationBuilder;

    }

    /**
     * Creates the set on first use. Adding a URI that is already present changes nothing, so the
     * set holds each URI at most once.
     */
    private void addPendingDownload(String fromUri) {
        if(downloadingUris == null) {
            downloadingUris = new ArraySet<String>();
        }
        downloadingUris.add(fromUri);
    }

    /**
     * False for a null URI or when no set exists, because receivers set it to null once it is
     * empty.
     */
    final boolean isPending(String fromUri) {
        boolean result = false;
        if(downloadingUris != null && fromUri != null) {
            result = downloadingUris.contains(fromUri);
        }
        return result;
    }

    /**
     * Starts a download with no overwrite and no autoplay, going through the same checks as the
     * DOWNLOAD action.
     */
    public final boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * These setters forward to the map in use and do nothing once onDestroy has cleared it.
     */
    final public void setProgress(String fromUri, int progress) {
        if(cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    final public void setStatus(String fromUri, CacheItem.ItemStatus status) {
        if(cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    final public void setDownloaded(String fromUri, boolean downloaded) {
        if(cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set. The loader receiver
     * then folds the current items into that file's map, makes it the current file's map, and
     * deletes the other file. A name flagged by markNotFound, or equal to the current file, is
     * skipped. loadingFileName is left untouched, so this does not block a normal load.
     */
    final public void mergeFile(String fileName) {

        if(fileName.length() > 0) {

            boolean notFound = false;

            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    String pref = "notfound_" + fileName;
                    notFound = prefs.getBoolean(pref, false);
                }
            }

            if (!notFound && !fileName.equals(currentFileName)) {

                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

                intent.putExtra("quasatix.five.books.of.moses.part2.extra.FILENAME", fileName);
                intent.putExtra("quasatix.five.books.of.moses.part2.extra.MERGE_AND_DELETE", true);

                startService(intent);

            }

        }
    }

    /**
     * Switching to a different file saves the old one under its own name before the map is
     * replaced. With no current file yet, the map in use is merged into the new one, so items
     * gathered before any file was chosen carry over. For example, with current "a",
     * selectFile("b") registers and saves "a", then switches to "b" without merging.
     */
    final public void selectFile(String fileName) {

        if(fileName.length() > 0) {

            if(cache != null) {

                if(fileName.equals(currentFileName)) {
                    return;
                }

                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchFile(fileName, true);
                    return;
                }

                // Registration and the save must both happen before switchFile, because switchFile
                // replaces cache.
                AudioCacheService.registerCache(currentFileName, cache);
                saveFile(currentFileName);

            }

            switchFile(fileName, false);

        }

    }

    private void saveFile(String fileName) {
        startSaving(fileName, cache);
    }

    /**
     * Returns true as soon as the URI is cached and the policy allows it, before the asynchronous
     * delete finishes; a failed delete is reported only by an ERROR broadcast. If the file is
     * already gone from disk, the item is reset at once with no broadcast. If the stored path is
     * empty, it still returns true but changes nothing.
     */
    public final boolean deleteCachedFile(final String fromUri) {

        boolean result = false;

        if(cache != null && fromUri != null && fromUri.length() > 0) {
            if (CachePolicy.isAllowed()) {
                if (cache.isCached(fromUri)) {
                    final String path = cache.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // On success the item goes back to not downloaded and READY, so it can
                            // be downloaded again.
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                                @Override
                                public final void onResult(boolean result) {
                                    if (result) {
                                        cache.setDownloaded(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.ItemStatus.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }

                            });
                            deleteTask.execute(path);
                        } else {
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.ItemStatus.READY);
                        }
                    }
                    result = true;
                }
            }
        }

        return result;

    }

    /**
     * Returns true at once for a URI already pending, without touching the counter. Otherwise it
     * counts the call and goes foreground before any check, then gives both back at the end if
     * nothing was left pending. Example: with the counter at 0, a cached file that exists raises
     * it to 1, sends ALREADY_IN_CACHE, drops it back to 0 and calls stopForeground. A policy
     * refusal returns false.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {

        boolean result = false;

        if(isPending(fromUri)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        activeDownloads++;

        // Uses the same notification id as the progress updates, so those updates replace this
        // notification.
        startForeground(R.id.audio_download_notification, notification);

        if(cache != null) {

            if (fromUri != null && fromUri.length() > 0) {

                if (!overwrite) {
                    // Without overwrite, an existing file on disk counts as success and no
                    // download is started.
                    if (cache.isCached(fromUri)) {
                        String toPath = cache.getPath(fromUri);
                        if (new File(toPath).exists()) {
                            cache.setStatus(fromUri, CacheItem.ItemStatus.READY);
                            Intent intent = new Intent();
                            intent.setAction("quasatix.five.books.of.moses.part2.AudioCache.broadcast.ALREADY_IN_CACHE");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("quasatix.five.books.of.moses.part2.extra.FROM_URI", fromUri);
                            intent.putExtra("quasatix.five.books.of.moses.part2.extra.TO_PATH", toPath);
                            broadcastManager.sendBroadcast(intent);
                            result = true;
                        }
                    }
                }

                if (!result && CachePolicy.isAllowed()) {

                    cache.setStatus(fromUri, CacheItem.ItemStatus.QUEUED);

                    // The directory is created before the path is generated inside it, so the
                    // downloader can write to that path.
                    File cacheDir = new File(cache.getCacheDir());
                    cacheDir.mkdirs();

                    String toPath = cache.generatePath(fromUri);
                    // The path is stored on the item before the download starts, so getFilePath
                    // and deleteCachedFile can find it while the download is running.
                    cache.setPath(fromUri, toPath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("quasatix.five.books.of.moses.part2.extra.FROM_URI", fromUri);
                    intent.putExtra("quasatix.five.books.of.moses.part2.extra.TO_PATH", cache.getPath(fromUri));
                    intent.putExtra("quasatix.five.books.of.moses.part2.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("quasatix.five.books.of.moses.part2.extra.AUTOPLAY", autoPlay);
                    // The file that is current now travels with the download and comes back in the
                    // downloader broadcasts. FileDownloaderReceiver compares it with
                    // currentFileName to tell whether the result belongs to the map in use.
                    intent.putExtra("quasatix.five.books.of.moses.part2.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    long timeStamp = System.currentTimeMillis();
                    intent.putExtra("quasatix.five.books.of.moses.part2.extra.TIMESTAMP", timeStamp);
                    if (autoplayIntent != null) {
                        intent.putExtra("quasatix.five.books.of.moses.part2.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    intent.putExtra("quasatix.five.books.of.moses.part2.extra.OVERWRITE", false);

                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");

                    intent.putStringArrayListExtra("quasatix.five.books.of.moses.part2.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                    startService(intent);

                    // The URI is marked pending only after the downloader has been started; the
                    // release check below relies on this to keep the counter and the foreground
                    // notification.
                    addPendingDownload(fromUri);

                    result = true;

                }

            }

        }

        // No download started: the count and the notification are given back.
        if (!isPending(fromUri)) {
            activeDownloads--;
            if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
            }
        }

        return result;

    }

    /**
     * With no map in use this returns CacheItem.empty() rather than null. Otherwise it returns
     * whatever the map gives for the URI.
     */
    public final CacheItem getItem(String fromUri) {

        CacheItem result = null;

        if(cache != null) {
            result = cache.getItem(fromUri);
        } else {
            result = CacheItem.empty();
        }

        return result;
    }

    /**
     * False when no map is in use; otherwise reports whether the map has an entry for the URI.
     */
    public final boolean isRegistered(String fromUri) {

        boolean result = false;

        if(cache != null) {
            result = cache.contains(fromUri);
        }

        return result;
    }

    /**
     * False when no map is in use; otherwise the map decides whether the URI counts as cached.
     */
    public final boolean isCached(String fromUri) {

        boolean result = false;

        if(cache != null) {
            result = cache.isCached(fromUri);
        }

        return result;
    }

    /**
     * The argument is looked up as a cache key, the same way the URI is used elsewhere. Returns ""
     * when no map is in use.
     */
    public final String getFilePath(String fileName) {

        String result = "";

        if(cache != null) {
            result = cache.getPath(fileName);
        }

        return result;
    }

    /**
     * Acts only on items that are QUEUED or DOWNLOADING and leaves their status alone. The status
     * change and the counter release come later, when FileDownloaderReceiver handles the
     * downloader's CANCELLED broadcast.
     */
    @Override
    public final void cancelDownload(String fromUri) {

        if(cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.ItemStatus status = cache.getStatus(fromUri);
            if(status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING) {
                Intent intent = new Intent("quasatix.five.books.of.moses.part2.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("quasatix.five.books.of.moses.part2.extra.FROM_URI", fromUri);
                intent.putExtra("quasatix.five.books.of.moses.part2.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("quasatix.five.books.of.moses.part2.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }

    }

    /**
     * Strictly later. For example, a save started at 100 and a change at 100 count as saved, while
     * a change at 101 does not.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Each downloader outcome is applied to the map in use only when the download was started
     * under the current file or its URI is in the current map. Outcomes that belong to the current
     * file, or to a pending URI, also release the counter.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String fileName = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.AUDIO_CACHE_FILENAME");
            // False when the current file changed after the download started, because the extra
            // holds the file that was current when download() ran.
            boolean isCurrentFile = fileName != null && fileName.equals(currentFileName);

            if("quasatix.five.books.of.moses.part2.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0) {

                    // The URI is added to the pending set again, so a download the service did not
                    // start itself still holds the counter until it finishes.
                    if(isCurrentFile || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("quasatix.five.books.of.moses.part2.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("quasatix.five.books.of.moses.part2.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("quasatix.five.books.of.moses.part2.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }

                }

            }

            // Marks the item downloaded, fires autoplay if requested, releases the pending entry
            // and the counter, and then, for a download from another file, asks AudioCacheUpdater
            // to record it in that file.
            if("quasatix.five.books.of.moses.part2.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0) {

                    if(isCurrentFile || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("quasatix.five.books.of.moses.part2.extra.AUTOPLAY", false);
                        if(autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("quasatix.five.books.of.moses.part2.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the URI is removed below; after the removal isPending would
                        // always return false.
                        boolean pendingDownload = isCurrentFile || isPending(fromUri);

                        if(downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if(downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Releases the counter taken in download(). When it reaches 0, the new
                        // state is saved and the notification goes away.
                        if(pendingDownload) {

                            activeDownloads--;

                            if (activeDownloads <= 0) {

                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }

                        }

                    }

                    // For another file's download whose URI is not in the current map, the block
                    // above did not run, so the URI stays pending. The updater receiver releases
                    // it when SAVED arrives. If the URI is in both maps, both blocks run, and
                    // SAVED then only re-broadcasts DOWNLOADED.
                    if(!isCurrentFile) {

                        String toPath = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.TO_PATH");

                        // Record the download in the cache file it belongs to
                        if(fileName != null && fileName.length() > 0) {

                            if (fromUri != null && fromUri.length() > 0) {

                                if (toPath != null && toPath.length() > 0) {

                                    Intent updateIntent = new Intent("quasatix.five.books.of.moses.part2.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                                    if (intent != null) {
                                        // Copies every extra of the downloader broadcast,
                                        // including AUTOPLAY and its pending intent. The three
                                        // puts below then override the file name, key and path.
                                        updateIntent.putExtras(intent.getExtras());
                                    }

                                    updateIntent.putExtra("quasatix.five.books.of.moses.part2.extra.AUDIO_CACHE_FILENAME", fileName);
                                    updateIntent.putExtra("quasatix.five.books.of.moses.part2.extra.KEY", fromUri);
                                    updateIntent.putExtra("quasatix.five.books.of.moses.part2.extra.PATH", toPath);

                                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);

                                }
                            }

                        }

                    }

                }

            }

            // Updates the foreground notification with the file's last path segment and a progress
            // bar. For example, a TO_PATH of "/x/cache/a.mp3" shows "a.mp3"; backslash is used as
            // the separator only when the path contains no '/'.
            if("quasatix.five.books.of.moses.part2.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0) {

                    if(isCurrentFile || cache.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("quasatix.five.books.of.moses.part2.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("quasatix.five.books.of.moses.part2.extra.TOTAL_BYTES", 0);

                        String filename = "";

                        String toPath = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.TO_PATH");
                        if (toPath != null) {
                            filename = toPath;
                            int index = filename.lastIndexOf('/');
                            if (index < 0) {
                                index = filename.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                filename = filename.substring(index + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();

                        // Reuses the id passed to startForeground, so this replaces the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }

                }

            }

            // Marks the item CANCELLED. The pending entry and the counter are released only for
            // the current file or a pending URI; an unrelated URI leaves them alone.
            if( "quasatix.five.books.of.moses.part2.FileDownloader.broadcast.CANCELLED".equals(action) ) {

                String fromUri = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0) {

                    if(isCurrentFile || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);

                        boolean pendingDownload = isCurrentFile || isPending(fromUri);

                        if(pendingDownload) {

                            if(downloadingUris != null) {
                                downloadingUris.remove(fromUri);
                                if(downloadingUris.isEmpty()) {
                                    downloadingUris = null;
                                }
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0) {

                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);

                            }

                        }

                    }

                }

            }

            // Marks the item ERROR and re-broadcasts it, with the downloader's message when there
            // is one. Otherwise it falls back to broadcastError, whose FILE extra is empty.
            if( "quasatix.five.books.of.moses.part2.FileDownloader.broadcast.ERROR".equals(action) ) {

                String fromUri = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0) {

                    if(isCurrentFile || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.ItemStatus.ERROR);

                        String errorMessage = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("quasatix.five.books.of.moses.part2.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("quasatix.five.books.of.moses.part2.extra.ERROR_MESSAGE", errorMessage).putExtra("quasatix.five.books.of.moses.part2.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // Release follows the same rule as CANCELLED, so a failed download also
                        // lets the service leave the foreground once nothing else is running.
                        boolean pendingDownload = isCurrentFile || isPending(fromUri);

                        if(pendingDownload) {

                            if(downloadingUris != null) {
                                downloadingUris.remove(fromUri);
                                if(downloadingUris.isEmpty()) {
                                    downloadingUris = null;
                                }
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0) {

                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }

                        }

                    }

                }

            }

        }

    }


    /**
     * Handles outcomes of the SET_DOWNLOADED requests sent for another file's download, matched by
     * the KEY extra. On success it fires autoplay if requested and broadcasts DOWNLOADED. A URI
     * that is still pending is also released from the set and the counter; for CANCELLED and
     * ERROR, that release is the only thing that happens.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if( "quasatix.five.books.of.moses.part2.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {

                String fromUri = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.KEY");

                if(fromUri != null && fromUri.length() > 0) {

                    String toPath = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.PATH");

                    boolean startPlaying = intent.getBooleanExtra("quasatix.five.books.of.moses.part2.extra.AUTOPLAY", false);

                    // Autoplay fires only after the other file has been updated, using the pending
                    // intent passed along in the copied extras.
                    if (startPlaying) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("quasatix.five.books.of.moses.part2.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    boolean pendingUpdate = isPending(fromUri);

                    if(pendingUpdate) {

                        if(downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if(downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;

                        if (activeDownloads <= 0) {

                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }

                    } else {
                        // The URI was already released when it was also in the current map, so the
                        // broadcast is sent without touching the counter.
                        broadcastDownloaded(fromUri, toPath);
                    }

                }

            }

            if( "quasatix.five.books.of.moses.part2.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {

                String fromUri = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.KEY");

                if(fromUri != null && fromUri.length() > 0) {

                    boolean pendingUpdate = isPending(fromUri);

                    if(pendingUpdate) {

                        if(downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if(downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {

                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);

                        }

                    }

                }

            }

            if( "quasatix.five.books.of.moses.part2.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {

                String fromUri = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.KEY");

                if(fromUri != null && fromUri.length() > 0) {

                    boolean pendingUpdate = isPending(fromUri);

                    if(pendingUpdate) {

                        if(downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if(downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {

                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);

                        }

                    }

                }

            }

        }

    }

    /**
     * Only results whose name matches savingFileName are applied, so results from a save that
     * another save has replaced are dropped. Each outcome clears savingFileName and then starts
     * the pending load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if( "quasatix.five.books.of.moses.part2.AudioCacheSaver.broadcast.SAVED".equals(action) ) {

                String fileName = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.FILENAME");

                if(fileName != null && fileName.equals(savingFileName)) {

                    // The save counts from when it started, so a status change made while it ran
                    // keeps isChanged true.
                    lastSaveTime = savingStartTime;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("quasatix.five.books.of.moses.part2.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("quasatix.five.books.of.moses.part2.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);

                    savingFileName = "";

                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        // Reset even when startLoading skipped the name because it was already
                        // loading; otherwise it would be loaded again after a later save.
                        pendingFileName = "";
                    }

                }

            }  else if("quasatix.five.books.of.moses.part2.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.FILENAME");

                if(fileName != null && fileName.equals(savingFileName)) {

                    // lastSaveTime is left as it was, so the map still counts as unsaved after a
                    // cancelled or failed save.
                    broadcastCancelled(fileName);

                    savingFileName = "";

                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }

                }

            } else if( "quasatix.five.books.of.moses.part2.AudioCacheSaver.broadcast.ERROR".equals(action) ) {

                String fileName = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.FILENAME");

                if(fileName != null && fileName.equals(savingFileName)) {

                    broadcastError();

                    savingFileName = "";

                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }

                }

            }

        }

    }


    /**
     * Handles loader results. Normal loads take effect only if their file is still current. Merge
     * loads started by mergeFile fold the current items into the loaded map, make that map the
     * current file's map, and then delete the merged file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            AudioCacheMap newCache = null;

            String action = intent.getAction();

            if( "quasatix.five.books.of.moses.part2.AudioCacheLoader.broadcast.LOADED".equals(action) ) {

                String fileName = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.FILENAME");

                if(fileName != null && fileName.length() > 0) {

                    boolean mergeAndDelete = intent.getBooleanExtra("quasatix.five.books.of.moses.part2.extra.MERGE_AND_DELETE", false);

                    if(mergeAndDelete) {

                        boolean sameAsCurrent = false;

                        boolean loaded = false;

                        if(fileName != null && fileName.length() > 0) {
                            if(fileName.equals(currentFileName)) {
                                sameAsCurrent = true;
                            }
                        }

                        // A merge result for the file that is already current is ignored.
                        if(!sameAsCurrent) {

                            // If nothing is registered under the merged name, nothing changes and
                            // no LOADED broadcast is sent.
                            newCache = getCache(fileName);

                            if(newCache != null) {

                                newCache.deleteListener = deleteListener;
                                newCache.statusListener = statusListener;

                                // The current items are merged into the loaded map, and that map
                                // is then registered under currentFileName, so it replaces the
                                // current file's map.
                                if (newCache != cache && cache != null) {
                                    newCache.mergeFrom(cache);
                                }

                                cache = newCache;

                                AudioCacheService.registerCache(currentFileName, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file there is deleted asynchronously and
                                // its result is ignored.
                                final File fullPath = getFileStreamPath(fileName);
                                final String path = fullPath.getAbsolutePath();

                                if(fullPath.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean result) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }

                                // Flagging the name and removing its registry entry keep mergeFile
                                // from trying to merge the same file again.
                                markNotFound(AudioCacheService.this, fileName);

                                if(fileName != null && fileName.length() > 0) {
                                    if (caches != null) {
                                        caches.remove(fileName);
                                    }
                                }

                                loaded = true;

                            }

                        }

                        if(loaded) {
                            // The combined map now differs from what is on disk, so it is marked
                            // changed and will be saved next time.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }

                    } else {

                        boolean sameAsCurrent = false;

                        if(fileName != null && fileName.length() > 0) {
                            if(fileName.equals(currentFileName)) {
                                sameAsCurrent = true;
                            }
                        }

                        // If the user switched files before the load finished, the result no
                        // longer matches currentFileName and is dropped.
                        if(sameAsCurrent) {

                            // merge is true here, so if the registered map is a different object
                            // from cache, cache's items are merged into it.
                            switchFile(fileName, true);

                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }

                            // Marks the map unsaved so that items merged in from the map already
                            // in use get written out.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);

                            // Cleared last, so a later startLoading of this name is no longer
                            // treated as a repeat.
                            loadingFileName = "";

                        }

                    }

                }

            } else if("quasatix.five.books.of.moses.part2.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.FILENAME");

                // Only a cancellation of the load in flight is reported; other names are ignored.
                if(fileName != null && fileName.equals(loadingFileName)) {

                    broadcastCancelled(fileName);

                    loadingFileName = "";

                }

            } else if( "quasatix.five.books.of.moses.part2.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {

                String fileName = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("quasatix.five.books.of.moses.part2.extra.MERGE_AND_DELETE", false);

                // A missing file for a merge is flagged so mergeFile stops asking for it. A
                // missing file for a normal load is reported as a generic error, and the empty map
                // that switchFile already put in place stays in use.
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if(fileName != null && fileName.equals(loadingFileName)) {

                    broadcastError();

                    loadingFileName = "";

                }

            } else if( "quasatix.five.books.of.moses.part2.AudioCacheLoader.broadcast.ERROR".equals(action) ) {

                String fileName = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("quasatix.five.books.of.moses.part2.extra.MERGE_AND_DELETE", false);

                // Errors from merge loads are dropped without a broadcast. Only a failure of the
                // load in flight is reported, and it also clears loadingFileName.
                if(!mergeAndDelete) {

                    if(fileName != null && fileName.equals(loadingFileName)) {

                        broadcastError();

                        loadingFileName = "";

                    }

                }

            }

        }
    }

}
