/*
 * Downloads one URL per request on the IntentService worker, which handles requests one at a time
 * in arrival order. Each request first checks the shared cancel set and whether the target exists,
 * then streams into a ".part" file that is renamed onto the target once it is whole. Every stage
 * goes out as a local broadcast built by reply(), so receivers can tell tracks apart by the echoed
 * extras.
 */
package com.cytetix.djremixoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI into the file TO_PATH, one request after the other, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that echo the
 * request's extras (AUDIO_CACHE_FILENAME, FROM_URI, TO_PATH, AUTOPLAY...).
 */
public class FileDownloader extends IntentService {
  private static final String CANCEL = "com.cytetix.djremixoffline.FileDownloader.action.CANCEL";
  /** Keys whose download is cancelled. */
  private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A cancel is noted at once, so the download running now sees it; its queued intent only
    // clears the note afterwards.
    if (CANCEL.equals(intent.getAction())) {
      cancelled.add(intent.getStringExtra("com.cytetix.djremixoffline.extra.FROM_URI"));
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    final String uri = intent.getStringExtra("com.cytetix.djremixoffline.extra.FROM_URI");
    if (CANCEL.equals(intent.getAction())) {
      cancelled.remove(uri);
      return;
    }
    // A download queued before its cancel arrives ends here without touching the network. Its note
    // is used up here, so the later CANCEL intent finds nothing to clear.
    if (cancelled.remove(uri)) {
      send(reply(intent, "CANCELLED"));
      return;
    }
    final File target = new File(intent.getStringExtra("com.cytetix.djremixoffline.extra.TO_PATH"));
    // Unless OVERWRITE is set, an existing target counts as done and no request is made.
    if (!intent.getBooleanExtra("com.cytetix.djremixoffline.extra.OVERWRITE", false) && target.exists()) {
      send(reply(intent, "DOWNLOADED"));
      return;
    }
    send(reply(intent, "DOWNLOADING"));

    // The download goes to a part file first, so the target only ever holds a whole file.
    final File part = new File(target.getPath() + ".part");
    HttpURLConnection connection = null;
    InputStream in = null;
    OutputStream out = null;
    try {
      connection = (HttpURLConnection) new URL(uri).openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(30000);
      connection.setRequestProperty("Accept", intent.getStringExtra("com.cytetix.djremixoffline.extra.ACCEPT_HEADER"));
      final int code = connection.getResponseCode();
      if (code < 200 || code >= 300) {
        throw new IOException("HTTP " + code);
      }
      final String type = connection.getContentType();
      final ArrayList<String> unacceptable =
          intent.getStringArrayListExtra("com.cytetix.djremixoffline.extra.UNACCEPTABLE_MIME_TYPES");
      // Only the media type counts, so "Audio/MPEG; charset=x" is compared as "audio/mpeg". A
      // missing Content-Type always passes.
      if (type != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
        throw new IOException(type);
      }
      // This is -1 when the server sends no length; the PROGRESS broadcasts then carry a total of
      // 0.
      final long total = connection.getContentLength();
      in = connection.getInputStream();
      out = new FileOutputStream(part);
      final byte[] buffer = new byte[16384];
      long done = 0;
      long lastReport = 0;
      for (int n; (n = in.read(buffer)) != -1; ) {
        // The check runs once per buffer, so a cancel takes effect within one 16 KB read. The part
        // file is removed and the target stays as it was.
        if (cancelled.remove(uri)) {
          out.close();
          part.delete();
          send(reply(intent, "CANCELLED"));
          return;
        }
        out.write(buffer, 0, n);
        done += n;
        final long now = SystemClock.uptimeMillis();
        // PROGRESS goes out at most once every 500 ms. lastReport starts at 0, so the first buffer
        // reports at once, because uptime is then well past 500 ms.
        if (now - lastReport >= 500) {
          lastReport = now;
          send(reply(intent, "PROGRESS")
              .putExtra("com.cytetix.djremixoffline.extra.PROGRESS_BYTES", done)
              .putExtra("com.cytetix.djremixoffline.extra.TOTAL_BYTES", Math.max(total, 0)));
        }
      }
      out.close();
      if (!part.renameTo(target)) {
        throw new IOException(target.getPath());
      }
      send(reply(intent, "DOWNLOADED"));
    } catch (IOException | RuntimeException e) {
      // Any failure ends here and reports ERROR with a readable message after the part file is
      // dropped. Failures include a status outside 2xx, a rejected type and a failed rename.
      part.delete();
      send(reply(intent, "ERROR")
          .putExtra("com.cytetix.djremixoffline.extra.ERROR_MESSAGE", getString(R.string.unable_to_download_file, uri)));
    } finally {
      close(in);
      close(out);
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  private static void close(java.io.Closeable c) {
    if (c != null) {
      try {
        c.close();
      } catch (IOException ignored) {
      }
    }
  }

  /**
   * For example, event DOWNLOADED gives the action "...FileDownloader.broadcast.DOWNLOADED".
   */
  private static Intent reply(Intent request, String event) {
    final Intent reply = new Intent("com.cytetix.djremixoffline.FileDownloader.broadcast." + event);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtras(request);
    return reply;
  }

  private void send(Intent reply) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
