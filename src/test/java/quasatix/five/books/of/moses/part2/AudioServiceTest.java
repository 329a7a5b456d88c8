/*
 * Exercises AudioService on its own, without any screen: commands reach it through onStartCommand,
 * and results are read through its getters and the local broadcasts it sends. setUp gives the
 * three track URLs a 1000 ms length in the shadow media player, builds a three-track remote
 * playlist owned by Audio615881, registers a receiver that records every broadcast in order, and
 * creates the service. After each command the main looper is idled, so prepare and completion
 * callbacks and their broadcasts have already run when a test asserts.
 */
package quasatix.five.books.of.moses.part2;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "quasatix.five.books.of.moses.part2.";
    private static final String OWNER = P + "Audio615881";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; tests clear it to see only what follows a given step.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // MediaInfo(1000, 0) sets a 1000 ms length and no preparation delay, so idling the looper
        // is enough for a track to become prepared.
        String[] urls = {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/c.mp3"};
        for (String url : urls) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        playlist = playlist();
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // An intent that carries no categories still matches, so this category does not narrow
        // what is recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Only create() runs; commands are delivered by calling onStartCommand directly in send.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private Playlist playlist() {
        Playlist.Builder builder = new Playlist.Builder("Audio615881/playlist_test", "Test");
        builder.ownerName = OWNER;
        // Parallel arrays: URLs, titles A to C, empty descriptions, and the REMOTE type for all
        // three.
        return builder.addTracks(new String[] {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/c.mp3"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""},
                new String[] {"REMOTE", "REMOTE", "REMOTE"}).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index sends no TRACK_INDEX extra, as the pause, next, previous and stop
        // commands use it.
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        // Every command uses start id 1.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent i : received) {
            // Picks the STATE extra of each STATE_CHANGED broadcast, keeping their order.
            if (i.getAction().endsWith("STATE_CHANGED")) {
                states.add(i.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * The latest broadcast with that name, or null if none was received.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent i : received) {
            if (i.getAction().equals(P + "broadcast." + broadcast)) {
                found = i;
            }
        }
        return found;
    }

    private void playTrack(int index) {
        service.setPlaylist(playlist);
        // The playlist and startIndex 0 are set on the service before the play command names the
        // track.
        service.startIndex = 0;
        send(service.getPlayAction(), index);
    }

    @Test
    public void playsTheTrackAndShowsItInTheNotification() {
        playTrack(1);

        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertSame(playlist.itemAt(1), service.getCurrentItem());
        assertEquals(1000, service.getDuration());
        // Exactly two state broadcasts: the track is prepared and then played, with nothing else
        // in between.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertNotNull(last("TRACK_CHANGED"));
        assertEquals("B", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);

        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("B", n.extras.getString(Notification.EXTRA_TITLE));
        // The foreground notification carries three actions, and its content intent opens the
        // owner's activity marked as coming from the notification.
        assertEquals(3, n.actions.length);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(OWNER, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseResumesAtTheSameTrackAndSeekIsReported() {
        playTrack(0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // While paused, the first notification action reads "Play".
        assertEquals("Play", shadowOf(service).getLastForegroundNotification().actions[0].title.toString());

        // Cleared so that the resume alone is checked for a TRACK_CHANGED broadcast.
        received.clear();
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertNull("resuming starts no new track", last("TRACK_CHANGED"));

        // 500 ms lies inside the 1000 ms track, and the new position is reported both in the
        // broadcast and by getPosition.
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertEquals(500, service.getPosition());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // With repeat off, next from the last index 2 leaves the index at 2.
        playTrack(2);
        send(service.getNextAction(), -1);
        assertEquals("repeat off: no track after the last", 2, playlist.currentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, next wraps from 2 to 0 and previous wraps from 0 back to 2.
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.currentIndex());
        assertSame(playlist.itemAt(0), service.getCurrentItem());
        send(service.getPrevAction(), -1);
        assertEquals(2, playlist.currentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void trackEndRepeatsOneTrackOrStopsAfterTheLast() {
        // Set on the playlist before play, so the first track end already follows ONE_TRACK.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playTrack(2);
        received.clear();
        // 1100 ms passes the 1000 ms track end, so completion runs and the same index starts again
        // with a fresh TRACK_CHANGED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(2, playlist.currentIndex());
        assertNotNull(last("TRACK_CHANGED"));
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, the next end comes at the last track, so playback stops and the player
        // goes idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertTrue(service.isIdle());
    }

    @Test
    public void stopEndsPlaybackAndTheNotification() {
        playTrack(0);
        send(service.getStopAction(), -1);

        assertEquals("Stopped", states().get(states().size() - 1));
        assertFalse(service.hasTrack());
        // After stop there is no track, the position reads -1, and the now-playing text is empty.
        assertEquals(-1, service.getPosition());
        assertEquals("", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReported() {
        // setDataSource for b.mp3 throws, and the error message is built from the track title "B".
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/b.mp3"), new IOException("gone"));
        playTrack(1);

        assertEquals("Unable to play B", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
    }

    @Test
    public void playsTheLocalCopyWhenTheCacheHoldsOne() {
        // Registers a cache that marks c.mp3 as downloaded at a local path; that path also needs
        // media info, or the shadow player could not prepare it.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath("http://127.0.0.1/c.mp3", "/data/audio/c.mp3");
        cache.setDownloaded("http://127.0.0.1/c.mp3", true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/data/audio/c.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        try {
            playTrack(2);
            assertTrue(service.isPlaying());
            assertFalse(service.isStreaming());
        } finally {
            // Registering null removes the cache again, so later tests play from the URLs.
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItAndPlaysOnceLoaded() {
        // A play for a playlist the service does not hold carries a PendingIntent that starts the
        // playlist manager's LOAD action.
        Intent load = new Intent(P + "Audio615881.PlaylistManager.action.LOAD", null, context, Audio615881_PlaylistManager.class);
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(P + "extra.PLAYLIST_ID", OWNER);
        play.putExtra(P + "extra.TRACK_INDEX", 2);
        play.putExtra(P + "extra.TITLE", "C");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);

        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        // While the playlist loads, the title sent with the play request is already shown.
        assertEquals("C", service.getNowPlayingText());

        Playlist other = new Playlist.Builder("Audio615882/playlist_other", "Other").build();
        other.ownerName = P + "Audio615882";
        // A loaded playlist owned by another screen is ignored; the one owned by OWNER is adopted,
        // and the requested track 2 plays after idling.
        AudioService.onPlaylistLoaded(other);
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(playlist, service.getPlaylist());
        assertEquals(2, playlist.currentIndex());
        assertTrue(service.isPlaying());
    }
}
