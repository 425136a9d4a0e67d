/*
 * Tests AudioService playback under ShadowMediaPlayer, where every source lasts one second, so
 * idling the main looper for 1001 ms ends a track. A local receiver records each STATE extra in
 * states and each error message in errors. setUp builds the Audio545030 playlist from resources,
 * rewrites each track to a remote http URI, and hands the playlist to the service instance taken
 * from its binder. send starts a command carrying a track index and idles the looper, so the tests
 * cover play, pause, skip, repeat, shuffle, failing tracks and a play that must wait for another
 * playlist to load.
 */
package com.cytetix.djremixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  private static final String B = "com.cytetix.djremixoffline.broadcast.";
  private static final String E = "com.cytetix.djremixoffline.extra.";
  /**
   * fail() appends the track index to this base, so each failing track gets its own data source.
   */
  private static final String BAD = "http://127.0.0.1:9/missing.ogg";
  private final Context context = RuntimeEnvironment.getApplication();
  private final List<String> states = new ArrayList<>();
  private final List<String> errors = new ArrayList<>();
  private ServiceController<AudioService> controller;
  private AudioService service;
  private Playlist playlist;

  @Before
  public void setUp() {
    // Every track lasts one second.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    IntentFilter filter = new IntentFilter(B + "STATE_CHANGED");
    filter.addAction(B + "ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        // A broadcast with no STATE extra is counted as an error and its message is kept.
        if (intent.hasExtra(E + "STATE")) {
          states.add(intent.getStringExtra(E + "STATE"));
        } else {
          errors.add(intent.getStringExtra(E + "ERROR_MESSAGE"));
        }
      }
    }, filter);
    controller = Robolectric.buildService(AudioService.class,
        new Intent("com.cytetix.djremixoffline.audio.action.START")).create();
    // The service is taken through the binder's serviceReference, so the tests call the same
    // instance that handles the commands.
    service = (AudioService) ((ServiceBinder) controller.get().onBind(null)).serviceReference.get();
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
    expander.id = "Audio545030/playlist_985886_766788_545030";
    // ownerClassName decides which activity the foreground notification opens.
    expander.ownerClassName = "com.cytetix.djremixoffline.Audio545030";
    playlist = expander.addTracks(context, R.array.Audio545030_track_files, R.array.Audio545030_track_titles,
        R.array.Audio545030_track_descriptions, R.array.Audio545030_track_types).build();
    // Played by URI: closing an asset's descriptor needs --add-opens java.base/java.io on JDK 17.
    for (int i = 0; i < playlist.size(); i++) {
      playlist.getItem(i).uri = "http://127.0.0.1/" + playlist.getItem(i).uri;
      playlist.getItem(i).type = AudioItem.TrackType.REMOTE;
    }
    service.setPlaylist(playlist);
  }

  /**
   * Tests pass -1 as the index for actions that name no track.
   */
  private void send(String action, int index) {
    controller.withIntent(new Intent("com.cytetix.djremixoffline.audio.action." + action)
        .putExtra(E + "TRACK_INDEX", index)).startCommand(0, 1);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void playToEnd() {
    // 1001 ms is one past the one-second duration, so the track's completion fires.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
  }

  @Test
  public void playsPausesResumesAndSkips() {
    send("PLAY", 1);
    assertEquals(Arrays.asList("Preparing", "Playing"), states);
    assertEquals("Second Tone", service.getNowPlayingText());
    assertEquals(1000, service.getDuration());
    // The content intent of the foreground notification must open the playlist's owner activity
    // set in setUp.
    Intent open = shadowOf(shadowOf(controller.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
    assertEquals("com.cytetix.djremixoffline.Audio545030", open.getComponent().getClassName());

    send("PAUSE", -1);
    send("PLAY", 1);
    assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states.subList(0, 4));
    send("NEXT", -1);
    // NEXT moves from index 1 to 2; the two PREVIOUS commands that follow go back to index 0.
    assertEquals(2, playlist.getCurrentIndex());
    send("PREVIOUS", -1);
    send("PREVIOUS", -1);
    assertEquals("Opening Tone", service.getCurrentItem().title);

    // ONE_TRACK plays the track again when it ends.
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    playToEnd();
    // With ONE_TRACK, the end of track 0 starts track 0 again.
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(service.isPlaying());

    // Without repeat the playlist stops after its last track (the M3U entry is not expanded here).
    service.setRepeatMode(Playlist.RepeatMode.OFF);
    send("PLAY", 2);
    playToEnd();
    // From index 2, the track ends and play moves to index 3, the entry that is not expanded; when
    // that one ends with OFF, playback stops.
    assertEquals(3, playlist.getCurrentIndex());
    playToEnd();
    assertTrue(service.isStopped());
    assertEquals("Stopped", states.get(states.size() - 1));
    // Stopping also takes the service out of the foreground.
    assertTrue(shadowOf(controller.get()).isForegroundStopped());
  }

  @Test
  public void shufflePlaysEachTrackOnceAndRepeatAllStartsOver() {
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    send("PLAY", 2);
    Set<Integer> played = new HashSet<>();
    // Starting at index 2, four track ends must visit each of the four indices exactly once.
    for (int i = 0; i < 4; i++) {
      played.add(playlist.getCurrentIndex());
      playToEnd();
    }
    assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), played);
    // After the fourth end, ALL_TRACKS brings playback back to index 2 and keeps playing.
    assertEquals(2, playlist.getCurrentIndex());
    assertTrue(service.isPlaying());
  }

  @Test
  public void skipsATrackThatFailsAndStopsWhenAllFail() {
    fail(0);
    send("PLAY", 0);
    // Track 0 fails, so one error names it and playback moves on to track 1.
    assertEquals(Arrays.asList("Unable to play Opening Tone"), errors);
    assertEquals("Second Tone", service.getNowPlayingText());
    assertTrue(service.isPlaying());

    // With ALL_TRACKS each failing track is tried once, then the service stops.
    for (int i = 1; i < 4; i++) {
      fail(i);
    }
    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    send("PLAY", 2);
    // There are five errors: one from the first part and one for each of the four tracks, each
    // tried once before the service stops.
    assertEquals(5, errors.size());
    assertFalse(service.isPrepared());
    assertEquals("Stopped", states.get(states.size() - 1));
  }

  @Test
  public void playOfAnotherPlaylistWaitsForItsLoad() {
    // The load intent is wrapped in a PendingIntent that the play command carries along with a
    // different playlist id.
    Intent load = Audio545030_PlaylistManager.createLoadIntent(context, "Audio545030_playlist.json");
    controller.withIntent(new Intent("com.cytetix.djremixoffline.audio.action.PLAY")
        .putExtra(E + "TRACK_INDEX", 1).putExtra(E + "PLAYLIST_ID", "Other/playlist")
        .putExtra(E + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, 0))).startCommand(0, 1);
    // The service fires the load instead of playing, so a start for the load is recorded and no
    // state is broadcast yet.
    assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    assertTrue(states.isEmpty());

    playlist.id = "Other/playlist";
    // A loaded playlist whose id matches the pending one lets the held play of index 1 go ahead.
    AudioService.onPlaylistLoaded(playlist);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Second Tone", service.getNowPlayingText());
    assertTrue(service.isPlaying());
  }

  /**
   * Each failing track gets its own URI, and an IOException is registered for that data source, so
   * opening the track throws.
   */
  private void fail(int index) {
    playlist.getItem(index).uri = BAD + index;
    ShadowMediaPlayer.addException(DataSource.toDataSource(BAD + index), new IOException());
    playlist.getItem(index).type = AudioItem.TrackType.REMOTE;
  }
}
