/*
 * Runs playlist loading, expansion from string-array resources and saving as queued intents on the
 * IntentService worker thread, one at a time, and reports each outcome as a local broadcast
 * carrying the filename, playlist id or status name. Each step writes a PlaylistStatus both to a
 * volatile field and to SharedPreferences, so the static getStatus, isLoading, isExpanding and
 * isSaving helpers can read progress from any Context. A successful load or expansion replaces the
 * static sharedPlaylist, which a later EXPAND uses as its template and SAVE writes out, so a LOAD
 * or setSharedPlaylist has to come first. CANCEL is acted on in onStartCommand on the main thread,
 * which flags and cancels the loader and expander the worker may be using.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class Audio615882_PlaylistManager extends IntentService {
    /**
     * Names nest: every action and broadcast name extends RECEIVE_ACTION_PREFIX, so ACTION_LOAD
     * ends in Audio615882.PlaylistManager.action.LOAD, while the extra keys below extend only
     * ACTION_PREFIX.
     */
    private static final String ACTION_PREFIX = "quasatix.five.books.of.moses.part2.";
    private static final String RECEIVE_ACTION_PREFIX = ACTION_PREFIX+"Audio615882.";
    private static final String ACTION_LOAD = RECEIVE_ACTION_PREFIX +"PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = RECEIVE_ACTION_PREFIX +"PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = RECEIVE_ACTION_PREFIX +"PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = RECEIVE_ACTION_PREFIX +"PlaylistManager.action.CANCEL";
    private static final String BROADCAST_ACTION_PREFIX = RECEIVE_ACTION_PREFIX +"PlaylistManager.broadcast.";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX +"PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX +"PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX +"PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX +"PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_ERROR = BROADCAST_ACTION_PREFIX +"ERROR";
    private static final String EXTRA_PARAM_FILENAME = ACTION_PREFIX +"PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PARAM_STATUS = ACTION_PREFIX +"PlaylistManager.extra.STATUS";
    private static final String EXTRA_PARAM_PLAYLIST_ID = ACTION_PREFIX +"PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_PARAM_FILES_RES_ID = ACTION_PREFIX +"PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PARAM_TITLES_RES_ID = ACTION_PREFIX +"PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = ACTION_PREFIX +"PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = ACTION_PREFIX +"PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = ACTION_PREFIX +"PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = ACTION_PREFIX +"PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Name of the private SharedPreferences file that holds the last status under STATUS_KEY;
     * getStatus reads it and setStatus writes it.
     */
    private static final String PLAYLIST_MANAGER_SETTINGS = "quasatix.five.books.of.moses.part2.Audio615882.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Set in onCreate; every result broadcast goes through it, so only receivers registered with
     * LocalBroadcastManager in this process see the results.
     */
    private LocalBroadcastManager mgr;
    /**
     * Static, so it outlives this service instance: the last loaded or expanded playlist, read by
     * EXPAND as its template and by SAVE as the playlist to write.
     */
    private static Playlist sharedPlaylist = null;
    /**
     * Mirrors the persisted status; volatile because onDestroy reads it on the main thread while
     * the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, mark these cancelled
     * while onHandleIntent may be using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;
    /**
     * Set only by a CANCEL intent and never cleared in this instance, so LOAD or EXPAND intents
     * handled after it report cancellation.
     */
    private volatile boolean isCancelled;

    public Audio615882_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Audio615882_PlaylistManager");
    }

    /**
     * Creates an intent that loads the playlist from the named file.
     *
     * @param context
     *            the Context to use when starting the service
     * @param filename
     *            the name of the file to load
     * @return intent representing the requested service. The caller can modify
     *         the params to override default values.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent: the component class routes it to this service and the action selects
        // the LOAD branch of onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio615882_PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        // An age of 0 turns the staleness check off, because loadPlaylist applies only limits
        // above 0; without this extra, onHandleIntent would default to one day.
        intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * return the prefix used for forming the names of Audio action Intents
     *
     * @return the prefix for service actions in this package
     */
    public static String getActionPrefix() {
        // Matches the start of every action name built from RECEIVE_ACTION_PREFIX, for example the
        // LOAD action and the ERROR broadcast.
        return "quasatix.five.books.of.moses.part2.Audio615882.PlaylistManager.";
    }

    /**
     * Loads the playlist and registers it with AudioService. Returns null when the loader is
     * cancelled or fails, or when the file is stale, missing or unreadable. A cancel sets no
     * status, so the caller's LOADING stays; a failure is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long age_limit) {
        Playlist pl = null;
        // Kept in the field rather than a local, so a CANCEL arriving on the main thread can mark
        // this loader cancelled while it reads.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the time spent reading the file does not count toward the
                // file's age.
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // cancelled or failed while loading
                    if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // age of the file, measured from when loading started
                    long lastModified = loader.lastModified;
                    long age = startTime - lastModified;
                    // Worked example: with the default limit of 86,400,000 ms, a file modified two
                    // days before the start has age 172,800,000 and is STALE; a negative age means
                    // a modification time after the start, which is also stale when a limit is
                    // set.
                    if (age_limit > 0 && (age < 0 || age > age_limit)) {
                        // too stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh file becomes a Playlist; AudioService is told about it
                        // before onHandleIntent broadcasts it.
                        pl = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, of which it is a subclass, so a missing file is
                // reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        // UNKNOWN is returned when no status has been stored yet, for example before any intent
        // has run.
        PlaylistStatus current_status = PlaylistStatus.UNKNOWN;
        SharedPreferences shared_prefs = wrapper.getSharedPreferences(PLAYLIST_MANAGER_SETTINGS, Context.MODE_PRIVATE);
        if((shared_prefs != null)
                && (shared_prefs.contains(STATUS_KEY))) {
            // setStatus stores status.name(), which valueOf turns back into the constant.
            current_status = PlaylistStatus.valueOf(
                    shared_prefs.getString(STATUS_KEY, current_status.name()));
        }
        return current_status;
    }

    private void broadcastError(String filename, String playlist_id) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its name string, so it has to be set before this call, as each
        // caller here does.
        broadcast.putExtra(EXTRA_PARAM_STATUS, status.name());
        // A null filename or id is left out, so receivers see that extra as absent.
        if(filename != null)
            broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
        if(playlist_id != null)
            broadcast.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist_id);
        mgr.sendBroadcast(broadcast);
    }

    static void setSharedPlaylist(Playlist pl) {
        // Lets other code provide the playlist that a later EXPAND uses as its template or that
        // SAVE writes out.
        sharedPlaylist = pl;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to the ERROR_SAVING path at
        // the end.
        if (playlist != null && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so while the status is SAVING, onDestroy leaves this loader
            // running.
            loader = new Playlist.PlaylistLoader(
                    playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
                    mgr.sendBroadcast(broadcast);
                    // Returning here keeps a successful save from falling through to the error
                    // broadcast.
                    return;
                } catch (IOException e) {
                    // An IOException falls through to ERROR_SAVING below.
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field and the preference change together; the field feeds this instance's broadcasts
        // and the preference feeds the static helpers.
        status = newStatus;
        SharedPreferences shared_prefs = getSharedPreferences(PLAYLIST_MANAGER_SETTINGS, Context.MODE_PRIVATE);
        if(shared_prefs != null) {
            SharedPreferences.Editor editor = shared_prefs.edit();
            if(editor != null) {
                editor.putString(STATUS_KEY, status.name());
                // commit writes synchronously, so getStatus called from elsewhere sees the new
                // value once this returns.
                editor.commit();
            }
        }
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus current_status = getStatus(wrapper);
        // EXPANDING counts as loading here and as saving in isSaving, so a caller checking either
        // one sees an expansion in progress.
        return ((current_status == PlaylistStatus.LOADING)
                || (current_status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus current_status = getStatus(wrapper);
        return ((current_status == PlaylistStatus.SAVING)
                || (current_status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every branch of onHandleIntent may
        // broadcast.
        this.mgr = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left to finish while the status is SAVING; otherwise a started or running
        // loader is marked CANCELLED through its state field.
        if((status != PlaylistStatus.SAVING)
                && (loader != null)) {
            if(loader.isStarted()
                    || loader.isRunning()) {
                loader.state = Playlist
                        .PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null) {
            if(expander.isStarted()
                    || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; IntentService queues intents, so LOAD, EXPAND and SAVE never
        // overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            String filename;
            if (ACTION_LOAD.equals(action)) {
                // Written first, so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                filename = intent
                        .getStringExtra(EXTRA_PARAM_FILENAME);
                // playlist files get a default age limit of 1 day
                // if not specified
                long max_age_millisecs = intent
                        .getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);
                // Example: a LOAD intent with no filename ends here with ERROR_LOADING and an
                // ERROR broadcast whose filename extra is absent.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist new_pl = loadPlaylist(filename, max_age_millisecs);
                // Any one of three cancel signals, even one raised after loadPlaylist returned a
                // playlist, overwrites the status with CANCELLED_LOADING and sends an ERROR
                // broadcast instead of LOADED.
                if (!isCancelled
                        && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                    if (new_pl != null) {
                        if (new_pl != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast goes out, so a receiver calling
                            // getSharedPlaylist gets the new playlist.
                            sharedPlaylist = new_pl;
                            broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PARAM_PLAYLIST_ID, new_pl.id);
                            mgr.sendBroadcast(broadcast);
                        }
                    } else {
                        // The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_PARAM_STATUS, status.name());
                        broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
                        mgr.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                return;
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expansion starts from the static sharedPlaylist; without one it ends in
                // ERROR_EXPANDING with no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                // get the playlist to be expanded from the shared playlist
                Playlist template_playlist = sharedPlaylist;
                String new_playlist_id = null;
                if(template_playlist != null) {
                    new_playlist_id = template_playlist.id;
                    // Each of the four resource ids defaults to 0 when its extra is missing.
                    int files_res_id = intent
                            .getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                    int titles_res_id = intent
                            .getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent
                            .getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent
                            .getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                    filename = intent
                            .getStringExtra(EXTRA_PARAM_FILENAME);
                    // Saving needs the extra set to true and a filename that is not empty; a null
                    // filename passes this test and then ends in ERROR_SAVING inside savePlaylist.
                    boolean save_after_expanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false));
                    Resources res = null;
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] track_types = null;
                    Playlist new_pl = null;
                    if (isCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                template_playlist.id);
                    } else if (template_playlist != null
                            && (res = getResources()) != null) {
                        // Kept in the field so CANCEL or onDestroy can cancel it while tracks are
                        // added; the new playlist keeps the template's id and name.
                        expander = new Playlist.Builder(
                                template_playlist.id,
                                template_playlist.name);
                        if (expander != null) {
                            files = res
                                    .getStringArray(files_res_id);
                            titles = res
                                    .getStringArray(titles_res_id);
                            descriptions = res
                                    .getStringArray(descriptions_res_id);
                            track_types = res
                                    .getStringArray(track_types_res_id);
                            // Owner, source and shuffle mode come from the template; only the
                            // track list comes from the resource arrays.
                            expander.ownerName = template_playlist.ownerName;
                            expander.source = template_playlist.source;
                            expander.context = this;
                            expander.shuffleMode = template_playlist.shuffleMode;
                            new_pl = expander
                                    .addTracks(files, titles, descriptions,
                                            track_types).build();
                        }
                    }
                    // Checked after building, so a cancel during addTracks or build takes
                    // precedence over a built playlist, and no save happens.
                    if(expander != null
                            && expander.isCancelled()) {
                        // expanding was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                new_playlist_id);
                        return;
                    }
                    if (new_pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; then the expanded playlist replaces the
                        // template in sharedPlaylist and is announced by id.
                        AudioService.onPlaylistExpanded(new_pl);
                        if (new_pl != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = new_pl;
                            broadcast.putExtra(EXTRA_PARAM_PLAYLIST_ID, new_pl.id);
                            mgr.sendBroadcast(broadcast);
                        }
                        if (save_after_expanding) {
                            // sharedPlaylist already holds new_pl, so the saved playlist is the
                            // one that was just broadcast.
                            savePlaylist(new_pl, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, template_playlist.id);
                    }
                } else {
                    // With no template there is no playlist id, so the ERROR broadcast carries
                    // only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // save the shared playlist
                filename = intent
                        .getStringExtra(EXTRA_PARAM_FILENAME);
                // Writes whatever sharedPlaylist holds; a null playlist leads to ERROR_SAVING.
                savePlaylist(sharedPlaylist, filename);
                return;
            }
            else if(ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // onHandleIntent is busy rather than waiting its turn.
        if(intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // just set the flag here as onHandleIntent might be already
                // running
                isCancelled = true;
                if(loader != null) {
                    loader.state = Playlist
                            .PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent still goes to super.onStartCommand, which queues it for
        // onHandleIntent, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
