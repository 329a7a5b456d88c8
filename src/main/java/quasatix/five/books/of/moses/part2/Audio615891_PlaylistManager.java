/*
 * Runs playlist work on an IntentService worker thread. It loads a playlist file and checks its
 * age, expands the current playlist from string-array resources, and saves a playlist to a file.
 * Every outcome is reported as a local broadcast, and a status string is persisted in shared
 * preferences. onHandleIntent dispatches on the intent action and hands work to a
 * Playlist.PlaylistLoader or a Playlist.Builder, both kept in fields. onStartCommand runs on the
 * main thread, so a cancel intent can flag that loader and builder while a request is still
 * running. The loaded or expanded playlist goes into a static field shared by every instance, and
 * static helpers read the persisted status for other components.
 */
package quasatix.five.books.of.moses.part2;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressWarnings("WeakerAccess")
public class Audio615891_PlaylistManager extends IntentService
{
    /**
     * Load, save, expand and cancel actions and all broadcast actions are built by appending to
     * this prefix; the extras use the separate EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX =
            "quasatix.five.books.of.moses.part2.Audio615891.PlaylistManager.";

    /**
     * Returns the prefix used for the actions of the Intents handled and
     * broadcast by this service.
     *
     * @return the ACTION_PREFIX constant value.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    // Name of the shared preferences file that holds the persisted status.
    private static final String PREFS_NAME =
            "quasatix.five.books.of.moses.part2.Audio615891.PlaylistManager";
    // Key of the persisted status in the shared preferences.
    private static final String PREFS_STATUS_KEY = "STATUS";

    // Actions for the Intents sent to start this service.
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    // Prefix of the keys for data in the Intents sent to and from this service.
    private static final String EXTRA_PREFIX =
            "quasatix.five.books.of.moses.part2.PlaylistManager.";

    // Keys for data in the Intents sent to this service.
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    /**
     * A value of 0 turns off the age check in loadPlaylist; if the extra is absent, onHandleIntent
     * uses one day instead.
     */
    private static final String EXTRA_MAX_AGE_IN_MILLIS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Ids of string-array resources read by the expand branch, which reads each with a default of
     * 0 when the extra is missing.
     */
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name(), so receivers can turn it back into the enum with valueOf.
     */
    private static final String EXTRA_PLAYLIST_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    // Actions for the broadcast Intents sent from this service.
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    // Holds the status of the service and is persisted and uses shared preferences.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by successful load and expand requests and by setCurrentPlaylist; it is static, so
     * it outlives any one service instance.
     */
    private static Playlist currentPlaylist;    // Single instance shared by all.
    /**
     * Replaced by each load and save so that onStartCommand and onDestroy, on the main thread, can
     * flag the one in use.
     */
    private  volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;
    /**
     * Set by a cancel intent and checked by the load and expand branches; nothing in this class
     * sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast path relies on it being set before onHandleIntent
     * runs.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio615891_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio615891_PlaylistManager");
    }

    /**
     * Builds an explicit load intent for this service; putting a max age of 0 means the file is
     * used whatever its age, instead of the one-day default applied when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio615891_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_IN_MILLIS, 0L);
        return intent;
    }

    /**
     * Sets the playlist shared by all instances of this service.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Returns the playlist shared by all instances of this service.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the status last committed by setStatus and returns UNKNOWN when nothing has been
     * stored yet; the stored value is an enum name, so valueOf turns it back into the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus rv = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(sp != null)
        {
            if(sp.contains(PREFS_STATUS_KEY))
            {
                rv = PlaylistStatus.valueOf(sp.getString(PREFS_STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return rv;
    }
    // Readable shortcut for convenience.
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        // These helpers read the persisted value, not an instance field, so any component with a
        // context can call them without a service instance.
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    // Readable shortcut for convenience.
    static boolean isExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }
    // Readable shortcut for convenience.
    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the in-memory field first, then stores the enum name with commit(), which writes
     * synchronously, so a readStatus right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // Using a SharedPreferences object allows the status to be persisted.
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(PREFS_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the playlist only when the file was read and is fresh enough, and null otherwise,
     * with status left as NOT_FOUND, ERROR_LOADING, STALE, or LOADING after a cancel. For example,
     * with maxAgeInMillis 86,400,000 and a file modified two days ago, the age is 172,800,000,
     * which is greater, so the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis)
    {
        Playlist rv = null;
        // Stored in the field before loading so a cancel arriving on the main thread can mark this
        // loader while load() is running.
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // The clock is read before load(), so the time spent reading the file is not
                // counted in the age.
                long nowInMillis = System.currentTimeMillis();
                loader.load(this, filename);
                long ageInMillis = nowInMillis - loader.lastModified;
                // A cancel leaves the status as the caller set it, LOADING; a failed read is
                // ERROR_LOADING.
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed())
                    return rv;  // Loader was cancelled or error.
                else if (maxAgeInMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeInMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                }
                else    // The file has not expired, so use it.
                {
                    rv = loader.buildPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before the caller stores it in
                    // currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(rv);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return rv;
    }

    /**
     * Sends the current status name, so every caller sets the status before calling; null filename
     * or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Rejects a null playlist or a null or empty filename without creating a loader. Both that
     * case and an IOException end in ERROR_SAVING and an error broadcast; success ends in SAVED
     * and a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean failed = false;

        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a cancel or onDestroy now sees this saving loader; onDestroy
            // leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Let the listeners know the playlist was saved.
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                }

                catch (IOException e)
                {
                    failed = true;
                    e.printStackTrace();
                }
            }
        }
        else
        {
            failed = true;
        }

        if(failed)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtain broadcast manager object shared by all the services.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, possibly while the worker thread is still inside a load, save or
     * expand.
     */
    @Override
    public void onDestroy()
    {
        /*
         * Cancel a pending or running loader, unless a save is in progress.
         */
        if (status != PlaylistStatus.SAVING && loader != null)
        {
            // Only a loader that is still started or running is flagged; one that has finished
            // keeps its final state.
            if (loader.isStarted() || loader.isRunning())
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isStarted() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread with one queued intent at a time, so loads,
     * expands and saves never overlap within an instance.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is set before the filename is checked, so a missing filename goes from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLIS,
                        DateUtils.DAY_IN_MILLIS);
                if(filename != null && !"".equals(filename))
                {
                    // Load the file if it is fresh enough; null otherwise.
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                    // Cancellation is checked first and wins even if a playlist came back. The
                    // expander test uses whatever builder an earlier expand request on this
                    // instance left in the field.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist != null)
                    {
                        // Let the listeners know the playlist is loaded, so they can update
                        // themselves to reflect the newly loaded data.
                        Intent plIntent = new Intent();
                        plIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        plIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        plIntent.putExtra(EXTRA_FILENAME, filename);
                        plIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(plIntent);
                    }
                    else
                    {
                        // Nothing usable was loaded. Let the listeners know the playlist
                        // is not loaded, so they can take action of their own choosing.
                        Intent plIntent = new Intent();
                        plIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        plIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells listeners why nothing loaded, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        plIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                        plIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(plIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                if(currentPlaylist != null)
                {
                    boolean save = false;
                    // The id is captured before any swap so later error broadcasts name the
                    // playlist that was being expanded.
                    String playlistId = currentPlaylist.id;
                    // Each id defaults to 0 when its extra is absent; all four must name
                    // string-array resources for the lookups below to succeed.
                    int filesId =        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId =       intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId =   intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename =    intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename extra is null, which passes this test; savePlaylist later
                    // rejects it with ERROR_SAVING.
                    if(!"".equals(filename))
                    {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist newpl = null;
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    }
                    else if(currentPlaylist != null)
                    {
                        Resources r = getResources();
                        if( r!= null)
                        {
                            // The builder is seeded with the current playlist's id and name and is
                            // kept in the field so a cancel can reach it during addTracks and
                            // build.
                            expander = new Playlist.Builder(currentPlaylist.id, currentPlaylist.name);
                            if(expander != null)
                            {
                                String[] files = r.getStringArray(filesId);
                                String[] titles = r.getStringArray(titlesId);
                                String[] descriptions = r.getStringArray(descriptionsId);
                                String[] trackTypes = r.getStringArray(trackTypesId);

                                // Carry the settings of the current playlist over to the expanded one.
                                expander.ownerName = currentPlaylist.ownerName;
                                expander.source = currentPlaylist.source;
                                expander.context = this;
                                expander.shuffleMode = currentPlaylist.shuffleMode;

                                // The four arrays are passed together to addTracks, and build()
                                // then produces the new playlist.
                                newpl = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after building, so a cancel that arrives while tracks are being
                    // added is reported as CANCELLED_EXPANDING rather than a success.
                    if (expander != null && expander.isCancelled())
                    {
                        // The expander was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(newpl != null)
                    {
                        // The listeners are told in this order: AudioService, then the swap of
                        // currentPlaylist, then the broadcast. An optional save follows and moves
                        // the status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newpl);

                        // Let the listeners know the playlist was expanded, so they can update
                        // themselves to reflect the newly loaded data.
                        Intent plIntent = new Intent();
                        plIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        plIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newpl;
                        plIntent.putExtra(EXTRA_PLAYLIST_ID, newpl.id);
                        broadcastManager.sendBroadcast(plIntent);
                        if(save)
                        {
                            savePlaylist(newpl, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is set here and again inside savePlaylist; a null currentPlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which is the only point where a cancel
     * can reach a request that onHandleIntent is still working on.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        /*
         * Receipt of the cancel intent sets the cancelled flag, cancels the loader
         * and the expander, and stops the service.
         */
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if(loader != null)
                {
                    // The state field is set directly; the running loader is expected to check it
                    // and stop, just as in onDestroy.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null)
                {
                    expander.cancel();
                }
                // stopSelf() without a start id asks to stop the service even if other start
                // requests are still queued.
                stopSelf();
            }
        }

        // The base class queues every intent for onHandleIntent, the cancel intent included, and
        // that method takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
