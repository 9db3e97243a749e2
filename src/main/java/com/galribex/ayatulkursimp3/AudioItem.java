/*
 * Holds one playlist track's fields, writes them to a Parcel and reads them back, and compares
 * tracks. The Parcel's read order in CREATOR must match writeToParcel's write order: uri, title,
 * description, artist, album, year, then the track type's name. Equality checks every field, while
 * the hash uses only uri.
 */
package com.galribex.ayatulkursimp3;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset track's uri is its file name inside the playlist's audio
 * folder; other tracks carry the full URI.
 */
class AudioItem implements Parcelable {
    /** The kinds of track that R.array.Audio75071_track_types names. */
    enum TrackType {
        ASSET,
        URL,
        LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Shared placeholder with every text field null; isRemote() on it is false because uri is
     * null.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.URL);

    String title;
    String description;
    String uri;
    String artist;
    String album;
    String year;
    TrackType trackType;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** A track fetched over the network: a URL or a live stream. */
    boolean isRemote() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Only a remote track has a URI that means something to someone else. */
    boolean hasPublicUri() {
        return isRemote();
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    /** Example: " http://host/a%20b.mp3" gives "http://host/a b.mp3". */
    static String normalizeUri(String uri) {
        // trim() runs before decoding, so a null uri throws NullPointerException.
        return Uri.decode(uri.trim());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year) && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // Tracks that are equal share a uri, so they hash alike; tracks that differ only in title
        // or tags share a bucket.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // Storing the name rather than the ordinal lets the read side use TrackType.valueOf.
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The Java language evaluates the three reads left to right, matching the write order;
            // the type is read last, after year.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
