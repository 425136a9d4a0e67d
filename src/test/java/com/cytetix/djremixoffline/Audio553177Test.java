/*
 * Robolectric tests for the Audio553177 screen, opened before each test by open(), which stores
 * the activity and its list in fields. One test checks the three rows and plays the tapped second
 * row. The other tags the first adapter item with an artist and album but no year, then checks the
 * send intent the share action builds.
 */
package com.cytetix.djremixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class Audio553177Test {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ScreenTestSupport<Audio553177> screen = new ScreenTestSupport<>(Audio553177.class,
      Audio553177_PlaylistManager.class, R.string.Audio553177_activity_title);
  private Audio553177 activity;
  private RecyclerView list;

  /** Opens the screen through its launcher entry. */
  @Before
  public void open() {
    activity = screen.open().get();
    list = activity.findViewById(R.id.recycler);
  }

  @Test
  public void loadsItsPlaylistAndPlaysATappedRow() {
    // Loaded through its playlist manager: two tracks and the one of its asset M3U.
    assertEquals(3, list.getAdapter().getItemCount());
    // Index 2 is the row the asset M3U adds after the two tracks.
    assertEquals("Bonus Tone", ((TextView) list.findViewHolderForAdapterPosition(2).itemView
        .findViewById(R.id.row_title)).getText().toString());

    list.findViewHolderForAdapterPosition(1).itemView.performClick();
    // Running the services after the click lets playback start before it is checked.
    screen.runServices();
    assertTrue(screen.service.isPlaying());
    assertEquals("F Tone", screen.service.getCurrentItem().title);
    assertEquals("F Tone", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
  }

  @Test
  public void sharedTrackNamesItsArtistBeforeItsAlbum() {
    // The item is edited in memory through the adapter; its title is "D Tone".
    AudioItem item = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0);
    item.artist = "The Band";
    item.album = "First Album";
    RoboMenuItem share = new RoboMenuItem(0);
    share.setGroupId(4);
    // The share item must be reported as handled.
    assertTrue(activity.onContextItemSelected(share));

    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    // No year is set, so the parentheses hold only artist and album: "D Tone (The Band, First
    // Album)", with no trailing comma.
    assertEquals(app.getString(R.string.listening_to, "D Tone (The Band, First Album)"),
        sent.getStringExtra(Intent.EXTRA_TEXT));
  }
}
