/*
 * Callback that receives read tags on the main thread, or null on failure.
 */
package com.cytetix.djremixoffline;

/**
 * Told when AssetInfoTask or RemoteMetadataTask has read a file's tags; null when the file could
 * not be read.
 */
public interface TagsCallback {
  void onTagsLoaded(TrackInfo trackInfo);
}
