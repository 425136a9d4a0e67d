/*
 * Describes one track by title, description, uri and TrackType, plus optional artist, album and
 * year. For playback, a track is identified by type and uri, not by title. The type decides
 * whether the uri is opened as an asset, can be cached, or is worth sharing. The item travels
 * between components as a Parcelable that writes its seven strings in a fixed order.
 */
package com.cytetix.djremixoffline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset file under the playlist's folder, a file at a URL, or a live
 * stream.
 */
public class AudioItem implements Parcelable {

  /**
   * What a track is. The code of a type (its name in lower case) is what a screen's
   * AudioNNNNNN_track_types array holds: "asset", "remote", "stream", "asset_playlist",
   * "remote_playlist". The two playlist types name an M3U or PLS file that the playlist expander
   * replaces with the tracks it lists.
   */
  public enum TrackType {
    ASSET, REMOTE, STREAM, ASSET_PLAYLIST, REMOTE_PLAYLIST;

    public boolean isLiveStream() {
      return this == STREAM;
    }

    boolean isPlaylist() {
      return this == ASSET_PLAYLIST || this == REMOTE_PLAYLIST;
    }

    static TrackType fromCode(String code) {
      // Whitespace and case are ignored, so " Remote_Playlist" gives REMOTE_PLAYLIST. An unknown
      // code throws IllegalArgumentException, and a null one throws NullPointerException.
      return valueOf(code.trim().toUpperCase(Locale.US));
    }
  }

  /**
   * Shared by every caller of empty(); its fields are public and mutable, so it must not be
   * changed.
   */
  private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

  public String title;
  public String description;
  /** Asset file name (relative to the playlist folder) or URL. */
  public String uri;
  public TrackType type;
  public String artist;
  public String album;
  public String year;

  public AudioItem(String title, String description, String uri, TrackType type) {
    this.title = title;
    this.description = description;
    this.uri = uri;
    this.type = type;
  }

  /** The shared "no item" instance. */
  public static AudioItem empty() {
    return EMPTY;
  }

  /** True when both are null or both are the same track. */
  public static boolean areSame(AudioItem a, AudioItem b) {
    // The a == b test covers two nulls; a null item and a non-null one are never the same.
    return a == b || (a != null && a.isSameAs(b));
  }

  public boolean isSameAs(AudioItem other) {
    // Title and tags are ignored, so an entry with a new title but the same type and uri still
    // counts as the current track.
    return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
  }

  public boolean isAsset() {
    return type == TrackType.ASSET;
  }

  /** Only whole files at a URL can be downloaded into the cache. */
  public boolean isCacheable() {
    // ASSET, STREAM and both playlist types all return false.
    return type == TrackType.REMOTE;
  }

  /** A web address can be shared; an asset name means nothing outside the app. */
  public boolean hasShareableUri() {
    return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(title);
    out.writeString(description);
    out.writeString(uri);
    // Written by enum name; createFromParcel reads in this same order, and a null type throws
    // here.
    out.writeString(type.name());
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
          TrackType.valueOf(in.readString()));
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
