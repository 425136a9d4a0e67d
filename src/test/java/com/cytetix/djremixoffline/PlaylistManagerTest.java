/*
 * Tests for the playlist IntentServices. Each request is run on the test thread by building a
 * fresh service and calling handleIntent, and then the main looper is idled so that
 * LocalBroadcastManager hands the broadcasts to receivers that append to one shared received list.
 * The assertions then index into that list, so every step must add a known number of broadcasts.
 * The first test runs the same load, expand and cancel script on six managers, taking each action
 * prefix from the class name. The second walks Audio545030 through a missing file, an
 * expand-and-save, a save and a reload.
 */
package com.cytetix.djremixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Actions of Audio545030's manager are P + "action." + name and its broadcasts are P +
   * "broadcast." + name. The extras use the separate prefix X, which all managers share.
   */
  private static final String P = "com.cytetix.djremixoffline.Audio545030.PlaylistManager.";
  private static final String X = "com.cytetix.djremixoffline.PlaylistManager.extra.";
  private final Context context = RuntimeEnvironment.getApplication();
  private final List<Intent> received = new ArrayList<>();

  /**
   * A new service instance is built for each intent. The idle delivers the broadcasts queued on
   * the main looper before the caller asserts on received.
   */
  private void handle(Intent intent) {
    Robolectric.buildIntentService(Audio545030_PlaylistManager.class, intent).create().handleIntent();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Every request names the same file, so SAVE and a later LOAD in one test read and write the
   * same data.
   */
  private Intent request(String action) {
    return new Intent(P + "action." + action, null, context, Audio545030_PlaylistManager.class)
        .putExtra(X + "FILENAME", "Audio545030_playlist.json");
  }

  /**
   * Each name must end in "_PlaylistManager". For example, Audio553164_PlaylistManager becomes
   * "Audio553164", giving the prefix "com.cytetix.djremixoffline.Audio553164.PlaylistManager.".
   */
  private static final List<Class<? extends IntentService>> MANAGERS = Arrays.asList(
      Audio545030_PlaylistManager.class, Audio553164_PlaylistManager.class, Audio553165_PlaylistManager.class,
      Audio553170_PlaylistManager.class, Audio553177_PlaylistManager.class, Audio553180_PlaylistManager.class);

  /** Records what the manager with this action prefix broadcasts. */
  private void listen(String prefix) {
    // Each call adds one more receiver and never removes it. Receivers left from earlier managers
    // listen for other prefixes, so they do not add to received.
    IntentFilter filter = new IntentFilter();
    for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
      filter.addAction(prefix + "broadcast." + b);
    }
    // An IntentFilter rejects an intent that carries a category the filter does not list. This
    // line lets broadcasts with the default category match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        received.add(intent);
      }
    }, filter);
  }

  /** An EXPAND request with Audio545030's four track arrays. */
  private static Intent withTrackArrays(Intent expand) {
    // These extras pass resource ids, not the array contents, and the method returns the same
    // intent it was given.
    return expand.putExtra(X + "FILES_RES_ID", R.array.Audio545030_track_files)
        .putExtra(X + "TITLES_RES_ID", R.array.Audio545030_track_titles)
        .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio545030_track_descriptions)
        .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio545030_track_types);
  }

  @Test
  public void everyManagerReportsABadFileHandsOnTheExpandedPlaylistAndStopsAtACancel() throws Exception {
    AudioService service = ScreenTestSupport.bindAudioService();
    for (Class<? extends IntentService> manager : MANAGERS) {
      String name = manager.getSimpleName().replace("_PlaylistManager", "");
      String prefix = "com.cytetix.djremixoffline." + name + ".PlaylistManager.";
      listen(prefix);
      // Clearing here makes indexes 0 to 3 count only this manager's broadcasts.
      received.clear();
      Intent load = new Intent(prefix + "action.LOAD", null, context, manager).putExtra(X + "FILENAME", name + ".json");

      // A saved file that holds no playlist.
      try (OutputStream out = context.openFileOutput(name + ".json", Context.MODE_PRIVATE)) {
        // A lone "{" is an unreadable playlist in a file that exists, so the expected status is
        // ERROR_LOADING rather than NOT_FOUND.
        out.write("{".getBytes("UTF-8"));
      }
      Robolectric.buildIntentService(manager, load).create().handleIntent();
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(name, prefix + "broadcast.PLAYLIST_NOT_LOADED", received.get(0).getAction());
      assertEquals(name, "ERROR_LOADING", received.get(0).getStringExtra(X + "STATUS"));

      // The stopped service holds the loaded playlist, and takes it expanded.
      Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(context);
      shell.id = "Audio545030/playlist_985886_766788_545030";
      new Playlist.PlaylistLoader(shell.build()).write(context, name + ".json");
      // No idle follows this step, so its broadcast sits at index 1 and is delivered by the idle
      // after the expand. That puts PLAYLIST_EXPANDED at index 2.
      Robolectric.buildIntentService(manager, load).create().handleIntent();
      service.setPlaylist(shell.build());
      Robolectric.buildIntentService(manager, withTrackArrays(new Intent(prefix + "action.EXPAND", null, context, manager)))
          .create().handleIntent();
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(name, prefix + "broadcast.PLAYLIST_EXPANDED", received.get(2).getAction());
      assertEquals(name, 5, service.getPlaylist().size());

      // An expand still queued when CANCEL came reports the cancel, once.
      IntentServiceController<? extends IntentService> queued = Robolectric.buildIntentService(manager,
          withTrackArrays(new Intent(prefix + "action.EXPAND", null, context, manager))).create();
      // The CANCEL arrives after the EXPAND's service was created but before handleIntent runs the
      // EXPAND.
      queued.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, context, manager), 0, 1);
      queued.handleIntent();
      // Exactly one broadcast is added, so the cancelled expand reports once and sends no
      // PLAYLIST_EXPANDED.
      assertEquals(name, 4, received.size());
      assertEquals(name, "CANCELLED_EXPANDING", received.get(3).getStringExtra(X + "STATUS"));
    }
  }

  @Test
  public void expandsSavesAndLoadsThePlaylist() {
    listen(P);
    assertTrue(Playlist.isExpandable(context, R.array.Audio545030_track_types, R.array.Audio545030_track_files));

    // Nothing saved yet.
    handle(request("LOAD"));
    // This test's file is "Audio545030_playlist.json", not the "Audio545030.json" written by the
    // first test, so nothing exists yet and the status is NOT_FOUND.
    assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", received.get(0).getAction());
    assertEquals("NOT_FOUND", received.get(0).getStringExtra(X + "STATUS"));

    // As Audio545030.expandPlaylist: an empty playlist, expanded from the arrays, then saved.
    Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(context);
    shell.id = "Audio545030/playlist_985886_766788_545030";
    // EXPAND works on the manager's static current playlist, so that playlist must be set first.
    Audio545030_PlaylistManager.setCurrentPlaylist(shell.build());
    // With SAVE_AFTER_EXPANDING, one request adds two broadcasts, EXPANDED then SAVED, at indexes
    // 1 and 2.
    handle(withTrackArrays(request("EXPAND")).putExtra(X + "SAVE_AFTER_EXPANDING", true));
    assertEquals(P + "broadcast.PLAYLIST_EXPANDED", received.get(1).getAction());
    assertEquals(shell.id, received.get(1).getStringExtra(X + "PLAYLIST_ID"));
    assertEquals(P + "broadcast.PLAYLIST_SAVED", received.get(2).getAction());
    Playlist expanded = Audio545030_PlaylistManager.getCurrentPlaylist();
    // Three tracks, and the M3U entry replaced by its two.
    assertEquals(5, expanded.size());
    assertEquals("Low Tone", expanded.getItem(3).title);
    assertEquals("track5.ogg", expanded.getItem(4).uri);
    assertTrue(expanded.getItem(4).isAsset());
    assertEquals(shell.id, expanded.folder);

    // The SAVE broadcast lands at index 3. The current index 2 set here is what the reload must
    // bring back.
    expanded.setCurrentIndex(2);
    handle(request("SAVE"));
    // Clearing the static playlist makes the LOAD rebuild it from the file instead of reusing the
    // object in memory.
    Audio545030_PlaylistManager.setCurrentPlaylist(null);
    handle(request("LOAD"));
    assertEquals(P + "broadcast.PLAYLIST_LOADED", received.get(4).getAction());
    Playlist loaded = Audio545030_PlaylistManager.getCurrentPlaylist();
    assertEquals(5, loaded.size());
    assertEquals(2, loaded.getCurrentIndex());
    assertEquals("Middle Tone", loaded.getItem(4).title);
    assertTrue(loaded.matches(expanded));
    assertEquals(PlaylistStatus.FRESH, Audio545030_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
  }
}
