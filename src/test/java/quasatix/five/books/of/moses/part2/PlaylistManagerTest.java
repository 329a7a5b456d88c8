/*
 * Robolectric tests that drive the playlist manager services by calling onHandleIntent directly on
 * the test thread, so each action has finished when the call returns. Results are read three ways:
 * from the managers' static playlist accessors, from their status readers, and from Audio615881's
 * local broadcasts. The receiver registered in setUp collects those broadcasts into received.
 * Broadcasts reach received only once the main looper is idled, which last, find and
 * assertPlayerTakes do before they look. Each test builds a template playlist, puts it where the
 * manager and the player can see it, then sends EXPAND, SAVE, LOAD or CANCEL intents and checks
 * what changed.
 */
package quasatix.five.books.of.moses.part2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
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

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio615881's manager in full; the other three only on the lines where they differ (their
 * loader and expander calls), through one expand, save and load.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * P is the prefix shared by every action, extra and broadcast name; M81 extends it for
     * Audio615881's broadcasts, e.g. M81 + "broadcast.ERROR".
     */
    private static final String P = "quasatix.five.books.of.moses.part2.";
    private static final String M81 = P + "Audio615881.PlaylistManager.";
    /**
     * Equals the file name that expand("Audio615881") builds (screen + "_playlist.json"), so a
     * later load reads exactly what the expand saved.
     */
    private static final String FILE = "Audio615881_playlist.json";
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContextWrapper wrapper = new ContextWrapper(context);
    /**
     * Filled in arrival order; an entry appears only after the main looper has run the delivery.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private Audio615881_PlaylistManager manager;
    private AudioService player;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // Only Audio615881's five broadcasts are listed, so the other managers' broadcasts are
        // never captured and their test checks state and status instead.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(M81 + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // create() runs onCreate, so the service is set up before the tests call its handlers by
        // hand.
        manager = Robolectric.buildService(Audio615881_PlaylistManager.class).create().get();
        player = Robolectric.buildService(AudioService.class).create().get();
        // The loaded playlist is static, so it is cleared here and every test starts with none.
        Audio615881_PlaylistManager.setLoadedPlaylist(null);
    }

    /**
     * Builds a playlist with only an id, name and owner, e.g. id
     * "Audio615881/playlist_Audio615881" and owner P + "Audio615881"; the managers expand it into
     * tracks.
     */
    private static Playlist template(String screen) {
        Playlist.Builder builder = new Playlist.Builder(screen + "/playlist_" + screen, screen);
        builder.ownerName = P + screen;
        return builder.build();
    }

    /** The stopped player holds the template; once expanded, it holds the expanded playlist. */
    private void assertPlayerTakes(Playlist template, Playlist expanded) {
        // Work the manager posted to the main looper must run before the player's playlist is
        // compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(template, expanded);
        assertSame(expanded, player.getPlaylist());
    }

    private int array(String name) {
        // Looks up a string-array resource id by name; getIdentifier gives 0 when no such array
        // exists.
        return context.getResources().getIdentifier(name, "array", context.getPackageName());
    }

    private Intent intent(String screen, String action, String filename) {
        // The action is built per screen, e.g. P + "Audio615881.PlaylistManager.action.LOAD",
        // while the FILENAME extra uses the shared prefix; filename may be null, as in the CANCEL
        // call.
        Intent intent = new Intent(P + screen + ".PlaylistManager.action." + action);
        intent.putExtra(P + "PlaylistManager.extra.FILENAME", filename);
        return intent;
    }

    private Intent expand(String screen) {
        // Carries the four track-array ids of the screen and sets SAVE_AFTER_EXPANDING, so one
        // call both expands the playlist and writes it to screen_playlist.json.
        Intent intent = intent(screen, "EXPAND", screen + "_playlist.json");
        intent.putExtra(P + "PlaylistManager.extra.FILES_RES_ID", array(screen + "_track_files"));
        intent.putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", array(screen + "_track_titles"));
        intent.putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", array(screen + "_track_descriptions"));
        intent.putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", array(screen + "_track_types"));
        intent.putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent last(String broadcast) {
        return find(broadcast, false);
    }

    private Intent find(String broadcast, boolean first) {
        // Idling first lets queued local broadcasts reach received. With first true, the first
        // match is kept, because found is set only while it is still null; with first false, every
        // match overwrites found, so the last one wins. Returns null when nothing matches.
        shadowOf(Looper.getMainLooper()).idle();
        Intent found = null;
        for (Intent i : received) {
            if (i.getAction().equals(M81 + "broadcast." + broadcast) && (found == null || !first)) {
                found = i;
            }
        }
        return found;
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() {
        Playlist template = template("Audio615881");
        Audio615881_PlaylistManager.setLoadedPlaylist(template);
        player.setPlaylist(template);
        // The template is both the loaded playlist and the player's, so the test can see that the
        // expansion replaces it in both places.
        manager.onHandleIntent(expand("Audio615881"));

        Playlist expanded = Audio615881_PlaylistManager.getLoadedPlaylist();
        assertPlayerTakes(template, expanded);
        // The four tracks come from Audio615881's arrays, and the owner name is carried over from
        // the template.
        assertEquals(4, expanded.size());
        assertEquals(P + "Audio615881", expanded.ownerName);
        assertEquals(expanded.id, last("PLAYLIST_EXPANDED").getStringExtra(P + "PlaylistManager.extra.PLAYLIST_ID"));
        assertEquals(FILE, last("PLAYLIST_SAVED").getStringExtra(P + "PlaylistManager.extra.FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Audio615881_PlaylistManager.readStatus(wrapper));

        // Clearing the loaded playlist forces the load to rebuild it from the saved file rather
        // than reuse the expanded one.
        Audio615881_PlaylistManager.setLoadedPlaylist(null);
        manager.onHandleIntent(Audio615881_PlaylistManager.createLoadIntent(context, FILE));

        Playlist loaded = Audio615881_PlaylistManager.getLoadedPlaylist();
        assertEquals(4, loaded.size());
        assertEquals("Numbers", loaded.itemAt(3).title);
        assertEquals(loaded.id, last("PLAYLIST_LOADED").getStringExtra(P + "PlaylistManager.extra.PLAYLIST_ID"));
        // After a successful load the status moves from SAVED to FRESH, and nothing is left marked
        // as running.
        assertEquals(PlaylistStatus.FRESH, Audio615881_PlaylistManager.readStatus(wrapper));
        assertFalse(Audio615881_PlaylistManager.isLoadingOrExpanding(wrapper));
    }

    @Test
    public void missingStaleOrAbsentPlaylistsAreReported() throws InterruptedException {
        // No file has been saved yet in this test, so the load answers NOT_FOUND.
        manager.onHandleIntent(Audio615881_PlaylistManager.createLoadIntent(context, FILE));
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(P + "PlaylistManager.extra.STATUS"));

        Audio615881_PlaylistManager.setLoadedPlaylist(template("Audio615881"));
        manager.onHandleIntent(intent("Audio615881", "SAVE", FILE));
        // The 5 ms sleep makes the file older than the 1 ms MAX_AGE_MILLISECS given below, so the
        // load answers STALE instead of loading.
        Thread.sleep(5);
        Intent stale = intent("Audio615881", "LOAD", FILE);
        stale.putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 1L);
        manager.onHandleIntent(stale);
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(P + "PlaylistManager.extra.STATUS"));

        Audio615881_PlaylistManager.setLoadedPlaylist(null);
        // With no loaded playlist there is nothing to save, so ERROR_SAVING is broadcast, and the
        // expansion that follows has no template and ends in ERROR_EXPANDING.
        manager.onHandleIntent(intent("Audio615881", "SAVE", FILE));
        assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(P + "PlaylistManager.extra.STATUS"));
        manager.onHandleIntent(expand("Audio615881"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio615881_PlaylistManager.readStatus(wrapper));
    }

    @Test
    public void cancelStopsTheNextLoadAndExpand() {
        Playlist template = template("Audio615881");
        Audio615881_PlaylistManager.setLoadedPlaylist(template);
        // CANCEL goes through onStartCommand, unlike the other actions; the test expects it to
        // cancel both the next load and the next expand.
        manager.onStartCommand(intent("Audio615881", "CANCEL", null), 0, 1);

        manager.onHandleIntent(Audio615881_PlaylistManager.createLoadIntent(context, FILE));
        assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(P + "PlaylistManager.extra.STATUS"));
        // Clearing the list means find("ERROR", true) sees only the errors from the expand, not
        // the earlier CANCELLED_LOADING.
        received.clear();
        manager.onHandleIntent(expand("Audio615881"));
        assertEquals("CANCELLED_EXPANDING", find("ERROR", true).getStringExtra(P + "PlaylistManager.extra.STATUS"));
        // A cancelled expansion leaves the same template object in place.
        assertSame(template, Audio615881_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void theOtherManagersExpandSaveAndLoadThroughTheirOwnNames() {
        // The other managers name their accessors differently (shared or current playlist,
        // getStatus or readStatus), and their arrays give 2, 2 and 3 tracks.
        Audio615882_PlaylistManager m82 = Robolectric.buildService(Audio615882_PlaylistManager.class).create().get();
        Playlist template = template("Audio615882");
        Audio615882_PlaylistManager.setSharedPlaylist(template);
        player.setPlaylist(template);
        m82.onHandleIntent(expand("Audio615882"));
        assertPlayerTakes(template, Audio615882_PlaylistManager.getSharedPlaylist());
        assertEquals(PlaylistStatus.SAVED, Audio615882_PlaylistManager.getStatus(wrapper));
        Audio615882_PlaylistManager.setSharedPlaylist(null);
        m82.onHandleIntent(Audio615882_PlaylistManager.createLoadIntent(context, "Audio615882_playlist.json"));
        assertEquals(2, Audio615882_PlaylistManager.getSharedPlaylist().size());
        assertEquals(P + "Audio615882", Audio615882_PlaylistManager.getSharedPlaylist().ownerName);

        Audio615883_PlaylistManager m83 = Robolectric.buildService(Audio615883_PlaylistManager.class).create().get();
        template = template("Audio615883");
        Audio615883_PlaylistManager.setCurrentPlaylist(template);
        player.setPlaylist(template);
        m83.onHandleIntent(expand("Audio615883"));
        assertPlayerTakes(template, Audio615883_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.SAVED, Audio615883_PlaylistManager.getStatus(wrapper));
        Audio615883_PlaylistManager.setCurrentPlaylist(null);
        m83.onHandleIntent(Audio615883_PlaylistManager.createLoadIntent(context, "Audio615883_playlist.json"));
        assertEquals(2, Audio615883_PlaylistManager.getCurrentPlaylist().size());

        Audio615891_PlaylistManager m91 = Robolectric.buildService(Audio615891_PlaylistManager.class).create().get();
        template = template("Audio615891");
        Audio615891_PlaylistManager.setCurrentPlaylist(template);
        player.setPlaylist(template);
        m91.onHandleIntent(expand("Audio615891"));
        assertPlayerTakes(template, Audio615891_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.SAVED, Audio615891_PlaylistManager.readStatus(wrapper));
        Audio615891_PlaylistManager.setCurrentPlaylist(null);
        m91.onHandleIntent(Audio615891_PlaylistManager.createLoadIntent(context, "Audio615891_playlist.json"));
        assertEquals(3, Audio615891_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(PlaylistStatus.FRESH, Audio615891_PlaylistManager.readStatus(wrapper));
    }

    @Test
    public void aFileThatIsNoPlaylistIsAnErrorNotALoadThatNeverEnds() throws Exception {
        // The file holds text that is not a playlist, so the load must end in ERROR_LOADING and
        // clear the loading state rather than stay marked busy.
        FileOutputStream out = context.openFileOutput("Audio615891_playlist.json", Context.MODE_PRIVATE);
        out.write("no playlist".getBytes("UTF-8"));
        out.close();
        Audio615891_PlaylistManager m91 = Robolectric.buildService(Audio615891_PlaylistManager.class).create().get();
        m91.onHandleIntent(Audio615891_PlaylistManager.createLoadIntent(context, "Audio615891_playlist.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio615891_PlaylistManager.readStatus(wrapper));
        assertFalse(Audio615891_PlaylistManager.isLoadingOrExpanding(wrapper));
    }
}
