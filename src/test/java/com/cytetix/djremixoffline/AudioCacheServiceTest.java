/*
 * Tests AudioCacheService against a local HttpServer that serves a fixed body at /song.mp3. A
 * local receiver collects the service's broadcasts in order, and runWorkers drains the worker
 * IntentService starts the service queues, calling each worker's onHandleIntent on the test
 * thread. AsyncTask work runs inline, so when send returns, the cache map, the cached file, the
 * notification and the broadcasts all reflect that action. setUp selects the map file as a bound
 * screen would and then clears the broadcasts, so each test sees only its own.
 */
package com.cytetix.djremixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * This prefix precedes the action, extra and broadcast names used below.
   */
  private static final String P = "com.cytetix.djremixoffline.";
  /**
   * Broadcasts are kept in arrival order, so last() finds the newest one by searching from the
   * end.
   */
  private final List<Intent> broadcasts = new ArrayList<>();
  private Application app;
  private HttpServer server;
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService service;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Port 0 lets the system pick a free port; the tests read it back from getAddress.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/song.mp3", exchange -> {
      final byte[] body = "audio bytes".getBytes("UTF-8");
      exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
      // The exact length is sent, so the client reads exactly the bytes of "audio bytes".
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    final IntentFilter filter = new IntentFilter();
    for (String event : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
      filter.addAction(P + "AudioCache.broadcast." + event);
    }
    // An intent matches a filter only if the filter holds all of the intent's categories, so this
    // lets broadcasts that carry the default category match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
    // AsyncTask jobs run on the calling thread, so background steps finish before the next line.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    controller = Robolectric.buildService(AudioCacheService.class).create();
    service = controller.get();
    // as a bound screen does
    service.selectFile("audio_cache.dat");
    // The load that selectFile may queue is run here; the broadcasts from setup are dropped right
    // after.
    runWorkers();
    broadcasts.clear();
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  /** Sends an action to the running service, then runs the workers it starts. */
  private void send(String action, String uri) throws Exception {
    // startCommand is given flags 0 and start id 1.
    controller.withIntent(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
        .putExtra(P + "extra.FROM_URI", uri)).startCommand(0, 1);
    runWorkers();
  }

  /** Runs the queued starts of the worker IntentServices, one after the other, as the system would. */
  private void runWorkers() throws Exception {
    // Idling first lets service starts posted to the main looper be recorded before they are read.
    shadowOf(Looper.getMainLooper()).idle();
    Intent i;
    // Each call pops one recorded start; starts queued by a worker are also picked up, and the
    // loop ends when none are left.
    while ((i = shadowOf(app).getNextStartedService()) != null) {
      final ServiceController<? extends Service> worker = Robolectric.buildService(
          Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create();
      // Calling onHandleIntent directly skips IntentService's own worker thread, so the job ends
      // before destroy.
      onHandleIntent(worker.get(), i);
      worker.destroy();
      // Idling delivers the worker's broadcasts and posted replies before the next start is taken.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Runs a worker's job without handling what it broadcasts. */
  private static void onHandleIntent(Service worker, Intent intent) throws Exception {
    // onHandleIntent is protected, so it is found on IntentService and made accessible; invoking
    // it on the subclass runs the override.
    final Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
    onHandleIntent.setAccessible(true);
    onHandleIntent.invoke(worker, intent);
  }

  /**
   * Returns the newest broadcast for the event, or null if none arrived.
   */
  private Intent last(String event) {
    for (int i = broadcasts.size() - 1; i >= 0; i--) {
      if (broadcasts.get(i).getAction().equals(P + "AudioCache.broadcast." + event)) {
        return broadcasts.get(i);
      }
    }
    return null;
  }

  /** Whether the "Downloading" notification is up. */
  private boolean downloading() {
    // A null lookup by id means the notification was never posted or was cancelled.
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotification(R.id.audio_download_notification) != null;
  }

  @Test
  public void downloadCachesTheFileAndSavesTheMapThenDeleteRemovesIt() throws Exception {
    // The URL uses the port the server actually bound.
    final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
    send("DOWNLOAD", url);

    final Intent downloaded = last("DOWNLOADED");
    final File file = new File(downloaded.getStringExtra(P + "extra.TO_PATH"));
    assertEquals(url, downloaded.getStringExtra(P + "extra.FROM_URI"));
    assertEquals("audio bytes", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    assertTrue(service.isCached(url));
    assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(url).status);
    // The SAVED broadcast names the map file selected in setUp, and the map written there refers
    // to the cached file.
    assertEquals("audio_cache.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));
    assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("audio_cache.dat").toPath()), "UTF-8")
        .contains(file.getName()));
    assertFalse(downloading());

    // a second request finds it cached and leaves no "Downloading" notification behind
    send("DOWNLOAD", url);
    // The second request reports a cache hit instead of downloading again.
    assertNotNull(last("ALREADY_IN_CACHE"));
    assertFalse(downloading());

    send("DELETE", url);
    assertEquals(url, last("DELETED").getStringExtra(P + "extra.FROM_URI"));
    // Delete removes both the file on disk and the cache entry.
    assertFalse(file.exists());
    assertFalse(service.isCached(url));
  }

  @Test
  public void aChangeMadeWhileTheMapIsSavedIsSavedNext() throws Exception {
    // a.mp3 is queued before the first save, so the map that save writes holds only that change.
    service.setStatus("http://127.0.0.1/a.mp3", CacheItem.CacheStatus.QUEUED);
    controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class))
        .startCommand(0, 1);
    Thread.sleep(5);
    // The saver has written the map, and its reply is handled only after the next change.
    final Intent save = shadowOf(app).getNextStartedService();
    // The saver runs by hand before b.mp3 is set, so the map it writes lacks b.mp3 while its reply
    // is still pending.
    onHandleIntent(Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get(), save);
    service.setStatus("http://127.0.0.1/b.mp3", CacheItem.CacheStatus.QUEUED);
    Thread.sleep(5);
    // Idling now delivers the saver's reply after the second change has been made.
    shadowOf(Looper.getMainLooper()).idle();

    // Even with ONLY_IF_CHANGED, this save must write the map, because b.mp3 was set after the
    // last write.
    controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
        .putExtra(P + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 1);
    runWorkers();
    assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("audio_cache.dat").toPath()), "UTF-8")
        .contains("b.mp3"));
  }

  @Test
  public void unreachableUrlEndsInErrorWithNoNotification() throws Exception {
    final int port;
    // Binding port 0 and closing the socket yields a local port that is free, so nothing answers
    // there when the download connects.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      port = socket.getLocalPort();
    }
    final String url = "http://127.0.0.1:" + port + "/song.mp3";
    send("DOWNLOAD", url);

    // The ERROR broadcast's FILE extra must mention the URL that failed.
    assertTrue(last("ERROR").getStringExtra(P + "extra.FILE").contains(url));
    assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(url).status);
    assertFalse(downloading());
  }

  @Test
  public void firstSelectFileKeepsWhatWasQueuedBefore() throws Exception {
    // This separate service has no map file selected yet.
    final AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
    fresh.setStatus("http://127.0.0.1/a.mp3", CacheItem.CacheStatus.QUEUED);
    // The first selectFile loads the map; the entry queued before it must survive that load.
    fresh.selectFile("Audio545030_cache.dat");
    runWorkers();
    assertEquals(CacheItem.CacheStatus.QUEUED, fresh.getCacheItem("http://127.0.0.1/a.mp3").status);
  }
}
