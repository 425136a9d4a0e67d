/*
 * Fixed cache switches: both caching and the restart of QUEUED downloads always report true, so
 * callers never see them turned off.
 */
package com.cytetix.djremixoffline;

/**
 * The app's cache switches. The app has no preference for them, so they are fixed here.
 */
public final class CacheSettings {
  private CacheSettings() {
  }

  /** Caching (downloading tracks for offline play) is on. */
  public static boolean isEnabled() {
    return true;
  }

  /** Downloads left QUEUED are started again when a screen syncs its list. */
  public static boolean isQueueEnabled() {
    return true;
  }
}
