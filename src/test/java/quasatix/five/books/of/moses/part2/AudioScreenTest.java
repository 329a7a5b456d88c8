/*
 * Drives each of four playlist activities under Robolectric, one parameter row per screen, through
 * listing, playback, buttons, menus, dialogs, permissions, offline saving and navigation. setUp
 * starts a local HTTP server, writes the screen's playlist file with the screen's own resource
 * tracks followed by a remote track and a live-stream track that point at that server, and then
 * launches the activity. Every click or menu pick is followed by Phone.run, which delivers started
 * service intents and drains the main looper before anything is asserted. tearDown stops the
 * server and destroys whichever activity controller is current, including one replaced by a
 * restart inside a test.
 */
package quasatix.five.books.of.moses.part2;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSeekBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each playlist screen as a user meets it. Its saved playlist holds its own tracks, then a remote
 * file and a live stream served on 127.0.0.1, as a playlist file could list them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * Package prefix that turns a screen's simple name into its activity class name, for example P
     * + "Audio615883".
     */
    private static final String P = "quasatix.five.books.of.moses.part2.";

    /**
     * Each row gives an activity's simple name and the artist that the info dialog must show for
     * that screen's first track; "{0}" labels each run by screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio615881", "Moses Readers"}, {"Audio615882", "Moses Readers"}, {"Audio615883", "Tone Choir"},
                {"Audio615891", "Tone Choir"}});
    }

    private final String screen;
    private final String artist;
    /**
     * A new Phone for every test, so the media info, bound services and start ids from one test
     * never carry into the next.
     */
    private Phone phone;
    private HttpServer server;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /**
     * Number of tracks the screen's own resources produce; the remote track sits at position
     * ownTracks and the live track at ownTracks + 1.
     */
    private int ownTracks;

    public AudioScreenTest(String screen, String artist) {
        this.screen = screen;
        this.artist = artist;
    }

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        // Port 0 lets the system pick a free port, which is read back when the track URLs are
        // built; backlog 0 keeps the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every screen's remote track serves the same asset bytes from Audio615881, whichever
        // screen is under test.
        final byte[] mp3 = read(phone.app.getAssets().open("Audio615881/genesis.mp3"));
        server.createContext("/remote.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Sending the exact length announces a fixed-length body, so the client sees the whole
            // MP3 end after mp3.length bytes.
            exchange.sendResponseHeaders(200, mp3.length);
            exchange.getResponseBody().write(mp3);
            exchange.close();
        });
        // No handler is registered for /live itself; the live-info test later expects 12, 9 and
        // "Psalm 23" taken from this page.
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>12,1,40,100,9,128,Psalm 23</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();

        Context context = phone.app;
        // For "Audio615883" this gives "615883", which becomes the end of the playlist id.
        String number = screen.substring("Audio".length());
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.id = screen + "/playlist_1060029_725917_" + number;
        builder.ownerName = P + screen;
        // Four parallel lists of files, titles, descriptions and types, read from string-array
        // resources such as "Audio615881_track_files"; an unknown name resolves to id 0, and
        // getStringArray then throws.
        List<String>[] arrays = new List[4];
        String[] names = {"_track_files", "_track_titles", "_track_descriptions", "_track_types"};
        for (int i = 0; i < 4; i++) {
            arrays[i] = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(
                    context.getResources().getIdentifier(screen + names[i], "array", context.getPackageName()))));
        }
        // Builds a separate playlist from the same four resources only to read its size, so
        // ownTracks counts built tracks rather than array entries.
        ownTracks = new Playlist.Builder(builder.id, "own").withTracks(context,
                id(screen + names[0]), id(screen + names[1]), id(screen + names[2]), id(screen + names[3])).build().size();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Appends at the same positions in all four lists so the remote and live entries stay
        // aligned, typed REMOTE and LIVE_STREAM.
        arrays[0].addAll(Arrays.asList(base + "/remote.mp3", base + "/live"));
        arrays[1].addAll(Arrays.asList("Remote reading", "Live reading"));
        arrays[2].addAll(Arrays.asList("From the server", "On air"));
        arrays[3].addAll(Arrays.asList("REMOTE", "LIVE_STREAM"));
        String[][] a = new String[4][];
        for (int i = 0; i < 4; i++) {
            a[i] = arrays[i].toArray(new String[0]);
        }
        // The file is written before start(), so it already exists when the activity is created.
        new Playlist.PlaylistLoader(builder.addTracks(a[0], a[1], a[2], a[3]).build())
                .save(context, screen + "_playlist.json");
        start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Walks the activity back through its lifecycle to destroyed; after a restart this is the
        // newer controller.
        controller.pause().stop().destroy();
    }

    /**
     * Resource id of a string array by name, or 0 when there is none.
     */
    private int id(String array) {
        return phone.app.getResources().getIdentifier(array, "array", phone.app.getPackageName());
    }

    private void start() throws Exception {
        // The activity class is found by name, so each parameter row must name a real Activity
        // subclass in the package.
        Class<? extends Activity> cls = Class.forName(P + screen).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume; phone.run then delivers
        // whatever services it started or bound on the way.
        controller = Robolectric.buildActivity(cls, new Intent(phone.app, cls)).setup();
        activity = controller.get();
        phone.run();
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1, then closes it.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Under Robolectric the list has no size until it is measured and laid out; at 1000 by 4000
     * pixels the adapter binds the rows that fit, so row lookups find view holders.
     */
    private RecyclerView list() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    private View row(int position) {
        // Lays the list out again on every call; a position that is not bound after layout gives
        // null and fails here.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowStatus(int position) {
        return ((TextView) row(position).findViewById(R.id.audio_status)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        phone.run();
    }

    /**
     * A new menu each call, created and then prepared, so checked states reflect the activity's
     * current state and not an earlier menu.
     */
    private Menu options() {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void menu(int id) {
        // findItem returns null for an id the menu lacks, and the activity then receives null.
        activity.onOptionsItemSelected(options().findItem(id));
        phone.run();
    }

    /** Long-presses a row and picks the entry of the given menu group. */
    private void rowMenu(int position, int group) {
        // Only the first item whose group id matches is selected.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                phone.run();
                return;
            }
        }
        throw new AssertionError("no entry of group " + group + " for row " + position);
    }

    /**
     * The AudioService instance Phone created and bound, so its state is what the screen changed.
     */
    private AudioService player() {
        return phone.service(AudioService.class);
    }

    /** Lets the fetch run until the info dialog shows a title with the given text. */
    private void awaitInfo(String title) {
        // Up to 200 rounds of phone.run; if the title never appears it returns quietly and the
        // assertions that follow fail instead.
        for (int i = 0; i < 200; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.findViewById(R.id.title_text) != null && dialogText(R.id.title_text).contains(title)) {
                return;
            }
            phone.run();
        }
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void listsTracksAndTapPlaysWithTitleAndTimes() {
        // Own tracks plus the appended remote and live tracks.
        assertEquals(ownTracks + 2, list().getAdapter().getItemCount());
        String title = ((TextView) row(0).findViewById(R.id.audio_title)).getText().toString();

        row(0).performClick();
        phone.run();

        assertEquals(AudioService.PlayerState.Playing, player().getPlayerState());
        assertEquals(title, text(R.id.track_title));
        // Phone reports every source as 30000 ms long, shown as "0:30".
        assertEquals("0:30", text(R.id.time_total));
        assertEquals(activity.getString(R.string.row_playing), rowStatus(0));
    }

    @Test
    public void buttonsAndMenuPauseSeekSkipAndStop() {
        row(0).performClick();
        phone.run();

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player().getPlayerState());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, player().getPlayerState());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        ShadowSeekBar seek = shadowOf(seekBar);
        // fromUser true stands for a drag by the user; 12000 ms shows as "0:12".
        seek.getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        phone.run();
        assertEquals(12000, player().getPosition());
        assertEquals("0:12", text(R.id.time_current));

        // From track 0, next moves to 1 and prev returns to 0.
        click(R.id.next);
        assertEquals(1, player().getPlaylist().currentIndex());
        click(R.id.prev);
        assertEquals(0, player().getPlaylist().currentIndex());

        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player().getPlayerState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreRememberedAtTheNextStart() throws Exception {
        click(R.id.indicator_shuffle);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

        // Restarts only the activity; the playlist file and the service Phone holds stay, so the
        // checks below see what was kept.
        controller.pause().stop().destroy();
        start();

        Menu options = options();
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);
    }

    @Test
    public void shareSendsThePlayingTrack() {
        row(0).performClick();
        phone.run();
        menu(R.id.share);

        // The share intent is the next activity started after the menu pick.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(activity.getString(R.string.listening_to, text(R.id.track_title)),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTagsOfAnAssetAndTheStatusOfALiveStream() {
        // The group 6 entry on row 0 opens the track info; awaitInfo("") accepts any title,
        // because every string contains "".
        rowMenu(0, 6);
        awaitInfo("");
        assertEquals(artist, dialogText(R.id.artist_text));

        // Robolectric prepares a managed dialog only when it creates it; a phone prepares it on each show.
        activity.removeDialog(2);
        // Position ownTracks + 1 is the live-stream row.
        rowMenu(ownTracks + 1, 6);
        awaitInfo("Psalm 23");
        // The listener line must be the metadata_current_listeners text formatted with 12 and 9.
        assertTrue(dialogText(R.id.shoutcast_text).contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(dialogText(R.id.title_text).contains("Psalm 23"));
    }

    @Test
    public void soundsAreSetOnlyAfterThePermissionsAreGiven() {
        // Mounted storage plus an errored WRITE_SETTINGS op, so picking the sound must first send
        // the user to the settings screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        rowMenu(0, 2);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.run();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Allowing the op and delivering the settings result leads to a request for
        // WRITE_EXTERNAL_STORAGE; until that is granted the default notification sound stays
        // unset.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        phone.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));

        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered with request code 2, and the sound is set only once the grant
        // arrives.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        phone.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void savedForOfflineTheRowShowsItAndDeleteRemovesIt() {
        int remote = ownTracks;
        // The group 12 entry saves the remote track; the cache named "audio_cache.dat" maps its
        // URL to the saved file's path.
        rowMenu(remote, 12);
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        String path = cache.getPath(((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(remote)).url);
        assertTrue(new File(path).exists());
        assertEquals(activity.getString(R.string.row_saved_offline), rowStatus(remote));

        // The group 19 entry deletes the saved copy, which removes both the file and the row's
        // status text.
        rowMenu(remote, 19);
        assertFalse(new File(path).exists());
        assertEquals("", rowStatus(remote));
    }

    @Test
    public void refreshExpandsThePlaylistFromItsFile() {
        menu(R.id.refresh);
        // After a refresh only the tracks the file produces remain, and the two appended entries
        // are gone.
        assertEquals(ownTracks, list().getAdapter().getItemCount());
    }

    @Test
    public void menuReachesTheOtherScreensAboutAndSettings() {
        Menu options = options();
        List<String> reached = new ArrayList<>();
        // Only items that return true and start an activity with a component are counted, in menu
        // order, and the result must equal the expected list minus the current screen.
        for (int i = 0; i < options.size(); i++) {
            MenuItem item = options.getItem(i);
            Intent started = activity.onOptionsItemSelected(item) ? shadowOf(activity).getNextStartedActivity() : null;
            if (started != null && started.getComponent() != null) {
                reached.add(started.getComponent().getShortClassName());
            }
        }
        List<String> expected = new ArrayList<>(Arrays.asList(".Audio615881", ".Audio615882", ".Audio615883",
                ".Audio615891", ".AndromoAboutActivity", ".AndromoPreferencesActivity"));
        expected.remove("." + screen);
        assertEquals(expected, reached);
    }
}
