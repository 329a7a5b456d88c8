/*
 * Runs playlist work on a background queue: a load intent reads a named playlist file and rejects
 * it when it is too old, an expand intent builds a larger playlist from the current one plus four
 * string-array resources and may then save it, and a save intent writes the current playlist to a
 * file. The result lives in a static field that other code reads through getLoadedPlaylist, and
 * each outcome is announced by local broadcast. Each status change is kept in a field and in
 * private shared preferences, so static helpers can query progress without an instance. Cancel
 * intents are caught in onStartCommand before queuing.
 */
package quasatix.five.books.of.moses.part2;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio615881_PlaylistManager extends IntentService {

    public static final String ACTION_PREFIX = "quasatix.five.books.of.moses.part2.Audio615881.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String EXTRA_FILENAME = "quasatix.five.books.of.moses.part2.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "quasatix.five.books.of.moses.part2.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String EXTRA_FILES_RES_ID = "quasatix.five.books.of.moses.part2.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "quasatix.five.books.of.moses.part2.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "quasatix.five.books.of.moses.part2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "quasatix.five.books.of.moses.part2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "quasatix.five.books.of.moses.part2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_STATUS = "quasatix.five.books.of.moses.part2.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "quasatix.five.books.of.moses.part2.PlaylistManager.extra.PLAYLIST_ID";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Static so it outlives each service instance and is shared with callers of getLoadedPlaylist;
     * EXPAND and SAVE both start from it, so an expand or save without a prior successful load or
     * setLoadedPlaylist fails.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy, on the
     * main thread, may mark it cancelled at the same time.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.Builder playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set from the main thread by a cancel intent and read by the worker thread between steps of
     * onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last written to shared preferences; broadcastError and the not-loaded
     * broadcast copy its name, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio615881_PlaylistManager() {
        super("Audio615881_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any existing file is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent(ACTION_LOAD, null, context, Audio615881_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns null on every path except a fresh, successful load. When the loader is cancelled
     * without failing, no status is set here and LOADING remains until onHandleIntent sees the
     * cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so the time spent reading the file is not counted in the
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.lastModified;
                    // Only a positive maxAge enables the check, and a modification time in the
                    // future (negative age) also counts as stale. Example with the one-day default
                    // of 86,400,000 ms: a file changed 25 hours ago has age 90,000,000, which
                    // exceeds maxAge, so the status becomes STALE and null is returned.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status written by setStatus, so any component can ask without binding to the
     * service. valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper
                .getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The receiver learns the reason only from the status name in the extras, so callers set the
     * failure status first; filename and playlistId are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(error);
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast, before any loader is created.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // A loader built around the playlist is kept in the shared field, so onDestroy can see
        // that a save is in progress and leave it alone.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // broadcast PLAYLIST_SAVED
            Intent playlistSaved = new Intent();
            playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
            playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
            playlistSaved.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(playlistSaved);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * May return null before any playlist has been loaded or set.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously, so the new status is on disk before the following broadcast is
     * sent and a receiver calling readStatus sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this local manager, so only receivers registered in this
        // app get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isStarted() || playlistLoader.isRunning())) {
            // Cancels the loader unless it is saving.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled even during a save, since saving uses only the loader.
        if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        // A missing max-age extra falls back to one day; createLoadIntent instead passes 0, which
        // disables the check.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked after loading, so a load that ran to completion is still
            // discarded if a cancel arrived meanwhile.
            if (cancelled ||
                    (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist == null) {
                // broadcast PLAYLIST_NOT_LOADED
                Intent playlistNotLoaded = new Intent();
                playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(playlistNotLoaded);
            } else if (playlist != null) {

                // broadcast PLAYLIST_LOADED
                Intent playlistLoaded = new Intent();
                playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                // The static field is set before sending, so receivers calling getLoadedPlaylist
                // get this playlist.
                loadedPlaylist = playlist;
                playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                broadcastManager.sendBroadcast(playlistLoaded);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = loadedPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String existingPlaylistId = playlist.id;

            // All four resource ids must be supplied; a missing extra leaves 0, and getStringArray
            // throws Resources.NotFoundException for it.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename still lets save be true, since "".equals(null) is false;
            // savePlaylist then fails with ERROR_SAVING and an error broadcast.
            boolean save = !"".equals(filename) &&
                           intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            // A cancel received before this intent was handled stops the expand here without
            // building anything, but the code below still runs and ends it with ERROR_EXPANDING,
            // because expandedPlaylist stays null.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    // A new builder gets only the old id and name, so the expanded playlist keeps
                    // the same id.
                    playlistExpander = new Playlist.Builder(playlist.id, playlist.name);
                    if (playlistExpander != null) {
                        // The four arrays are passed to addTracks together, one entry per track in
                        // the same order.
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The builder starts from id and name only, so the owner, source and shuffle
                        // mode are copied over, and it reads playlist files through this context.
                        playlistExpander.ownerName = playlist.ownerName;
                        playlistExpander.source = playlist.source;
                        playlistExpander.context = this;
                        playlistExpander.shuffleMode = playlist.shuffleMode;
                        expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Checked before the null test so that a cancelled build is reported as
            // CANCELLED_EXPANDING rather than as a generic error.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, existingPlaylistId);
                return;
            }

            if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, existingPlaylistId);
                return;
            }

            // AudioService is told of the new playlist before any broadcast receiver hears of it.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null) {
                // broadcast PLAYLIST_EXPANDED
                Intent playlistExpanded = new Intent();
                playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                // set loadedPlaylist before the broadcast is sent
                loadedPlaylist = expandedPlaylist;
                playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                broadcastManager.sendBroadcast(playlistExpanded);
            }

            if (save) {
                // The save runs in the same queued call, after the expanded broadcast, so
                // receivers get PLAYLIST_EXPANDED first and PLAYLIST_SAVED or an error afterwards.
                savePlaylist(expandedPlaylist, filename);
                return;
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // A null or empty filename extra makes savePlaylist report ERROR_SAVING.
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand()
            ;
        }
    }

    /**
     * This runs on the main thread as each intent arrives, while onHandleIntent runs later, one
     * intent at a time, on the worker thread; catching a cancel here is what lets it reach work
     * already in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // set flag to cancel either loading or expanding
                cancelled = true;
                // the flag is respected by onHandleIntent
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // The service stops itself as soon as a cancel arrives, and onDestroy cancels any
                // loader or expander that is still active.
                stopSelf();
            }
        }

        // onHandleIntent() is still called
        return super.onStartCommand(intent, flags, startId);
    }
}
