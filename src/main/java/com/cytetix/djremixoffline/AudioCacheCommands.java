/*
 * Declares the calls a bound client makes on the cache service: queueing and cancelling downloads
 * by key, merging or selecting a cache file by name, and reading or changing a key's item, path,
 * status and progress.
 */
package com.cytetix.djremixoffline;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache (AudioCacheService implements it).
 */
public interface AudioCacheCommands {
  boolean download(String key);

  boolean enqueueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

  void mergeAndDelete(String filename);

  void selectFile(String filename);

  void cancelDownload(String key);

  boolean deleteCachedFile(String key);

  CacheItem getCacheItem(String key);

  boolean containsItem(String key);

  boolean isCached(String key);

  String getPath(String key);

  void setProgress(String key, int progressPercent);

  void setStatus(String key, CacheItem.CacheStatus status);

  void setDownloaded(String key, boolean downloaded);
}
