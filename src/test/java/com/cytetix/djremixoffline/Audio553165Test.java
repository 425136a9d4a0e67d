/*
 * Robolectric test that opens the Audio553165 screen through its launcher entry, checks that its
 * list holds three rows, and taps the second row to check that the service plays it and the screen
 * shows its title.
 */
package com.cytetix.djremixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio553165Test {
  private final ScreenTestSupport<Audio553165> screen = new ScreenTestSupport<>(Audio553165.class,
      Audio553165_PlaylistManager.class, R.string.Audio553165_activity_title);

  @Test
  public void opensFromItsLauncherEntryAndPlaysATappedRow() {
    Audio553165 activity = screen.open().get();
    // Loaded through its playlist manager: two tracks and the one of its asset M3U.
    RecyclerView list = activity.findViewById(R.id.recycler);
    // The last row, index 2, is the entry taken from the asset M3U.
    assertEquals(3, list.getAdapter().getItemCount());
    assertEquals("Third Tone", ((TextView) list.findViewHolderForAdapterPosition(2).itemView
        .findViewById(R.id.row_title)).getText().toString());

    // runServices follows the click so the service has started the track before isPlaying is
    // checked.
    list.findViewHolderForAdapterPosition(1).itemView.performClick();
    screen.runServices();
    assertTrue(screen.service.isPlaying());
    assertEquals("Second Tone", screen.service.getCurrentItem().title);
    assertEquals("Second Tone", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
  }
}
