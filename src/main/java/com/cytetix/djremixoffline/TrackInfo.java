/*
 * Holds a track's artist, album and year as read by a MediaMetadataRetriever.
 */
package com.cytetix.djremixoffline;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an audio file: artist, album and year (each null when the file has none).
 */
public class TrackInfo {
  public String artist;
  public String album;
  public String year;

  /** Reads the tags of the file the retriever was set to. */
  static TrackInfo from(MediaMetadataRetriever retriever) {
    // extractMetadata gives null for a tag the file lacks, so each field is null independently.
    TrackInfo info = new TrackInfo();
    info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    return info;
  }
}
