/*
 * Robolectric tests of Audio545030's track-info dialog and of setting tracks as sounds through
 * SetRingtoneService. A local HTTP server plays a live stream's status page. Helpers run the
 * services the screen starts, pick context-menu entries by group and list position, and wait for
 * the info task to report. Tag values come from Robolectric's MediaMetadataRetriever shadow, and
 * the write-settings permission comes from the app-ops shadow.
 */
package com.cytetix.djremixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info and setting a track as a sound on Audio545030. */
@RunWith(RobolectricTestRunner.class)
public class Audio545030TrackInfoTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private HttpServer server;
  /**
   * Counts status-page fetches, so a test can tell whether a second request reused the first
   * result.
   */
  private final AtomicInteger pageRequests = new AtomicInteger();
  /**
   * The handler runs on the server's thread, so volatile makes the page each test sets visible
   * there.
   */
  private volatile String page;

  @Before
  public void setUp() throws Exception {
    ScreenTestSupport.bindAudioService();
    // Port 0 lets the system pick a free port. openWithStream reads the chosen port back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The screen asks for the stream's status page at /7.html on the stream's host, and this
    // handler serves whatever page holds.
    server.createContext("/7.html", exchange -> {
      pageRequests.incrementAndGet();
      byte[] body = page.getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  @After
  public void tearDown() {
    // Stops the server at once, so the next test binds a new one.
    server.stop(0);
  }

  /** Runs the services the screen started, as the system would. */
  private void runServices() {
    // Idling first runs any start requests still queued on the main thread.
    shadowOf(Looper.getMainLooper()).idle();
    // Services are taken one at a time until none are left, since running one can start another.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      String name = intent.getComponent().getClassName();
      if (name.equals(Audio545030_PlaylistManager.class.getName())) {
        // handleIntent runs the IntentService's work on the test thread, where the system would
        // use a worker thread.
        Robolectric.buildIntentService(Audio545030_PlaylistManager.class, intent).create().handleIntent();
      } else if (name.equals(SetRingtoneService.class.getName())) {
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
      }
      // Delivers what the service posted, such as broadcasts, before the next service runs.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private Audio545030 open() {
    Audio545030 activity = Robolectric.buildActivity(Audio545030.class).setup().get();
    runServices();
    return activity;
  }

  /** A saved playlist of one live stream, served by the local server; the screen loads it. */
  private Audio545030 openWithStream() throws Exception {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
    // The playlist is saved under the id and file name of the screen's own playlist, so the screen
    // loads this one-stream playlist in place of its built-in tracks.
    expander.id = "Audio545030/playlist_985886_766788_545030";
    // The stream URL points at the local server, so status-page requests for it reach the handler
    // above.
    Playlist playlist = expander.expand(new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/;"},
        new String[] {"Radio"}, new String[] {"Live"}, new String[] {"stream"}).build();
    new Playlist.PlaylistLoader(playlist).write(app, "Audio545030_playlist.json");
    return open();
  }

  /** The context menu's entry of the group for the list position. */
  private void select(Audio545030 activity, int group, int position) {
    // The item's id is the list position and its group is the menu entry, as onContextItemSelected
    // reads them.
    RoboMenuItem item = new RoboMenuItem(position);
    item.setGroupId(group);
    activity.onContextItemSelected(item);
  }

  /** Asks for the track info and waits until its task has reported. */
  private void trackInfo(Audio545030 activity, int position) throws InterruptedException {
    // Group 6 is the context-menu entry that opens the track-info dialog.
    select(activity, 6, position);
    trackInfo(activity);
  }

  /** Waits until the track info task has reported. */
  private void trackInfo(Audio545030 activity) throws InterruptedException {
    // Waits at most 400 × 25 ms = 10 s. The task reports through the main looper, so each round
    // idles it, and the screen clears trackInfoTask once the result arrives.
    for (int i = 0; i < 400 && activity.trackInfoTask != null; i++) {
      Thread.sleep(25);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // A final idle shows the dialog the result opened.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Settings.System.canWrite reads the app-op. */
  private void writeSettings(int mode) {
    // Settings.System.canWrite reads this app-op, so the mode decides whether the screen must
    // first ask for the system write-settings page.
    shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
        .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
  }

  private String text(int id) {
    // Reads from the newest dialog, which is the track-info dialog once the task has reported.
    return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
  }

  @Test
  public void assetTrackInfoShowsItsTags() throws Exception {
    // The screen opens the asset itself; its descriptor stands for the file here.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    DataSource asset = DataSource.toDataSource("asset");
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine Band");
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
    Audio545030 activity = open();
    trackInfo(activity, 0);
    assertEquals("Opening Tone", text(R.id.title_text));
    assertEquals("Sine Band", text(R.id.artist_text));
    assertEquals("Tones", text(R.id.album_text));
    assertEquals("2019", text(R.id.year_text));
    // The title and description come from the playlist item; the artist, album and year come from
    // the tags.
    assertEquals("An A (440 Hz), one second.", text(R.id.description_text));
  }

  @Test
  public void assetTrackInfoStillLoadingWhenTheScreenIsRecreatedShowsItsTags() throws Exception {
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    // Only the artist is set; the test checks that this tag reaches the dialog shown by the
    // recreated screen.
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
        MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine Band");
    ActivityController<Audio545030> controller = Robolectric.buildActivity(Audio545030.class).setup();
    runServices();
    select(controller.get(), 6, 0);
    // Recreated before the task reports, while the saved playlist is loaded again.
    Audio545030 activity = controller.recreate().get();
    // Robolectric's showDialog keeps no managed dialogs to save, so the restore's create and
    // prepare of the progress dialog is done here, as the platform does it.
    activity.showDialog(3);
    trackInfo(activity);
    // Runs the playlist manager the recreated screen started, which loads the saved playlist
    // again.
    runServices();
    assertEquals("Sine Band", text(R.id.artist_text));
  }

  @Test
  public void liveStreamTrackInfoShowsItsStatusPage() throws Exception {
    // The comma fields, in order: current listeners 5, server status 1 (online), peak 9, maximum
    // 100, unique listeners 3, bitrate 128, then the song title. The assertions below check each
    // one.
    page = "<html><body>5,1,9,100,3,128,The Band - A Song</body></html>";
    Audio545030 activity = openWithStream();
    trackInfo(activity, 0);
    String nl = System.getProperty("line.separator");
    // The dialog title is the item's title, a blank line, then the song now playing.
    assertEquals("Radio" + nl + nl + "The Band - A Song", text(R.id.title_text));
    // The status line, "current of unique listeners" (5, 3), peak, maximum and bitrate each take a
    // line, in this order.
    assertEquals(app.getString(R.string.metadata_status_online) + nl
        + app.getString(R.string.metadata_current_listeners, 5, 3) + nl
        + app.getString(R.string.metadata_peak_listeners, 9) + nl
        + app.getString(R.string.metadata_max_listeners, 100) + nl
        + app.getString(R.string.metadata_bitrate, 128), text(R.id.shoutcast_text));
  }

  @Test
  public void aFailedStatusPageToastsAndIsNotFetchedAgain() throws Exception {
    // A body without the comma fields counts as a failed read.
    page = "<html><body>Not a status page</body></html>";
    Audio545030 activity = openWithStream();
    trackInfo(activity, 0);
    assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    // After the failure no track-info dialog is open, so the latest dialog has no title view.
    assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));

    trackInfo(activity, 0);
    // The second request makes no new fetch: the page was requested only once, and the dialog
    // shows just the item's title.
    assertEquals(1, pageRequests.get());
    // With no stream data, the dialog title is only the item's title, without a blank line or
    // song.
    assertEquals("Radio", text(R.id.title_text));
  }

  @Test
  public void aTrackSetAsNotificationSoundBecomesTheDefault() {
    // Mounted storage and the granted write permission let the screen start the service right
    // away.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    Audio545030 activity = open();
    // Group 2 sets the first track as the notification sound.
    select(activity, 2, 0);
    runServices();
    Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
    // The new default must be a MediaStore row whose file holds the copied bytes and whose title
    // is the track's title.
    try (Cursor row = app.getContentResolver().query(sound, new String[] {"_data", "title"}, null, null, null)) {
      assertTrue(row.moveToFirst());
      assertTrue(new File(row.getString(0)).length() > 0);
      assertEquals("Opening Tone", row.getString(1));
    }
  }

  @Test
  public void aLiveStreamIsRefusedAsASound() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    Audio545030 activity = openWithStream();
    // Group 3 is the alarm-sound entry. A live stream is refused with a toast before any service
    // starts.
    select(activity, 3, 0);
    assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
        ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void theServiceWaitsForTheWriteSettingsAndStoragePermissions() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // With the app-op refused, canWrite is false, so the screen must send the user to the system
    // settings page before anything else.
    writeSettings(AppOpsManager.MODE_ERRORED);
    Audio545030 activity = open();
    select(activity, 2, 1);
    // The confirmation first; yes opens the system page with request 50.
    ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    // Nothing runs while the write-settings permission is still missing.
    assertNull(shadowOf(app).getNextStartedService());

    writeSettings(AppOpsManager.MODE_ALLOWED);
    // The settings page's result arrives after the app-op is allowed, so the screen goes on to the
    // next permission.
    shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    // Then the storage permission.
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    // The service still waits for the storage permission.
    assertNull(shadowOf(app).getNextStartedService());
    // The result 0 is PERMISSION_GRANTED, which lets the screen finally start the service.
    activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
    Intent start = shadowOf(app).getNextStartedService();
    assertEquals(SetRingtoneService.class.getName(), start.getComponent().getClassName());
    // The started request carries the notification type (RingtoneManager's 2) that group 2 chose.
    assertEquals(2, start.getIntExtra("com.cytetix.djremixoffline.SetRingtoneService.RINGTONE_TYPE", 0));
  }
}
