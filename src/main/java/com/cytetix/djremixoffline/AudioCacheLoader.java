/*
 * Handles one request at a time on the IntentService worker thread and answers through a local
 * broadcast whose action ends in the result. The parsed map is passed to
 * AudioCacheService.registerCache before LOADED is sent, so any receiver of LOADED can find it
 * there.
 */
package com.cytetix.djremixoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the private file FILENAME into a map, registers it under that name
 * (AudioCacheService.registerCache) and then replies LOADED; FILE_NOT_FOUND or ERROR otherwise.
 * Each reply carries FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    final String filename = intent.getStringExtra("com.cytetix.djremixoffline.extra.FILENAME");
    String result = "FILE_NOT_FOUND";
    // A missing file gives FILE_NOT_FOUND; once the file exists, any read or parse failure leaves
    // ERROR.
    if (getFileStreamPath(filename).exists()) {
      result = "ERROR";
      try {
        final InputStream in = openFileInput(filename);
        try {
          AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(in));
          result = "LOADED";
        } finally {
          in.close();
        }
      } catch (IOException ignored) {
      }
    }
    final Intent reply = new Intent("com.cytetix.djremixoffline.AudioCacheLoader.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra("com.cytetix.djremixoffline.extra.FILENAME", filename);
    // Passed through unchanged, so the receiver knows whether to merge; false when the request had
    // none.
    reply.putExtra("com.cytetix.djremixoffline.extra.MERGE_AND_DELETE",
        intent.getBooleanExtra("com.cytetix.djremixoffline.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
