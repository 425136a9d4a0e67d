/*
 * Robolectric tests for the Audio553164 screen. One test opens it through ScreenTestSupport,
 * checks the three rows its playlist manager shows, and taps a row to start playback in the
 * service that ScreenTestSupport holds. The other test writes a tagged playlist to the screen's
 * file first, then opens the screen and checks the text it shares. In both, the service is queried
 * only after runServices has run what the click or open started.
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
public class Audio553164Test {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ScreenTestSupport<Audio553164> screen = new ScreenTestSupport<>(Audio553164.class,
      Audio553164_PlaylistManager.class, R.string.Audio553164_activity_title);

  @Test
  public void opensFromItsLauncherEntryAndPlaysATappedRow() {
    Audio553164 activity = screen.open().get();
    // Expanded through its playlist manager: two tracks and the one of its asset M3U.
    RecyclerView list = activity.findViewById(R.id.recycler);
    assertEquals(3, list.getAdapter().getItemCount());
    // Index 2 is the last row, the one taken from the asset M3U after the two tracks.
    assertEquals("Last Beat", ((TextView) list.findViewHolderForAdapterPosition(2).itemView
        .findViewById(R.id.row_title)).getText().toString());

    // Tapping index 1 must select the second track; its title is checked in the service and in the
    // activity's now-playing view.
    list.findViewHolderForAdapterPosition(1).itemView.performClick();
    screen.runServices();
    assertTrue(screen.service.isPlaying());
    assertEquals("Second Beat", screen.service.getCurrentItem().title);
    assertEquals("Second Beat", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
  }

  @Test
  public void sharedTrackNamesArtistThenAlbumThenYear() throws Exception {
    // A saved playlist whose track has tags; the screen loads it through its manager.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
    // The id names the playlist for this screen's manager, which is expected to read the file
    // written below.
    expander.id = "Audio553164/playlist_985886_766788_553164";
    Playlist playlist = expander.expand(new String[] {"track1.ogg"}, new String[] {"First Beat"},
        new String[] {"Beat"}, new String[] {"asset"}).build();
    playlist.getItem(0).artist = "Sine Band";
    playlist.getItem(0).album = "Tones";
    playlist.getItem(0).year = "2019";
    // Writing happens before open(), so the activity finds the saved playlist when it starts.
    new Playlist.PlaylistLoader(playlist).write(app, "Audio553164_playlist.json");
    Audio553164 activity = screen.open().get();

    RoboMenuItem share = new RoboMenuItem(0);
    share.setGroupId(4);
    activity.onContextItemSelected(share);
    // All three tags are set, so the title is followed by artist, album and year, comma separated
    // in parentheses.
    assertEquals(app.getString(R.string.listening_to, "First Beat (Sine Band, Tones, 2019)"),
        shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }
}
