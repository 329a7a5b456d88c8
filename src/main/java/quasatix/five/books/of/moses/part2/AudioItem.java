/*
 * Describes a playable track and carries it between components as a Parcelable. The track type
 * decides how the track is played and shown. Only REMOTE is streamable, REMOTE and LIVE_STREAM
 * count as addresses on another machine, and ASSET is the type of an empty item. Track identity
 * for playback comparisons is url plus title, not object identity.
 */
package quasatix.five.books.of.moses.part2;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: its texts, its url (a file name in the playlist's asset folder, or a
 * remote address) and the kind of track it is. Artist, album and year are filled in from the
 * track's tags when they are read.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, as named in a screen's track_types array.
     */
    public enum TrackType {
        /** A file in the app's assets. */
        ASSET,
        /** A file on a server, which can be played as it downloads or be saved offline. */
        REMOTE,
        /** A live stream, which has no end and cannot be saved. */
        LIVE_STREAM,
        /** A playlist file in the assets, which expansion turns into the tracks it lists. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    public String year;
    public TrackType source;

    public AudioItem(String title, String description, String url, TrackType source) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.source = source;
    }

    /**
     * An item that matches no track.
     */
    public static AudioItem empty() {
        // Uses ASSET so that source is never null and the item can still be parcelled; its null
        // url keeps it from matching any track.
        return new AudioItem(null, null, null, TrackType.ASSET);
    }

    /**
     * True for a remote file, which can be streamed and saved offline.
     */
    public boolean isStreamable() {
        return source == TrackType.REMOTE;
    }

    /**
     * True when the url names another machine, so it is worth sharing with the title.
     */
    public boolean hasUrlSuffix() {
        return source == TrackType.REMOTE || source == TrackType.LIVE_STREAM;
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /**
     * True when other is the same track: same url and title. An item without url matches nothing.
     */
    public boolean matches(AudioItem other) {
        // For example, two items with url "a.mp3" and title "One" match, but the same url with
        // titles "One" and "Two" does not. Description, artist, album and year are ignored.
        return other != null && url != null && url.equals(other.url) && TextUtils.equals(title, other.title);
    }

    /**
     * Null-safe {@link #matches}: two nulls are the same track.
     */
    public static boolean sameTrack(AudioItem a, AudioItem b) {
        // Two nulls match by reference. A null against a non-null item does not match, in either
        // order.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order that createFromParcel reads back in the same order.
        // source must be non-null because its name is written.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String url = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // The type is read last to match the write order, and an unknown name makes valueOf
            // throw.
            AudioItem item = new AudioItem(title, description, url, TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
