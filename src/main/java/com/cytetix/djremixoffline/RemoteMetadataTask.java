/*
 * Reads a remote track's tags on a worker thread through TrackInfoTask. It points a
 * MediaMetadataRetriever at the URL, builds a TrackInfo from it and hands the result, or null, to
 * the callback on the main thread.
 */
package com.cytetix.djremixoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track from its URL. Its TagsCallback gets the tags (null when they can't
 * be read).
 */
public class RemoteMetadataTask extends TrackInfoTask<String, TrackInfo> {
  private final TagsCallback callback;

  public RemoteMetadataTask(TagsCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackInfo load(String url) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // This is the URL-and-headers form of setDataSource; it is given an empty header map.
      retriever.setDataSource(url, new HashMap<String, String>());
      return TrackInfo.from(retriever);
    } catch (RuntimeException e) {
      e.printStackTrace();
      return null;
    } finally {
      // Release runs on every path. A failure while releasing is only logged, so it never replaces
      // the result already returned.
      try {
        retriever.release();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void deliver(TrackInfo info) {
    callback.onTagsLoaded(info);
  }
}
