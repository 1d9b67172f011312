/*
 * Describes one playlist track by source kind and address, plus display texts, and travels in a
 * Parcel between the screens and the service. For playback, identity is the uri and type together,
 * so an item whose uri is null, such as the shared empty item, matches nothing.
 */
package com.ixlerel.dev2092.app44839;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is and what it is called.
 */
public class AudioItem implements Parcelable {

    /** The kind of source a track plays from. */
    public enum Type {
        /** A file under the playlist's asset folder. */
        ASSET,
        /** A file on the device. */
        FILE,
        /** A file on a web server, which the cache may download. */
        REMOTE,
        /** A live stream, never downloaded. */
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Its null uri makes isSameAs false for it, even against itself.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.FILE);

    /** Asset name relative to the playlist's folder, local path or web address. */
    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that no track is the same as. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file that may be downloaded to the cache; never a live stream. */
    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    /** The uri is a web address, which a share text may show. */
    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.LIVE_STREAM;
    }

    public boolean isSameAs(AudioItem other) {
        // Titles and tags are ignored, and the same uri as ASSET and as FILE counts as two
        // different tracks.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Works with null on either side: a null a returns false, and a null b fails inside
        // isSameAs.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read order in CREATOR must match this write order field by field.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // The type is written by its name and read back with valueOf.
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are read left to right, so the first three strings land in uri, title and
            // description as written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
