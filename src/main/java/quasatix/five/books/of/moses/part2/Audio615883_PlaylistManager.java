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
 * IntentService that loads, expands and saves playlists on its worker thread, one request
 * at a time.  Results are announced via local broadcasts, and the current status is kept
 * in SharedPreferences.
 */
public class Audio615883_PlaylistManager extends IntentService {
	
	/**
	 * The playlist most recently loaded or expanded.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Set in onCreate(), so it is available before any onHandleIntent() call.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/** 
	 * Last status set through setStatus(); it is also persisted in SharedPreferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These are volatile because the worker thread writes them while onStartCommand() and
	 * onDestroy() read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.Builder playlistExpander;
	/**
	 * Once set by CANCEL, nothing in this class clears it again.
	 */
	private volatile boolean cancelled;
	
	/** 
	 * Trivial constructor for instantiation by the Android system.
	 */
	public Audio615883_PlaylistManager() {
		super("Audio615883_PlaylistManager");
	}
	
	/**
	 * Builds an explicit LOAD request. The max age is set to 0 here, so the one-day default in
	 * onHandleIntent() does not apply to these requests.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Including the context and class makes this an explicit Intent.
		Intent i = new Intent("quasatix.five.books.of.moses.part2.Audio615883.PlaylistManager.action.LOAD", null, context,
				Audio615883_PlaylistManager.class);
		
		i.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.FILENAME", filename);
		
		// A max age of 0 disables the staleness check.
		i.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
						
		return i;
	}

	/**
	 * Common prefix of every action and broadcast name used by this service, e.g. prefix +
	 * "action.LOAD" or prefix + "broadcast.ERROR".
	 */
	public static String getActionPrefix() {
		return "quasatix.five.books.of.moses.part2.Audio615883.PlaylistManager.";
	}

	/**
	 * Called by onHandleIntent() on the worker thread.
	 * 
	 * @param pathname name of the playlist file
	 * @param refreshMillis if positive and the file is older than this (or dated in the
	 * 			future), the status becomes STALE and null is returned
	 * @return the loaded playlist, or null if it is stale, could not be loaded or the
	 * 			loader was cancelled
	 */
	private Playlist loadPlaylist(String pathname, long refreshMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// The clock is read before load(), so a slow load does not add to the file's age.
				// Example: refreshMillis 86400000 and a file modified 25 hours earlier give an age
				// of 90000000, which is STALE.
				long currentTimeMsUTC = System.currentTimeMillis();
				playlistLoader.load(this, pathname);
				
				// A cancelled load returns null without setting a new status, so the status stays
				// as the caller set it; a failed one is ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long fileAgeMillis = currentTimeMsUTC - playlistLoader.lastModified;
					// A negative age means the file is dated in the future, which is also treated
					// as stale.
					if (refreshMillis > 0L && (fileAgeMillis < 0L || fileAgeMillis > refreshMillis)) {
						setStatus(PlaylistStatus.STALE);
					} 
					else {
						playlist = playlistLoader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					} // end file recent enough
				} // end playlist loader not cancelled 
				else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException fileException) {
				// FileNotFoundException is an IOException, so this catch must stay ahead of the
				// general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} // end playlist loader created

		return playlist;
	}
	
	/**
	 * Get the last status persisted in SharedPreferences.
	 * 
	 * @param context such as that of an Activity or AudioService
	 * @return status, or UNKNOWN if none has been stored
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preference file name and key must match those in setStatus().
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"quasatix.five.books.of.moses.part2.Audio615883.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			String statusName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf() throws IllegalArgumentException when the stored name matches no
			// PlaylistStatus constant, so renaming a constant affects previously stored values.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	/** 
	 * Broadcast an error locally, carrying the current status.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("quasatix.five.books.of.moses.part2.Audio615883.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports whatever status was set last, so every caller sets the status before
		// calling here.
		intent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
			intent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.FILENAME", filename);
		
		if (playlistId != null)
			intent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			
		broadcastManager.sendBroadcast(intent);
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {		
		// A null or empty filename fails without touching storage.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// The save reuses the playlistLoader field, so a CANCEL during a save sets the state
			// of this loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction("quasatix.five.books.of.moses.part2.Audio615883.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException ioException) {
					ioException.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			} // end playlist loader created
		} // end some kind of filename
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences sharedPrefs = getSharedPreferences(
				"quasatix.five.books.of.moses.part2.Audio615883.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so getStatus() sees the new value once this
				// returns.
				editor.commit();
			}
		}
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving().
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Mark an unfinished loader as cancelled unless the status is SAVING.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isStarted() || playlistLoader.isRunning()) {
				// The volatile field is read once into a local copy before use.
				Playlist.PlaylistLoader loader = playlistLoader;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		// Cancel an unfinished expansion.
		if (playlistExpander != null) {
			if (playlistExpander.isStarted() || playlistExpander.isRunning()) {
				Playlist.Builder expander = playlistExpander;
				if (expander != null) {
					expander.cancel();
				}
			}
		}
		
		super.onDestroy();
	}

	/** 
	 * Handle actions LOAD, EXPAND and SAVE on the worker thread, serialized after any
	 * other Intents queued up by startService().
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("quasatix.five.books.of.moses.part2.Audio615883.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				final long refreshMillis = intent.getLongExtra(
						"quasatix.five.books.of.moses.part2.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist loadedPlaylist = loadPlaylist(filename, refreshMillis);

					// Cancellation takes priority, even if a playlist was loaded. In that case the
					// current playlist is not replaced.
					if (cancelled || 
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (loadedPlaylist != null) {
							// Broadcast that the playlist has been loaded.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("quasatix.five.books.of.moses.part2.Audio615883.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(loadedPlaylist);
							broadcastIntent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							// Local.
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else {
							// Broadcast that the playlist could not be loaded.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("quasatix.five.books.of.moses.part2.Audio615883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This carries the status loadPlaylist() left, for example STALE or
							// NOT_FOUND.
							broadcastIntent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} // end not cancelled
				} // end some kind of filename
			} // end loading
			else if ("quasatix.five.books.of.moses.part2.Audio615883.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist previousPlaylist = getCurrentPlaylist();
				if (previousPlaylist != null) {
					String previousPlaylistId = previousPlaylist.id;

					// All four resource IDs are required. The default 0 is not a valid resource
					// ID, and getStringArray() would throw for it.
					int completeFilesId = intent.getIntExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.FILES_RES_ID", 0);
					int completeTitlesId = intent.getIntExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.TITLES_RES_ID", 0);
					int completeDescriptionsId = intent.getIntExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int completeTrackTypesId = intent.getIntExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String expandedPlaylistFilename =
							intent.getStringExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.FILENAME");
					// A null filename passes this test. If SAVE_AFTER_EXPANDING is set,
					// savePlaylist() then reports ERROR_SAVING.
					boolean saveAfter = 
							(! "".equals(expandedPlaylistFilename)) &&
							intent.getBooleanExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, previousPlaylist.id);
					}
					else if (previousPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.Builder(previousPlaylist.id, previousPlaylist.name);
							if (playlistExpander != null) {
								String[] completeFiles = res.getStringArray(completeFilesId);
								String[] completeTitles = res.getStringArray(completeTitlesId);
								String[] completeDescriptions = res.getStringArray(completeDescriptionsId);
								String[] completeTrackTypes = res.getStringArray(completeTrackTypesId);
								
								// Copy the current playlist's owner, source and shuffle mode into the expander.
								playlistExpander.ownerName = previousPlaylist.ownerName;
								playlistExpander.source = previousPlaylist.source;
								playlistExpander.context = this;
								playlistExpander.shuffleMode = previousPlaylist.shuffleMode;
								
								playlist = playlistExpander.addTracks(
										completeFiles, 
										completeTitles, 
										completeDescriptions,
										completeTrackTypes).build();
							}
						}
					}
					
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, previousPlaylistId);
					}
					else if (playlist != null) { // not cancelled
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							// Broadcast that the playlist has been expanded.
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("quasatix.five.books.of.moses.part2.Audio615883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							expandedIntent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						
						// Saving happens after the EXPANDED broadcast, so the final status becomes
						// SAVED or ERROR_SAVING.
						if (saveAfter)
							savePlaylist(playlist, expandedPlaylistFilename);
					}
					else { // error expanding
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, previousPlaylistId);
					} // end error expanding
				}
				else { // no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} // end expanding
			else if ("quasatix.five.books.of.moses.part2.Audio615883.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist() may replace this status with ERROR_SAVING if there is no current
				// playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.FILENAME"));
			}
			else if ("quasatix.five.books.of.moses.part2.Audio615883.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This method is always invoked on the main thread.
		
		if (intent != null) {
			String action = intent.getAction();
			if ("quasatix.five.books.of.moses.part2.Audio615883.PlaylistManager.action.CANCEL".equals(action)) {
				// CANCEL is acted on here on the main thread, because onHandleIntent() would only
				// see it after the requests queued before it.
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// stopSelf() without a start ID stops the service even with requests still queued,
				// and onDestroy() then cancels any unfinished work.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued to onHandleIntent(), where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
