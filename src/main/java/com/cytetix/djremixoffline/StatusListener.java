/*
 * Callback for each status change of a cached item, named by its key.
 */
package com.cytetix.djremixoffline;

/**
 * Told of every status change of a cached item.
 */
public interface StatusListener {
  void onStatusChanged(String key, CacheItem.CacheStatus status);
}
