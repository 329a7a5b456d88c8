/*
 * Holds a fixed list of tracks, a current track index (-1 for none) and a permutation of the
 * indexes that serves as the play order when shuffling. advance and previous walk either that
 * permutation or the plain index order, depending on shuffleMode. Builder collects tracks from
 * resource arrays and expands M3U playlist files from the assets. PlaylistLoader saves the state
 * as JSON and rebuilds it through Builder. Builder and PlaylistLoader each keep a volatile
 * LoaderState that another thread may set to CANCELLED. Once it is cancelled, moveTo refuses every
 * later change, so a cancel is final.
 */
package quasatix.five.books.of.moses.part2;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A screen's tracks with the current track, the play order (sequential or shuffled) and the
 * repeat mode. Built by {@link Builder}; written to and read from app storage by
 * {@link PlaylistLoader}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Where a playlist came from. */
    public enum PlaylistSource { AUTOMATIC }

    /** Why the playlist moves on: the user asked for the next track, or the current one ended. */
    public enum AdvanceReason { MANUAL, COMPLETION }

    /** Shared by every shuffle; see {@link #ensureInitialized()}. */
    private static Random random;

    /** Storage key, "Folder/playlist_...": the part before the last '/' is the asset folder. */
    public String id;
    public String name;
    /** Class name of the activity that owns the playlist. */
    public String ownerName;
    /** Asset folder the tracks' file names are relative to, or null. */
    public String folder;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not set by the constructor and not saved by PlaylistLoader, so every new or loaded playlist
     * starts as Stopped. PlaylistAdapter reads it to label the current row.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    /** The shuffled play order: track indexes. Followed only in SHUFFLE mode. */
    private final int[] order;
    /**
     * An index into items, not a position in play order. setCurrentIndex stores any value; an
     * out-of-range one then acts as no current track in currentItem, positionOf and advance.
     */
    private int currentIndex;

    private Playlist(Builder builder) {
        id = builder.id;
        name = builder.name;
        ownerName = builder.ownerName;
        source = builder.source;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        // Derived from id once here, so assigning id later does not change folder.
        folder = folderOf(id);
        // The builder's list is copied, so tracks added to the builder afterwards do not reach
        // this playlist. No method changes the track list after construction.
        items = new ArrayList<AudioItem>(builder.items);
        // Starts as the identity order 0..n-1, e.g. [0,1,2] for three tracks. Its length always
        // equals the track count, and shuffle only swaps entries, so it stays a permutation of
        // every index.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // A stored index outside the tracks becomes -1; for example, index 5 with 3 tracks means
        // no current track.
        currentIndex = isValidIndex(builder.currentIndex) ? builder.currentIndex : -1;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The order is shuffled only at construction or by an explicit shuffle call. Setting
            // shuffleMode to SHUFFLE later follows whatever order is stored, which is the identity
            // order if shuffle was never called.
            shuffle();
        }
    }

    /** The part of a storage key before its last '/', or null. */
    private static String folderOf(String id) {
        int slash = id != null ? id.lastIndexOf('/') : -1;
        // Requiring slash > 0 rejects a key that starts with '/': "Music/playlist_a" gives
        // "Music", "a/b/c" gives "a/b", and both "/x" and "x" give null.
        return slash > 0 ? id.substring(0, slash) : null;
    }

    /**
     * Creates the random source that shuffles use, once.
     */
    public static synchronized void ensureInitialized() {
        // Synchronized so that two threads making the first shuffle at once create only one
        // Random.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when a screen's track arrays hold a playlist file, which must be expanded into its tracks.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Only pairs up to the shorter array are checked. valueOf throws IllegalArgumentException
        // for a type string that names no TrackType.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Returns null for an invalid index. */
    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String urlAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.url : null;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /** -1 when no track is current. */
    public int currentIndex() {
        return currentIndex;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    /** Index of this very item object, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares identity, so an equal but distinct AudioItem, such as one rebuilt from
            // JSON, gives -1.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null url matches the first track
            // whose url is null.
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /** True when other is the same list, that is it has the same storage key. */
    public boolean matches(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** True when other has the same shuffled play order. */
    public boolean sameOrder(Playlist other) {
        // Compares only the permutation arrays, whatever the shuffle modes are, so two unshuffled
        // playlists of the same size match.
        return other != null && Arrays.equals(order, other.order);
    }

    /** True when other is this very object. */
    public boolean isSameAs(Playlist other) {
        return this == other;
    }

    /**
     * Makes a new random play order, different from the last one when there are two tracks or more.
     */
    public void shuffle() {
        ensureInitialized();
        // The snapshot lets the loop below reject a result that equals the previous order.
        int[] before = order.clone();
        do {
            // A Fisher–Yates pass: each position i swaps with a random j in 0..i. The current
            // track index is not touched, so the same track stays current at a new position.
            for (int i = order.length - 1; i > 0; i--) {
                int j = random.nextInt(i + 1);
                int t = order[i];
                order[i] = order[j];
                order[j] = t;
            }
        } while (order.length > 1 && Arrays.equals(order, before));
    }

    /**
     * Moves to the next track in play order. A finished track repeats in ONE_TRACK mode; past the
     * last track the list starts over unless repeat is OFF. Returns false when there is no next track.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // In ONE_TRACK mode a finished track stays current, and true tells the caller to play it
        // again. A MANUAL advance still moves on.
        if (reason == AdvanceReason.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no valid current track, positionOf gives -1, so the first track in play order comes
        // next. Example with SHUFFLE order [2,0,1] and current track 0: position 1+1=2, so the
        // current track becomes order[2]=1. From track 1 the next position is 3, which wraps to 0
        // (track 2) unless repeat is OFF.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                // With repeat OFF, reaching the end leaves currentIndex unchanged.
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the track before the current one in play order. Before the first track it goes to
     * the last unless repeat is OFF, which stays on the first.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // With no current track the position is -1-1=-2, which takes the same branch as stepping
        // back from the first track: track position 0 when repeat is OFF, otherwise the last
        // position.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.OFF ? 0 : items.size() - 1;
        }
        currentIndex = trackAt(position);
    }

    /** Place of a track in play order, or -1. */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        for (int p = 0; p < order.length; p++) {
            if (order[p] == index) {
                return p;
            }
        }
        // Not reached while order is a permutation of every index, which the constructor and
        // shuffle keep it.
        return -1;
    }

    private int trackAt(int position) {
        // Reverses positionOf: outside SHUFFLE a position is the track index itself.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Builds a playlist from a screen's track arrays, expanding playlist files in the assets into
     * the tracks they list. The asset folder is the part of {@link #id} before its last '/'.
     * Another thread may cancel a build at any time.
     */
    public static class Builder {
        /** Reads playlist files from the assets. */
        public Context context;
        public String id;
        public String ownerName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private int currentIndex = -1;
        /**
         * Volatile so that a cancel from another thread is seen by the isCancelled checks in the
         * loops. Changes go through the synchronized moveTo and cancel.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.STARTED;

        /**
         * Leaves id null, so playlist files are opened from the asset root and the built playlist
         * has no folder.
         */
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Leaves context null, so addTracks can expand a PLAYLIST entry only after withTracks or a
         * direct assignment sets it. PlaylistLoader uses this constructor and adds tracks straight
         * into items.
         */
        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the four parallel resource arrays: file names, titles, descriptions
         * and track types.
         */
        public Builder withTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            // Replaces any context given earlier.
            this.context = context;
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /**
         * Adds one track per entry, or, for a PLAYLIST entry, the tracks its file lists.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled builder adds nothing. Any other state moves to RUNNING, so a second call
            // after FINISHED or FAILED runs again and appends to the tracks already there.
            if (!moveTo(PlaylistLoader.LoaderState.RUNNING)) {
                return this;
            }
            try {
                // The loop runs to the length of files, so the titles, descriptions and types
                // arrays must be at least as long; a shorter one throws
                // ArrayIndexOutOfBoundsException. An unknown type name throws
                // IllegalArgumentException out of this method.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        // The entry's title is not used; every track taken from the file gets this
                        // entry's description.
                        expand(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    }
                }
                // After a cancel in mid-loop, moveTo refuses and the state stays CANCELLED, so
                // build returns null.
                moveTo(PlaylistLoader.LoaderState.FINISHED);
            } catch (IOException e) {
                e.printStackTrace();
                // Only an IOException, from opening or reading an asset, fails the build. Tracks
                // added before it stay in items, but build then returns null.
                moveTo(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /**
         * Reads an M3U file from the asset folder. "#EXTINF:seconds,title" names the next entry;
         * an entry with "://" is a remote file, or a live stream when its length is -1, and any
         * other entry is a file in the same folder.
         */
        private void expand(String file, String description) throws IOException {
            String folder = folderOf(id);
            // Example: id "Music/playlist_a" with file "list.m3u" opens "Music/list.m3u". ASSET
            // entries inside keep the bare name written in the file as their url.
            String path = folder != null ? folder + "/" + file : file;
            BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open(path), "UTF-8"));
            try {
                String title = null;
                boolean live = false;
                String line;
                while ((line = in.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // live and title come from the most recent #EXTINF line and are reset
                        // after each entry, so an entry without its own #EXTINF is not live and is
                        // titled with its own line. Example: "#EXTINF:-1,Radio" followed by a line
                        // containing "://" gives a LIVE_STREAM titled "Radio". "#EXTINF:215,Song"
                        // followed by "song.mp3" gives an ASSET titled "Song".
                        live = line.startsWith("#EXTINF:-1");
                        title = comma != -1 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        AudioItem.TrackType type = !line.contains("://") ? AudioItem.TrackType.ASSET
                                : live ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.REMOTE;
                        items.add(new AudioItem(title != null ? title : line, description, line, type));
                        title = null;
                        live = false;
                    }
                }
            } finally {
                in.close();
            }
        }

        /**
         * Returns null when the build was cancelled or a playlist file could not be read.
         */
        public Playlist build() {
            // STARTED, RUNNING and FINISHED builders all build. A STARTED builder holds only the
            // items added directly, as PlaylistLoader does.
            if (state == PlaylistLoader.LoaderState.CANCELLED || state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            return new Playlist(this);
        }

        /**
         * Final, because moveTo never leaves CANCELLED. A running addTracks stops at its next
         * isCancelled check, and its move to FINISHED is refused.
         */
        public synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /** True while no tracks are being added yet. */
        public boolean isStarted() {
            return state == PlaylistLoader.LoaderState.STARTED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /** Changes the state unless the build was cancelled. */
        private synchronized boolean moveTo(PlaylistLoader.LoaderState next) {
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }
    }

    /**
     * Writes a playlist as JSON to a file in app storage, and reads one back with the time it was
     * saved. Another thread cancels a load by setting {@link #state} to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum LoaderState { STARTED, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED and the read loop sees it. After
         * that, moveTo refuses every further state change.
         */
        public volatile LoaderState state = LoaderState.STARTED;
        /** When the loaded or saved playlist was saved, in ms since the epoch. */
        public long lastModified;
        /**
         * Null for a loader made with the no-argument constructor, which can only load; save reads
         * it.
         */
        private final Playlist playlist;
        /**
         * Set only by load and cleared on a parse error; buildPlaylist reads it.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that is no playlist
         * leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader can be reused: any state except CANCELLED moves to RUNNING.
            if (!moveTo(LoaderState.RUNNING)) {
                return;
            }
            Reader in = null;
            try {
                in = new InputStreamReader(context.openFileInput(filename), "UTF-8");
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked once per 4096-character chunk. Returning here leaves the state
                    // CANCELLED and does not set json from this file; the finally block still
                    // closes the reader.
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
                json = new JSONObject(text.toString());
                // savedAt is required. A file without it throws JSONException, so the loader fails
                // and json is cleared even though the text parsed.
                lastModified = json.getLong("savedAt");
                moveTo(LoaderState.FINISHED);
            } catch (JSONException e) {
                e.printStackTrace();
                json = null;
                moveTo(LoaderState.FAILED);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                // An I/O error, including a missing file, is rethrown after the state becomes
                // FAILED. A parse error, by contrast, is only logged.
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        /**
         * Makes the loaded playlist, or returns null when nothing was loaded.
         */
        public Playlist buildPlaylist(Context context) {
            // Works in any state except CANCELLED as long as json is set; a failed parse has
            // already cleared json.
            if (json == null || isCancelled()) {
                return null;
            }
            try {
                Builder builder = new Builder(json.optString("id", null), json.optString("name", null));
                builder.context = context;
                builder.ownerName = json.optString("ownerName", null);
                if (json.has("source")) {
                    // source is optional because save writes it only when it is set. An unknown
                    // name makes valueOf throw IllegalArgumentException, which the JSONException
                    // handler does not catch.
                    builder.source = PlaylistSource.valueOf(json.getString("source"));
                }
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // The builder's private currentIndex is set directly; the Playlist constructor
                // turns an out-of-range value into -1.
                builder.currentIndex = json.getInt("currentIndex");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
                            track.optString("url", null), AudioItem.TrackType.valueOf(track.getString("source")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    builder.items.add(item);
                }
                // This builder is still STARTED, so build returns a playlist. The play order is
                // not stored, so a SHUFFLE playlist gets a new order on every load.
                return builder.build();
            } catch (JSONException e) {
                e.printStackTrace();
                // A file that lacks a required key such as "tracks" or "shuffleMode" fails the
                // loader here, not in load.
                moveTo(LoaderState.FAILED);
                return null;
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            // Needs the playlist passed to the one-argument constructor.
            if (!moveTo(LoaderState.RUNNING)) {
                return;
            }
            // The same timestamp is written as savedAt and kept in lastModified, so a later load
            // of this file reports the same value.
            long now = System.currentTimeMillis();
            try {
                JSONObject out = new JSONObject();
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("ownerName", playlist.ownerName);
                if (playlist.source != null) {
                    out.put("source", playlist.source.name());
                }
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                // Only the current track index is written, not the shuffled play order.
                out.put("currentIndex", playlist.currentIndex);
                out.put("savedAt", now);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    // JSONObject.put with a null value drops the key, so null fields such as
                    // artist are absent from the file and come back as null through optString's
                    // fallback.
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("url", item.url);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("source", item.source.name());
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of that name. lastModified and FINISHED
                // are set only after the stream has been written and closed without error.
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                lastModified = now;
                moveTo(LoaderState.FINISHED);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                // Wrapped so that callers handle a single exception type.
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /** True while nothing is being read or written yet. */
        public boolean isStarted() {
            return state == LoaderState.STARTED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /** Changes the state unless the loader was cancelled. */
        private synchronized boolean moveTo(LoaderState next) {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }
    }
}
