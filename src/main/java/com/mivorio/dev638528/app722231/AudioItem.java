/*
 * An immutable description of one playable episode, passed between components as a Parcelable. The
 * type string is compared against four fixed names. AudioService uses the is* checks to pick a
 * data source, and a type matching none of them is played as a stream there.
 */
package com.mivorio.dev638528.app722231;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One episode of a playlist. What kind of episode it is comes from its type string (the podcast's
 * types array): "remote" a file on a server that can be downloaded, "stream" a live stream that is
 * only played, "local" a file on the device, "embedded" a file in the app's assets.
 */
public class AudioItem implements Parcelable {
    static final String TYPE_REMOTE = "remote";
    static final String TYPE_STREAM = "stream";
    static final String TYPE_LOCAL = "local";
    static final String TYPE_EMBEDDED = "embedded";

    public final String title;
    public final String description;
    public final String date;
    /** The URI, device path or asset path of the audio. */
    public final String file;
    public final String artist;
    public final String album;
    /** In seconds, 0 when not known. */
    public final int duration;
    public final String type;

    /**
     * Parameters are in the same order the parcel stores the fields, and the private Parcel
     * constructor relies on that order.
     */
    AudioItem(final String title, final String description, final String date, final String file,
              final String artist, final String album, final int duration, final String type) {
        this.title = title;
        this.description = description;
        this.date = date;
        this.file = file;
        this.artist = artist;
        this.album = album;
        this.duration = duration;
        this.type = type;
    }

    /**
     * Java evaluates arguments left to right, so the reads happen in writeToParcel's order;
     * duration is the only int, in seventh place.
     */
    private AudioItem(final Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(),
            in.readString(), in.readString(), in.readInt(), in.readString());
    }

    /** A remote file that can be downloaded to the cache. */
    public boolean isDownloadable() {
        // The constant comes first, so a null type gives false instead of throwing.
        return TYPE_REMOTE.equals(type);
    }

    /** A live stream: played from the server, never downloaded. */
    public boolean isRemoteOnly() {
        return TYPE_STREAM.equals(type);
    }

    /** A file on the device. */
    public boolean isLocal() {
        return TYPE_LOCAL.equals(type);
    }

    /** A file shipped in the app's assets. */
    public boolean isEmbedded() {
        return TYPE_EMBEDDED.equals(type);
    }

    /** The same episode: same file, title and type. */
    public boolean matches(final AudioItem other) {
        // Description, date, artist, album and duration are ignored; TextUtils.equals treats two
        // nulls as equal, so items with null files can still match.
        return other != null && TextUtils.equals(file, other.file) &&
            TextUtils.equals(title, other.title) && TextUtils.equals(type, other.type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // This order must match the Parcel constructor, so adding a field means changing both.
        out.writeString(title);
        out.writeString(description);
        out.writeString(date);
        out.writeString(file);
        out.writeString(artist);
        out.writeString(album);
        out.writeInt(duration);
        out.writeString(type);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
