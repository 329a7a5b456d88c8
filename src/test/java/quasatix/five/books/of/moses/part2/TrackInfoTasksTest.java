/*
 * Runs the three AsyncTasks behind the track-info dialog and waits for each with finish. The
 * inputs are a bundled asset, an ID3v2.4 tag built byte by byte, and Shoutcast status pages, all
 * served from a local HttpServer. Every value a callback hands back is appended to results, so the
 * asserts read them by position. The id3, frame and syncsafe helpers assemble the tag bytes.
 */
package quasatix.five.books.of.moses.part2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The track-info dialog's fetches: ID3 tags of a sample asset and of a remote file, and a live stream's
 * Shoutcast status page, each served or written by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Started by serve, one per test, and stopped after each test.
     */
    private HttpServer server;
    private final List<Object> results = new ArrayList<>();

    @After
    public void stopServer() {
        // Null when the test served nothing, as in assetTags.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void assetTags() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio615881/genesis.mp3");

        finish(new AssetFetchTask(results::add).execute(asset));

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Moses Readers", info.artist);
        assertEquals("Five Books of Moses", info.album);
        assertEquals("2019", info.year);
    }

    @Test
    public void remoteTagsV24() throws Exception {
        // A frame of 200 bytes only reads right with v2.4's syncsafe sizes; TDRC's year is its start.
        String album = new String(new char[199]).replace('\0', 'a');
        // The TALB frame's size is 199 characters plus the encoding byte, which is 200. Syncsafe
        // writes 200 as 0,0,1,72; a plain big-endian reader would take 328 instead. Encoding 3
        // marks UTF-8 text in ID3v2.4.
        byte[] mp3 = id3(4, frame(4, "TALB", 3, album.getBytes(StandardCharsets.UTF_8)),
                frame(4, "TDRC", 3, "2001-05-30".getBytes(StandardCharsets.UTF_8)));
        serve("/track.mp3", 200, mp3);

        finish(new StreamFetchTask(results::add).execute(url("/track.mp3")));

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals(album, info.album);
        assertEquals("2001", info.year);
        // No artist frame is written, so artist comes back as an empty string.
        assertEquals("", info.artist);
    }

    @Test
    public void statusPage() throws Exception {
        // Only /7.html is served, so the task has to fetch that page on the stream's host and
        // port. The body's fields map in order to current, online, peak, max, unique and bitrate,
        // and the title keeps its own comma.
        serve("/7.html", 200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,500,9,128,Psalms, live</body></html>"
                .getBytes(StandardCharsets.UTF_8));
        String stream = url("/;stream.mp3");

        finish(new StreamStatusTask(new Recorder()).execute(stream));

        assertEquals(stream, results.get(0));
        assertEquals(200, results.get(1));
        StreamStatus status = (StreamStatus) results.get(2);
        assertEquals(12, status.currentListeners);
        assertEquals(1, status.online);
        assertEquals(40, status.peakListeners);
        assertEquals(500, status.maxListeners);
        assertEquals(9, status.uniqueListeners);
        assertEquals(128, status.bitrate);
        assertEquals("Psalms, live", status.getTitle());
    }

    @Test
    public void unreadableStatusPage() throws Exception {
        serve("/7.html", 200, "<html><body>Stream offline</body></html>".getBytes(StandardCharsets.UTF_8));
        String stream = url("/");

        finish(new StreamStatusTask(new Recorder()).execute(stream));

        assertEquals(stream, results.get(0));
        // A page with no status fields gives code -3 and the shared StreamStatus.none() instance.
        assertEquals(-3, results.get(1));
        assertSame(StreamStatus.none(), results.get(2));
    }

    /**
     * Records the url, then the code, then the status, which places them at indices 0, 1 and 2.
     */
    private class Recorder implements StreamStatusTask.LoadCallback {
        @Override
        public void onResult(String url, int code) {
            results.add(url);
            results.add(code);
        }

        @Override
        public void onStatus(StreamStatus status) {
            results.add(status);
        }
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get waits up to 10 s for the background work and throws on timeout; onPostExecute is
        // posted to the main looper, so idling delivers the callback.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void serve(String path, int code, byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** An ID3v2 tag of the frames, then a few bytes of MPEG audio. */
    private static byte[] id3(int version, byte[]... frames) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            body.write(frame, 0, frame.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is "ID3", the major version, revision 0 and flags 0, followed by the syncsafe
        // size of the frames alone, not counting the 10-byte header.
        out.write(new byte[]{'I', 'D', '3', (byte) version, 0, 0}, 0, 6);
        out.write(syncsafe(body.size()), 0, 4);
        out.write(body.toByteArray(), 0, body.size());
        out.write(new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64, 0, 0, 0, 0}, 0, 8);
        return out.toByteArray();
    }

    private static byte[] frame(int version, String id, int encoding, byte[] text) {
        // The size counts the encoding byte. The frame is a 4-byte id, 4-byte size and 2 flag
        // bytes left zero, then the encoding at offset 10 and the text from 11, with no
        // terminator.
        int size = text.length + 1;
        byte[] frame = new byte[10 + size];
        System.arraycopy(id.getBytes(StandardCharsets.ISO_8859_1), 0, frame, 0, 4);
        // Version 4 uses syncsafe sizes; any other version uses a plain 32-bit big-endian size, as
        // ID3v2.3 does.
        byte[] length = version == 4 ? syncsafe(size) : new byte[]{(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size};
        System.arraycopy(length, 0, frame, 4, 4);
        frame[10] = (byte) encoding;
        System.arraycopy(text, 0, frame, 11, text.length);
        return frame;
    }

    private static byte[] syncsafe(int n) {
        // Puts 7 bits in each byte with the top bit always clear, so sizes up to 2^28 - 1 fit;
        // e.g. 200 becomes 0, 0, 1, 72.
        return new byte[]{(byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)};
    }
}
