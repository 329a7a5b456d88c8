/*
 * Tests Playlist on its own. Playlists are built from each screen's four string-array resources,
 * and each track is checked to exist as an asset under the playlist's folder. The tests walk the
 * shuffled order under each repeat mode, round-trip a playlist through PlaylistLoader save and
 * load, and cover the missing, broken and cancelled paths of both the loader and the builder.
 */
package quasatix.five.books.of.moses.part2;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private int array(String name) {
        return context.getResources().getIdentifier(name, "array", context.getPackageName());
    }

    /**
     * The id "<screen>/playlist_<screen>" is set before the tracks are added; the loaded copy
     * later reports folder "Audio615881", the assets directory that holds the tracks.
     */
    private Playlist build(String screen) {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.id = screen + "/playlist_" + screen;
        return builder.withTracks(context, array(screen + "_track_files"), array(screen + "_track_titles"),
                array(screen + "_track_descriptions"), array(screen + "_track_types")).build();
    }

    private Playlist screen81() {
        return build("Audio615881");
    }

    private static List<String> urls(Playlist p) {
        List<String> urls = new ArrayList<String>();
        for (int i = 0; i < p.size(); i++) {
            urls.add(p.urlAt(i));
        }
        return urls;
    }

    @Test
    public void eachScreenBuildsItsTracksInOrderAndExpandsItsPlaylistFile() throws Exception {
        for (String screen : new String[]{"Audio615881", "Audio615882", "Audio615883", "Audio615891"}) {
            Playlist p = build(screen);
            assertTrue(Playlist.isExpandable(context, array(screen + "_track_types"), array(screen + "_track_files")));
            for (int i = 0; i < p.size(); i++) {
                // open throws when an asset is missing, so this fails for any track file that is
                // not under the playlist's folder.
                context.getAssets().open(p.folder + "/" + p.urlAt(i)).close();
            }
        }
        Playlist p81 = screen81();
        assertEquals(Arrays.asList("genesis.mp3", "exodus.mp3", "leviticus.mp3", "numbers.mp3"), urls(p81));
        assertEquals("Numbers", p81.itemAt(3).title);
        assertTrue(p81.itemAt(3).isAsset());
    }

    @Test
    public void shuffledOrderIsFollowedByAdvanceAndPreviousUnderEachRepeatMode() {
        Playlist p = screen81();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        List<Integer> played = new ArrayList<Integer>();
        // advance returns false once the order is used up under the default repeat mode, so the
        // loop records each index exactly once, in shuffled order.
        while (p.advance(Playlist.AdvanceReason.MANUAL)) {
            played.add(p.currentIndex());
        }
        assertEquals(4, played.size());
        assertTrue(played.containsAll(Arrays.asList(0, 1, 2, 3)));
        assertNotEquals(Arrays.asList(0, 1, 2, 3), played);
        assertEquals(played.get(3).intValue(), p.currentIndex());

        // previous steps back through the shuffled order, from played[3] to played[2].
        p.previous();
        assertEquals(played.get(2).intValue(), p.currentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK, a COMPLETION advance stays on the same track and still reports true.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETION));
        assertEquals(played.get(2).intValue(), p.currentIndex());
        // Under ALL_TRACKS, two manual advances go from played[2] to played[3] and then wrap to
        // played[0]; previous from played[0] wraps back to played[3].
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.advance(Playlist.AdvanceReason.MANUAL);
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(played.get(0).intValue(), p.currentIndex());
        p.previous();
        assertEquals(played.get(3).intValue(), p.currentIndex());
    }

    @Test
    public void savedPlaylistLoadsBackWithModesIndexAndSaveTime() throws Exception {
        Playlist p = screen81();
        p.ownerName = "quasatix.five.books.of.moses.part2.Audio615881";
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(2);
        p.itemAt(1).artist = "Moses Readers";
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
        saver.save(context, "Audio615881_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Audio615881_playlist.json");
        // save records the file's time in lastModified, and load reads back the same value; the
        // artist edit checks that per-item fields survive the round trip.
        assertTrue(saver.lastModified > 0);
        assertEquals(saver.lastModified, loader.lastModified);
        Playlist q = loader.buildPlaylist(context);
        assertTrue(q.matches(p));
        assertEquals(p.ownerName, q.ownerName);
        assertEquals("Audio615881", q.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
        assertEquals(2, q.currentIndex());
        assertEquals(urls(p), urls(q));
        for (int i = 0; i < p.size(); i++) {
            assertTrue(q.itemAt(i).matches(p.itemAt(i)));
        }
        assertEquals("Moses Readers", q.itemAt(1).artist);
    }

    @Test
    public void missingOrBrokenFileIsReported() throws Exception {
        try {
            // A missing file throws FileNotFoundException, while a truncated JSON file loads
            // without throwing but marks the loader failed, and buildPlaylist then gives null.
            new Playlist.PlaylistLoader().load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
        out.write("{\"tracks\":".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "broken.json");
        assertTrue(loader.isFailed());
        assertNull(loader.buildPlaylist(context));
    }

    @Test
    public void cancelStopsLoadAndExpansion() throws Exception {
        new Playlist.PlaylistLoader(screen81()).save(context, "Audio615881_playlist.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // With the state set to CANCELLED before load, nothing is read: lastModified stays 0 and
        // no playlist is built.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(context, "Audio615881_playlist.json");
        assertTrue(loader.isCancelled());
        assertEquals(0, loader.lastModified);
        assertNull(loader.buildPlaylist(context));

        Playlist.Builder expander = new Playlist.Builder("Audio615881/playlist_Audio615881", "Moses");
        expander.context = context;
        // After cancel, addTracks leaves a builder whose build gives null; the file names stand in
        // for the titles and descriptions too.
        expander.cancel();
        String[] files = context.getResources().getStringArray(R.array.Audio615881_track_files);
        assertNull(expander.addTracks(files, files, files,
                context.getResources().getStringArray(R.array.Audio615881_track_types)).build());
        assertTrue(expander.isCancelled());
    }
}
