package com.cytetix.djremixoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track from its URL. A TagsCallback gets the tags (null when they can't be
 * read); a TrackMetadata.Listener gets TrackMetadata.empty(), since a file has no stream status.
 */
public class RemoteMetadataTask extends TrackInfoTask<String, TrackInfo> {
  private final TagsCallback callback;
  private final TrackMetadata.Listener listener;

  public RemoteMetadataTask(TagsCallback callback) {
    this.callback = callback;
    this.listener = null;
  }

  public RemoteMetadataTask(TrackMetadata.Listener listener) {
    this.callback = null;
    this.listener = listener;
  }

  @Override
  protected TrackInfo load(String url) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(url, new HashMap<String, String>());
      return TrackInfo.from(retriever);
    } catch (RuntimeException e) {
      e.printStackTrace();
      return null;
    } finally {
      try {
        retriever.release();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void deliver(TrackInfo info) {
    if (callback != null) {
      callback.onTagsLoaded(info);
    } else {
      listener.onTrackMetadataLoaded(TrackMetadata.empty());
    }
  }
}
