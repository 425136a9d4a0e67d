/*
 * Robolectric tests for the Audio553180 screen. The first opens it, checks that its manager yields
 * three rows, and taps the second to start playback in the service held by ScreenTestSupport. The
 * second writes a one-track playlist with artist, album and year to the file the screen reads,
 * opens the screen, and checks the shared text. Because the playlist is written before open(), the
 * screen starts with it.
 */
package com.cytetix.djremixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class Audio553180Test {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ScreenTestSupport<Audio553180> screen = new ScreenTestSupport<>(Audio553180.class,
      Audio553180_PlaylistManager.class, R.string.Audio553180_activity_title);

  @Test
  public void opensFromItsLauncherEntryAndPlaysATappedRow() {
    Audio553180 activity = screen.open().get();
    // Expanded through its playlist manager: two tracks and the one of its asset M3U.
    RecyclerView list = activity.findViewById(R.id.recycler);
    assertEquals(3, list.getAdapter().getItemCount());
    // Index 2 is the row taken from the asset M3U, after the two tracks.
    assertEquals("Last Tone", ((TextView) list.findViewHolderForAdapterPosition(2).itemView
        .findViewById(R.id.row_title)).getText().toString());

    // Clicking index 1 selects the middle row; runServices lets the service start it before it is
    // queried.
    list.findViewHolderForAdapterPosition(1).itemView.performClick();
    screen.runServices();
    assertTrue(screen.service.isPlaying());
    assertEquals("Mid Tone", screen.service.getCurrentItem().title);
    assertEquals("Mid Tone", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
  }

  @Test
  public void sharedTrackNamesArtistThenAlbumThenYear() throws Exception {
    // A saved playlist whose track carries tags; the screen loads it through its manager.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
    // The id names this screen's playlist, so its manager is expected to load the file written
    // below.
    expander.id = "Audio553180/playlist_985886_766788_553180";
    // The playlist has one track, built from single-entry parallel arrays whose third entry is
    // empty.
    Playlist saved = expander.expand(new String[] {"track1.ogg"}, new String[] {"Bass Tone"},
        new String[] {""}, new String[] {"asset"}).build();
    saved.getItem(0).artist = "Sine Band";
    saved.getItem(0).album = "Tones";
    saved.getItem(0).year = "2019";
    // The tagged playlist is saved before the screen opens.
    new Playlist.PlaylistLoader(saved).write(app, "Audio553180_playlist.json");
    Audio553180 activity = screen.open().get();

    RoboMenuItem share = new RoboMenuItem(0);
    share.setGroupId(4);
    // Selecting the share item starts the send intent that is read next.
    activity.onContextItemSelected(share);
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    // The expected text is "Bass Tone (Sine Band, Tones, 2019)": the title, then artist, album and
    // year in that order.
    assertEquals(app.getString(R.string.listening_to, "Bass Tone (Sine Band, Tones, 2019)"),
        sent.getStringExtra(Intent.EXTRA_TEXT));
  }
}
