/*
 * Saves a registered cache map on the IntentService worker thread while running as a foreground
 * service. The map comes from AudioCacheService.findCache, so a request only works after
 * registerCache has stored a map under the same name. Otherwise ERROR is sent and the file is left
 * untouched. The reply is a local broadcast whose action ends in the result and which carries
 * FILENAME.
 */
package com.cytetix.djremixoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered (AudioCacheService.registerCache) under FILENAME to the private file
 * FILENAME and replies SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /** The notification the cache workers show while they run in the foreground. */
  static Notification workNotification(Context context) {
    // Posts on the audio_cache channel; AudioCacheUpdater uses the same builder, so both workers
    // show the same notice.
    return new NotificationCompat.Builder(context, "audio_cache")
        .setContentTitle(context.getString(R.string.status_saving_cache))
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setCategory(Notification.CATEGORY_SERVICE)
        .setShowWhen(false)
        .build();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // started with startForegroundService
    startForeground(R.id.audio_cache_saver_notification, workNotification(this));
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    final String filename = intent.getStringExtra("com.cytetix.djremixoffline.extra.FILENAME");
    String result = "ERROR";
    final AudioCacheMap map = AudioCacheService.findCache(filename);
    if (map != null) {
      try {
        final OutputStream out = openFileOutput(filename, MODE_PRIVATE);
        try {
          map.writeTo(out);
        } finally {
          out.close();
        }
        // Set only after close succeeds, so a failed write or a failed close both report ERROR.
        result = "SAVED";
      } catch (IOException ignored) {
      }
    }
    final Intent reply = new Intent("com.cytetix.djremixoffline.AudioCacheSaver.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra("com.cytetix.djremixoffline.extra.FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
