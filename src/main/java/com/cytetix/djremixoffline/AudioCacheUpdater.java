/*
 * Records a finished download on the IntentService worker thread, running in the foreground like
 * AudioCacheSaver. It prefers the registered in-memory map, so the change reaches that map's other
 * users. It falls back to parsing the file, and starts with an empty map when neither exists. The
 * whole map is then rewritten to the file, and a local broadcast carries the result together with
 * every extra of the request.
 */
package com.cytetix.djremixoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Marks KEY downloaded at PATH in the map of the cache file AUDIO_CACHE_FILENAME (the registered
 * map, else the one in the file) and writes that file. Replies SAVED or ERROR, echoing the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // started with startForegroundService
    startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.workNotification(this));
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    final String filename = intent.getStringExtra("com.cytetix.djremixoffline.extra.AUDIO_CACHE_FILENAME");
    final String key = intent.getStringExtra("com.cytetix.djremixoffline.extra.KEY");
    String result = "ERROR";
    try {
      AudioCacheMap map = AudioCacheService.findCache(filename);
      if (map == null) {
        map = new AudioCacheMap(null);
        // An absent file is not an error: the first download recorded for a cache file creates it.
        if (getFileStreamPath(filename).exists()) {
          final InputStream in = openFileInput(filename);
          try {
            map = AudioCacheMap.readFrom(in);
          } finally {
            in.close();
          }
        }
      }
      // Only the file name of PATH is stored. Each of these three calls creates the key's item if
      // needed, and setStatus also notifies the map's status listener, if one is set.
      map.setPendingPath(key, intent.getStringExtra("com.cytetix.djremixoffline.extra.PATH"));
      map.setDownloaded(key, true);
      map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
      final OutputStream out = openFileOutput(filename, MODE_PRIVATE);
      try {
        map.writeTo(out);
      } finally {
        out.close();
      }
      // Reached only when reading, writing and closing all succeeded.
      result = "SAVED";
    } catch (IOException ignored) {
    }
    final Intent reply = new Intent("com.cytetix.djremixoffline.AudioCacheUpdater.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    // Copies all the request's extras, so receivers get KEY, PATH and the autoplay data back to
    // act on.
    reply.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
