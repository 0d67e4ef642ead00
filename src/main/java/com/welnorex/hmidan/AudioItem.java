/*
 * A value object for one playlist entry, passed between components as a Parcelable. The type
 * string decides streamMode, whether the track can be cached and whether its address is worth
 * sharing. isSameItem compares only the normalized address, while equals compares every field.
 */
package com.welnorex.hmidan;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. The type says where it comes from: "asset" (a file under the playlist's
 * asset folder), "url" (an audio file over HTTP) or "stream" (a live stream).
 */
public class AudioItem implements Parcelable {

    public static final String TYPE_ASSET = "asset";
    public static final String TYPE_URL = "url";
    public static final String TYPE_STREAM = "stream";

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public StreamMode streamMode;
    public String type;

    public AudioItem(String uri, String title, String description, String type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        // streamMode is worked out once, here. Changing type later doesn't update it.
        streamMode = TYPE_STREAM.equals(type) ? StreamMode.STREAM : StreamMode.FILE;
    }

    /** An item with no address, so it matches no row. */
    public static AudioItem empty() {
        // With a null address, isSameItem is false against any item, even another empty one.
        return new AudioItem(null, "", "", null);
    }

    public boolean isAsset() {
        return TYPE_ASSET.equals(type);
    }

    /** An audio file over HTTP can be downloaded; assets and live streams can't. */
    public boolean isCacheable() {
        return TYPE_URL.equals(type);
    }

    /** True when the address is worth sharing: present and not an asset inside the app. */
    public boolean isPlayable() {
        return uri != null && !uri.isEmpty() && !isAsset();
    }

    /** Both present and naming the same address. */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /** The address without surrounding blanks and trailing slashes, "" for null. */
    public static String normalizeUri(String uri) {
        String result = (uri == null) ? "" : uri.trim();
        // Every trailing slash goes, so "a//" becomes "a" and "/" becomes "".
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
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
        // Unlike isSameItem, this is exact and case-sensitive on uri and also compares the
        // descriptive fields. The same address with another title is not equal.
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist) && Objects.equals(year, other.year)
                && streamMode == other.streamMode && Objects.equals(type, other.type);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal items hash alike.
        return Objects.hash(uri, title, description, album, artist, year, streamMode, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match createFromParcel exactly. streamMode is written as its enum
        // name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(streamMode.name());
        out.writeString(type);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor gets a null type, so streamMode starts as FILE and is then
            // overwritten from the parcel. type is read last, matching the order it was written
            // in.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.streamMode = StreamMode.valueOf(in.readString());
            item.type = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
