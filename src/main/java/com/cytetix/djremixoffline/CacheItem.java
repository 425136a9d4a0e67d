/*
 * Holds one track's cache record: its CacheStatus, whether a downloaded file is its copy, that
 * file's name and the stored progress. empty() gives a fresh NONE record with no file.
 */
package com.cytetix.djremixoffline;

/**
 * Cache state of one track (key: the track's URI).
 */
public class CacheItem {
  public enum CacheStatus {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
  }

  public CacheStatus status = CacheStatus.NONE;
  /** True while the downloaded file is the track's cached copy. */
  public boolean downloaded;
  /** Name of the cached file inside the cache folder ("" if none). */
  public String fileName = "";
  /** Stored playback progress in percent. */
  public int progress;

  public static CacheItem empty() {
    return new CacheItem();
  }
}
