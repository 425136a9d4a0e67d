/*
 * Works as a TrackInfoTask: load turns an asset descriptor into TrackInfo, and deliver passes the
 * result to the callback.
 */
package com.cytetix.djremixoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track bundled as an asset, from its AssetFileDescriptor (closed when done).
 * Its TagsCallback gets the tags (null when they can't be read).
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
  private final TagsCallback callback;

  public AssetInfoTask(TagsCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackInfo load(AssetFileDescriptor descriptor) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // The offset and length are needed because an asset descriptor points at a range inside the
      // APK, not at a whole file.
      retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
          descriptor.getLength());
      return TrackInfo.from(retriever);
    } catch (RuntimeException e) {
      e.printStackTrace();
      return null;
    } finally {
      // The retriever and the descriptor are released on success and on failure alike; an error
      // while closing is only printed.
      try {
        retriever.release();
        descriptor.close();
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
