/*
 * A single playback service shared by the app's screens. Commands arrive in three ways: start
 * intents from screens and notification buttons, direct calls through the binder, and static hooks
 * that playlist managers call from other threads. The hooks post to a main-looper handler, so
 * their state changes run on the same thread as the service callbacks. Each track comes from the
 * asset folder, a cached local file or the network; it is prepared asynchronously and started in
 * onPrepared. setState is the one place that mirrors the state into the playlist, broadcasts it,
 * and shows or removes the foreground notification.
 */
package quasatix.five.books.of.moses.part2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist a screen hands over with a MediaPlayer. Screens bind to it, call it directly
 * and send it the action intents below; every change goes out as a local broadcast. While a track
 * is playing or paused a notification shows its title with pause/play, next and stop.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState {
        Playing, Paused, Stopped, Preparing
    }

    static final String ACTION_START = "quasatix.five.books.of.moses.part2.audio.action.START";
    static final String ACTION_PLAY = "quasatix.five.books.of.moses.part2.audio.action.PLAY";
    static final String ACTION_PAUSE = "quasatix.five.books.of.moses.part2.audio.action.PAUSE";
    static final String ACTION_STOP = "quasatix.five.books.of.moses.part2.audio.action.STOP";
    static final String ACTION_PREVIOUS = "quasatix.five.books.of.moses.part2.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "quasatix.five.books.of.moses.part2.audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = "quasatix.five.books.of.moses.part2.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "quasatix.five.books.of.moses.part2.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "quasatix.five.books.of.moses.part2.extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = "quasatix.five.books.of.moses.part2.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "quasatix.five.books.of.moses.part2.extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = "quasatix.five.books.of.moses.part2.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "quasatix.five.books.of.moses.part2.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "quasatix.five.books.of.moses.part2.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "quasatix.five.books.of.moses.part2.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "quasatix.five.books.of.moses.part2.broadcast.ERROR";
    static final String EXTRA_STATE = "quasatix.five.books.of.moses.part2.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "quasatix.five.books.of.moses.part2.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "quasatix.five.books.of.moses.part2.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "quasatix.five.books.of.moses.part2.extra.ERROR_MESSAGE";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 615800;

    /**
     * The running service, for the playlist managers' static hooks.
     */
    private static volatile AudioService instance;

    /**
     * The track PLAY starts at when it names none and the playlist has no current track.
     */
    int startIndex;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Starts as Stopped and is changed only through setState, so the playlist, listeners and
     * notification stay in step.
     */
    private PlayerState state = PlayerState.Stopped;
    /**
     * Replaced by every start intent, using EXTRA_PLAYER_TYPE when present, and sent as its
     * ordinal with each state broadcast.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set in startTrack only when neither the assets nor the cache supplied the track; cleared by
     * stop.
     */
    private boolean streaming;
    /**
     * Never null, because setNowPlayingText turns null into an empty string.
     */
    private String nowPlayingText = "";
    /**
     * A PLAY for a playlist this service does not hold waits here until its manager loads it.
     */
    private String pendingPlaylistId;
    /**
     * -1 means no track was chosen; play then falls back to the playlist's current track or to
     * startIndex.
     */
    private int pendingIndex = -1;
    private LocalBroadcastManager broadcastManager;
    private Handler handler;

    /**
     * Called by a playlist manager on its worker thread with the playlist it loaded (may be null).
     * A PLAY waiting for that playlist then plays.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Posted to the main handler because the manager calls from its worker thread.
            // playLoadedPlaylist ignores playlists that nothing is waiting for.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playLoadedPlaylist(loaded);
                }
            });
        }
    }

    /**
     * Called by a playlist manager off the main thread with the playlist it expanded. A stopped
     * service holding the same playlist takes the expanded one in its place.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The swap happens only while stopped, so a track in progress is never moved
                    // onto a different playlist object.
                    if (expanded.matches(service.playlist) && service.state == PlayerState.Stopped) {
                        service.playlist = expanded;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Bound to the main looper, so posted hooks run on the same thread as the service and
        // player callbacks.
        handler = new Handler(Looper.getMainLooper());
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the static reference only if no newer instance has replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Creates a new binder on each bind, and that binder holds the service only weakly.
        return new AudioServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs for every action, not only PLAY. The extra is a PlayerType ordinal; its default
            // is the current ordinal, so an intent without it keeps the current type.
            playerType = PlayerType.values()[intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType.ordinal())];
            if (ACTION_PLAY.equals(action)) {
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                // The held playlist is used when the id is missing or equals its ownerName; only a
                // different id defers playback.
                if (playlistId != null && (playlist == null || !playlistId.equals(playlist.ownerName))) {
                    // Sent when a download finished: the playlist's manager loads it and hands it
                    // over through onPlaylistLoaded.
                    pendingPlaylistId = playlistId;
                    pendingIndex = index;
                    String title = intent.getStringExtra(EXTRA_TITLE);
                    if (title != null) {
                        // The title is shown at once, even though playback waits for the load.
                        setNowPlayingText(title);
                    }
                    PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                    if (load != null) {
                        try {
                            // Triggers the load. If the PendingIntent was cancelled, the PLAY
                            // stays pending and an error is broadcast.
                            load.send();
                        } catch (PendingIntent.CanceledException e) {
                            broadcastError(getString(R.string.error_no_playlist));
                        }
                    }
                } else {
                    play(index);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                previous();
            } else if (ACTION_NEXT.equals(action)) {
                next();
            }
        }
        // The service is not restarted after its process is killed; a new PLAY is needed.
        return START_NOT_STICKY;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the screen's playlist; a track already playing goes on until the next PLAY.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * When on, a stopped service starts the playlist at startIndex at once.
     */
    void setAutoPlay(boolean autoPlay) {
        // Turning auto-play off does nothing, and turning it on never interrupts a playing, paused
        // or preparing track.
        if (autoPlay && state == PlayerState.Stopped) {
            play(startIndex);
        }
    }

    PlayerState getPlayerState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /**
     * True when the current track comes over the network rather than from the assets or the cache.
     */
    boolean isStreaming() {
        return streaming;
    }

    /**
     * True when the service is idle (no track playing, paused or preparing), so a screen's pending
     * auto-play may start a track without cutting one off.
     */
    boolean isIdle() {
        return state == PlayerState.Stopped;
    }

    /**
     * True when a prepared track is playing or paused, so position and duration are known.
     */
    boolean hasTrack() {
        // Preparing is excluded because the player has no known position or duration until
        // onPrepared.
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Milliseconds into the track, -1 without a track.
     */
    int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * The track's length in milliseconds, -1 when unknown.
     */
    int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (hasTrack()) {
            // The broadcast reports the requested position at once; MediaPlayer finishes the seek
            // asynchronously.
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the call is dropped, and getRepeatMode keeps reporting OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    private void playLoadedPlaylist(Playlist loaded) {
        // Only the playlist the last deferred PLAY asked for is taken. The pending id is cleared
        // first, so a second delivery of that playlist does not start it again.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.ownerName)) {
            pendingPlaylistId = null;
            playlist = loaded;
            play(pendingIndex);
        }
    }

    /**
     * Resumes a paused track when the index names it, otherwise starts the track at index (the
     * current track, or startIndex, when the index is not valid).
     */
    private void play(int index) {
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: with three tracks, current index 1 and index -1, index becomes 1. If the
            // current index is also invalid, startIndex is used. If startIndex is invalid too, the
            // error branch below runs.
            index = playlist.isValidIndex(playlist.currentIndex()) ? playlist.currentIndex() : startIndex;
        }
        // Resumes only when paused on that exact index with the same track still there. If
        // setPlaylist swapped in a list whose item at that index differs, the track starts over
        // instead.
        if (state == PlayerState.Paused && playlist.isCurrentIndex(index)
                && AudioItem.sameTrack(currentItem, playlist.itemAt(index))) {
            player.start();
            setState(PlayerState.Playing);
        } else if (playlist.isValidIndex(index)) {
            startTrack(index);
        } else {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
        }
    }

    private void startTrack(int index) {
        // Releases the old player first, so two players never hold audio at once. The current
        // index is moved before the item is read.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.itemAt(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Cached files are looked up by track url in the map registered under audio_cache.dat;
            // without that map or entry, the track is not treated as cached.
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            String localPath = cache != null && cache.isCached(currentItem.url) ? cache.getPath(currentItem.url) : null;
            streaming = false;
            // Sources are tried in order: an asset always plays from the playlist's asset folder,
            // then a cached local file, and only otherwise the url over the network.
            if (currentItem.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + currentItem.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (localPath != null) {
                player.setDataSource(localPath);
            } else {
                streaming = true;
                player.setDataSource(currentItem.url);
            }
            setNowPlayingText(currentItem.title);
            // Listeners get the new title and the track change before the Preparing state, so they
            // can redraw before playback begins.
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            setState(PlayerState.Preparing);
            // Returns at once; onPrepared later starts the track, or onError reports the failure.
            player.prepareAsync();
        } catch (IOException e) {
            // An unreadable asset or data source is handled like a player error: playback stops,
            // then an error naming the track is broadcast.
            failed();
        }
    }

    private void pause() {
        // Ignored unless playing, so a track that is still preparing cannot be paused.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        // Tears everything down and ends the service; setState(Stopped) also removes the
        // foreground notification.
        releasePlayer();
        currentItem = null;
        streaming = false;
        setState(PlayerState.Stopped);
        setNowPlayingText("");
        stopSelf();
    }

    /**
     * Past the last track with repeat off, next does nothing.
     */
    private void next() {
        // advance returns false when there is no next track; in that case the current track keeps
        // playing.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            startTrack(playlist.currentIndex());
        }
    }

    private void previous() {
        // An empty playlist is skipped. Otherwise the track the playlist picks as previous starts
        // from its beginning.
        if (playlist != null && playlist.size() > 0) {
            playlist.previous();
            startTrack(playlist.currentIndex());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    /**
     * At a track's end the playlist moves on by its shuffle and repeat modes; past the last track
     * with repeat off, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Advancing with COMPLETION lets the playlist apply its repeat and shuffle modes; false
        // stops playback and ends the service.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETION)) {
            startTrack(playlist.currentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void failed() {
        // The title is read before stop() clears currentItem, so the message can still name the
        // track.
        String title = currentItem != null ? currentItem.title : "";
        stop();
        broadcastError(getString(R.string.unable_to_play_track, title));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so the state travels with the playlist object that
            // screens hold.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal());
        broadcast(intent);
        // Every non-stopped state calls startForeground again with a rebuilt notification, which
        // is how the pause/play button flips. Stopped removes the notification.
        if (newState == PlayerState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The track's title with pause (or play), next and stop; a tap opens the playlist's screen.
     */
    private Notification buildNotification() {
        // Creating a channel whose id already exists does not add a second one, so this can run on
        // every rebuild.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        boolean paused = state == PlayerState.Paused;
        // A paused notification is not ongoing, so the user can dismiss it. The first action
        // switches between PLAY and PAUSE, along with its label.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_audio_notification)
                .setContentTitle(currentItem != null ? currentItem.title : nowPlayingText)
                .setOngoing(!paused)
                .addAction(0, getString(paused ? R.string.audio_play : R.string.audio_pause),
                        serviceIntent(paused ? ACTION_PLAY : ACTION_PAUSE))
                .addAction(0, getString(R.string.audio_next), serviceIntent(ACTION_NEXT))
                .addAction(0, getString(R.string.audio_stop), serviceIntent(ACTION_STOP));
        // ownerName is used as an activity class name; without it, tapping the notification does
        // nothing.
        if (playlist != null && playlist.ownerName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerName);
            open.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, pendingIntentFlags()));
        }
        return builder.build();
    }

    private PendingIntent serviceIntent(String action) {
        // Each action's string hash is used as its request code, so each button gets its own
        // PendingIntent.
        return PendingIntent.getService(this, action.hashCode(),
                new Intent(action, null, this, AudioService.class), pendingIntentFlags());
    }

    private static int pendingIntentFlags() {
        // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent. FLAG_IMMUTABLE is added only
        // from API 23, where it exists.
        return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    }
}
