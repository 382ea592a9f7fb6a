/*
 * Describes a track by title, description, uri and type, with mutable tag fields, and passes
 * between components as a Parcelable. url and source are aliases set from uri and type in the
 * constructor, and the many boolean helpers reduce to a few checks on type and uri. Two items name
 * the same track when their type and uri match, whatever their titles.
 */
package com.evretec.ringtones;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: an asset shipped with the app, a remote file or a live stream.
 * For an asset the uri is the file name inside the playlist's asset folder, otherwise a web address.
 */
public class AudioItem implements Parcelable {

    /** The kind of a track, written in the track type arrays as "asset", "remote" or "stream". */
    public enum TrackType {
        ASSET, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isLive() {
            return isLiveStream();
        }

        public boolean isStream() {
            return isLiveStream();
        }

        public static TrackType fromString(String type) {
            // Trims and upper-cases in Locale.US, so " Remote " gives REMOTE whatever the device
            // locale; an unknown word throws IllegalArgumentException and null throws
            // NullPointerException.
            return valueOf(type.trim().toUpperCase(Locale.US));
        }

        @Override
        public String toString() {
            // The lower-case form matches the spelling in the arrays; the parcel stores name()
            // instead, which valueOf reads back.
            return name().toLowerCase(Locale.US);
        }
    }

    public final String title;
    public final String description;
    public final String uri;
    /** The same address as uri. */
    public final String url;
    public final TrackType type;
    /** The same kind as type. */
    public final TrackType source;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.url = uri;
        this.type = type;
        this.source = type;
    }

    /** An item with no track, for comparing against when nothing plays. */
    public static AudioItem empty() {
        // An ASSET with empty title, description and uri.
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public static AudioItem none() {
        return empty();
    }

    /** True when both are null or both name the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Both null gives true through ==; a null a gives false, and a null b gives false through
        // matches.
        return a == b || (a != null && a.matches(b));
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return areSame(a, b);
    }

    public boolean matches(AudioItem other) {
        // The same uri under different types, such as ASSET and REMOTE, names different tracks;
        // title and description are not compared.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    public boolean isSameAs(AudioItem other) {
        return matches(other);
    }

    public boolean isSameTrack(AudioItem other) {
        return matches(other);
    }

    public boolean isSameItem(AudioItem other) {
        return matches(other);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file, which can be downloaded into the cache; live streams cannot. */
    public boolean isRemote() {
        return type == TrackType.REMOTE;
    }

    public boolean isDownloadable() {
        return isRemote();
    }

    public boolean isCacheable() {
        return isRemote();
    }

    /** Remote files and streams have a web address worth sharing. */
    public boolean isWebLink() {
        // True for REMOTE and STREAM items whose uri is not empty.
        return !isAsset() && !TextUtils.isEmpty(uri);
    }

    public boolean hasUrl() {
        return isWebLink();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in createFromParcel; url and source are not written
        // because the constructor rebuilds them.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        // type must not be null here.
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the reads come in the order written:
            // title, description, uri, type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
