/*
 * Keeps a HashMap from track key to CacheItem behind the map's own lock. Readers return copies or
 * plain values, so callers never hold live items. Writers create an item on first use, so setting
 * a status, progress, flag or file name for an unknown key adds an entry. Items store only a file
 * name, and full paths are rebuilt against the audio_cache folder in the app's files directory.
 * writeTo and readFrom turn the whole map into a UTF-8 JSON array and back, and mergeFrom folds
 * another map in.
 */
package com.cytetix.djremixoffline;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache state of the tracks of one cache file, by key (the track's URI). Thread-safe: screens
 * sync it from background tasks and the workers save and load it off the main thread.
 */
public class AudioCacheMap {
  /** Shared placeholder for "no map". */
  static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  public interface DeleteListener {
    void onDeleted(String key, String path, boolean deleted);
  }

  /**
   * Called by setStatus on every status change.
   */
  StatusListener statusListener;
  DeleteListener deleteListener;
  private final Map<String, CacheItem> items = new HashMap<>();

  public AudioCacheMap(DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  /**
   * Get-or-create, so it can add to the HashMap: callers must hold the lock. readFrom calls it on
   * a new map that no other thread can see yet.
   */
  private CacheItem item(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  /**
   * A field-by-field copy, so changing the result cannot alter the map's own entries.
   */
  private static CacheItem copy(CacheItem item) {
    final CacheItem copy = new CacheItem();
    copy.status = item.status;
    copy.downloaded = item.downloaded;
    copy.fileName = item.fileName;
    copy.progress = item.progress;
    return copy;
  }

  public synchronized boolean contains(String key) {
    return items.containsKey(key);
  }

  /** A copy of the key's item, or an empty one. */
  public synchronized CacheItem getItem(String key) {
    final CacheItem item = items.get(key);
    // An unknown key gives CacheItem.empty() instead of null, and no entry is added.
    return item != null ? copy(item) : CacheItem.empty();
  }

  public synchronized CacheItem.CacheStatus getStatus(String key) {
    final CacheItem item = items.get(key);
    return item != null ? item.status : CacheItem.CacheStatus.NONE;
  }

  public void setStatus(String key, CacheItem.CacheStatus status) {
    synchronized (this) {
      item(key).status = status;
    }
    // The listener is read into a local and called outside the lock, so its code can call back
    // into this map without holding the lock.
    final StatusListener listener = statusListener;
    if (listener != null) {
      listener.onStatusChanged(key, status);
    }
  }

  public synchronized boolean isCached(String key) {
    final CacheItem item = items.get(key);
    return item != null && item.downloaded;
  }

  public synchronized void setDownloaded(String key, boolean downloaded) {
    item(key).downloaded = downloaded;
  }

  public synchronized void setProgress(String key, int progressPercent) {
    item(key).progress = progressPercent;
  }

  /** The cache folder (in the app's private files). */
  public String getDirectory() {
    // Not locked, because it reads only the application context and no item.
    return new File(AndromoApplication.getAppContext().getFilesDir(), "audio_cache").getAbsolutePath();
  }

  /**
   * The file of a key, or of a cached file name (what CacheItem.fileName holds); "" if none.
   */
  public synchronized String getPath(String key) {
    final CacheItem item = items.get(key);
    // A key without an item is taken as a file name itself, so getPath(item.fileName) also
    // resolves. A null or empty name gives an empty string.
    final String name = item != null ? item.fileName : key;
    if (name == null || name.length() == 0) {
      return "";
    }
    return new File(getDirectory(), name).getAbsolutePath();
  }

  /** A file in the cache folder for the key's download, named after its last path segment. */
  public String newPendingPath(String key) {
    // The hex hash of the key prefixes the name, so two URLs with the same last segment get
    // different files unless their hashes match.
    String name = Integer.toHexString(key.hashCode());
    final String segment = Uri.parse(key).getLastPathSegment();
    if (segment != null && segment.length() > 0) {
      // Every character other than a letter, digit, dot, underscore or hyphen becomes an
      // underscore: the segment "my song!.mp3" gives "<hash>_my_song_.mp3". With no path segment,
      // only the hash is used.
      name += "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
    }
    return new File(getDirectory(), name).getAbsolutePath();
  }

  public synchronized void setPendingPath(String key, String path) {
    // Only the name part is kept; getPath rebuilds the full path against getDirectory.
    item(key).fileName = new File(path).getName();
  }

  /** Copies the entries of other into this map (they replace entries of the same key). */
  public void mergeFrom(AudioCacheMap other) {
    // Takes a snapshot of other under other's lock, then writes it under this lock, so the two
    // locks are never held together and two maps merging into each other cannot deadlock.
    final Map<String, CacheItem> entries = new HashMap<>();
    synchronized (other) {
      for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
        entries.put(e.getKey(), copy(e.getValue()));
      }
    }
    synchronized (this) {
      // Same-key items are replaced whole; their fields are not combined.
      items.putAll(entries);
    }
  }

  /** Writes the map as JSON. */
  public void writeTo(OutputStream out) throws IOException {
    final JSONArray array = new JSONArray();
    try {
      // The items are turned into JSON under the lock, but the bytes are written after the lock is
      // released, so slow output does not block other threads.
      synchronized (this) {
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
          final CacheItem item = e.getValue();
          array.put(new JSONObject()
              .put("key", e.getKey())
              .put("status", item.status.name())
              .put("downloaded", item.downloaded)
              .put("fileName", item.fileName)
              .put("progress", item.progress));
        }
      }
    } catch (JSONException e) {
      throw new IOException(e);
    }
    out.write(array.toString().getBytes("UTF-8"));
  }

  /** Reads a map written by writeTo. */
  public static AudioCacheMap readFrom(InputStream in) throws IOException {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final byte[] buffer = new byte[8192];
    // The whole stream is buffered first, because JSONArray parses from a string.
    for (int n; (n = in.read(buffer)) != -1; ) {
      bytes.write(buffer, 0, n);
    }
    final AudioCacheMap map = new AudioCacheMap(null);
    try {
      final JSONArray array = new JSONArray(bytes.toString("UTF-8"));
      for (int i = 0; i < array.length(); i++) {
        final JSONObject o = array.getJSONObject(i);
        final CacheItem item = map.item(o.getString("key"));
        // An unknown status name makes valueOf throw IllegalArgumentException, which is caught
        // below.
        item.status = CacheItem.CacheStatus.valueOf(o.getString("status"));
        item.downloaded = o.getBoolean("downloaded");
        item.fileName = o.getString("fileName");
        item.progress = o.getInt("progress");
      }
    } catch (JSONException | IllegalArgumentException e) {
      // One malformed entry fails the whole read; a partly filled map is never returned.
      throw new IOException(e);
    }
    return map;
  }
}
