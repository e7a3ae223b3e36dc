/*
 * A value type for a single track, compared by url and carried between components in a Parcel.
 * Identity checks go through matches, which refuses the shared placeholder, so code can use the
 * placeholder as a no-track marker that never equals a real item.
 */
package com.belletix.ringtonemobilelegend;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a packaged asset, a remote file or a live stream. Parcelable, so it travels in Bundles and
 * intent extras (deliberately not Serializable, which would make putExtra ambiguous).
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from. */
    public enum Source {
        ASSET, REMOTE, LIVE_STREAM;

        /** Live streams are never downloaded or set as a ringtone. */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * matches rejects this object by reference, not by comparing its url.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    /** An http(s) URL, or an asset file name relative to the playlist folder. */
    public String url;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    /** A stable id of the track: its position when the playlist was built. */
    public String id;
    public Source source;

    AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** The one shared placeholder; it matches no item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null, or both are the same track. */
    public static boolean sameTrack(AudioItem a, AudioItem b) {
        // For example, sameTrack(null, null) is true and sameTrack(null, x) is false. sameTrack(x,
        // null) goes to matches, which returns false.
        return a == null ? b == null : a.matches(b);
    }

    /** The same track (same url); false for null and for the placeholder. */
    public boolean matches(AudioItem other) {
        // Title, id and source are ignored: two items with the same url but different titles still
        // match.
        return other != null && this != EMPTY && other != EMPTY && url != null && url.equals(other.url);
    }

    /** An http(s) url that is not an asset: such a track can be downloaded unless it is a live stream. */
    public boolean isRemote() {
        return source != Source.ASSET && url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** A shared track adds its URL to the share text when others can open it. */
    public boolean hasShareableUrl() {
        return isRemote();
    }

    /** Packaged with the app: opened with getAssets().openFd(folder + "/" + url), or url at the asset root. */
    public boolean isAsset() {
        return source == Source.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(id);
        // The field order here must match createFromParcel exactly. source is written by name, so
        // it must not be null or this line throws.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // url and title are read through the constructor and the rest in write order.
            // description is passed as null here and read in its own turn below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.id = in.readString();
            // valueOf throws for a name that no Source constant has, so parcels must come from
            // writeToParcel of the same enum.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
