package quasatix.five.books.of.moses.part2;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Base of the tasks that fetch a track's info for the track-info dialog; the screens keep the
 * running one so that they can cancel it. Also reads ID3v2.3/2.4 tags for the tag tasks.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    private static final String[] CHARSETS = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};

    /**
     * Reads the ID3v2 tag at the start of in. Null if there is no v2.3/2.4 tag or it holds no artist,
     * album or year.
     */
    static TrackInfo readTags(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        data.readFully(header);
        int version = header[3];
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || (version != 3 && version != 4)) {
            return null;
        }
        byte[] tag = new byte[syncsafe(header, 6)];
        data.readFully(tag);

        int pos = 0;
        if ((header[5] & 0x40) != 0) {
            // The extended header's size leaves itself out in v2.3 and counts itself in v2.4.
            pos = version == 3 ? int32(tag, 0) + 4 : syncsafe(tag, 0);
        }
        TrackInfo info = null;
        while (pos + 10 <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, 4, "ISO-8859-1");
            int size = version == 3 ? int32(tag, pos + 4) : syncsafe(tag, pos + 4);
            pos += 10;
            if (size < 1 || pos + size > tag.length) {
                break;
            }
            if (id.equals("TPE1") || id.equals("TALB") || id.equals("TYER") || id.equals("TDRC")) {
                String text = text(tag, pos, size);
                if (info == null) {
                    info = new TrackInfo();
                }
                if (id.equals("TPE1")) {
                    info.artist = text;
                } else if (id.equals("TALB")) {
                    info.album = text;
                } else {
                    // TDRC is a timestamp such as 2001-05-30; the year is its start.
                    info.year = text.length() > 4 ? text.substring(0, 4) : text;
                }
            }
            pos += size;
        }
        return info;
    }

    /**
     * A text frame's first value, in the encoding its first byte names.
     */
    private static String text(byte[] tag, int pos, int size) {
        String text = new String(tag, pos + 1, size - 1, Charset.forName(CHARSETS[tag[pos] & 3]));
        int end = text.indexOf('\0');
        return end < 0 ? text : text.substring(0, end);
    }

    private static int syncsafe(byte[] b, int pos) {
        return (b[pos] & 0x7f) << 21 | (b[pos + 1] & 0x7f) << 14 | (b[pos + 2] & 0x7f) << 7 | (b[pos + 3] & 0x7f);
    }

    private static int int32(byte[] b, int pos) {
        return (b[pos] & 0xff) << 24 | (b[pos + 1] & 0xff) << 16 | (b[pos + 2] & 0xff) << 8 | (b[pos + 3] & 0xff);
    }
}
