/*
 * Values read from a live stream's status page, for the track-info dialog.
 */
package com.cytetix.djremixoffline;

/**
 * What a live stream's status page tells: server status, listener counts, bitrate and the song
 * now playing. empty() is one shared instance that stands for "no metadata" and is compared by
 * reference.
 */
public class TrackMetadata {

  /**
   * Every "no metadata" result is this one object, so callers test for it with ==.
   */
  private static final TrackMetadata EMPTY = new TrackMetadata();

  /** 1 when the stream is up, 0 when the server has no source. */
  public int serverStatus;
  public int currentListeners;
  public int uniqueListeners;
  public int peakListeners;
  public int maxListeners;
  /** kbit/s */
  public int bitrate;
  /**
   * Package-private and set to "", so code in the package fills it and getStreamTitle never
   * returns null.
   */
  String streamTitle = "";

  public static TrackMetadata empty() {
    return EMPTY;
  }

  /** The song now playing; never null. */
  public String getStreamTitle() {
    return streamTitle;
  }
}
