/*
 * Robolectric tests of the Audio545030 screen: its track list, tapping a track to play it, shuffle
 * and repeat that survive recreation, and the About menu item.
 */
package com.cytetix.djremixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio545030Test {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The support object opens the screen, runs its playlist manager and the audio service, and
   * exposes that service to the tests.
   */
  private final ScreenTestSupport<Audio545030> screen = new ScreenTestSupport<>(Audio545030.class,
      Audio545030_PlaylistManager.class, R.string.Audio545030_activity_title);

  private View row(Audio545030 activity, int position) {
    RecyclerView list = activity.findViewById(R.id.recycler);
    // A row exists only after the list has laid it out; setup has already done that for these
    // positions.
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  private Menu menu(Audio545030 activity) {
    return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
  }

  @Test
  public void listsThePlaylistsTracksAndPlaysATappedOne() {
    Audio545030 activity = screen.open().get();
    // Three tracks and the two of the asset M3U.
    assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals("Opening Tone", ((TextView) row(activity, 0).findViewById(R.id.row_title)).getText().toString());

    // Tapping the second row asks the service to play it. runServices then lets the service handle
    // the request, before the state is checked.
    row(activity, 1).performClick();
    screen.runServices();
    assertTrue(screen.service.isPlaying());
    assertEquals("Second Tone", screen.service.getCurrentItem().title);
    // The screen's now-playing title follows the service's current track.
    assertEquals("Second Tone", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
  }

  @Test
  public void shuffleAndRepeatButtonsChangeAndKeepTheMode() {
    ActivityController<Audio545030> controller = screen.open();
    controller.get().findViewById(R.id.indicator_shuffle).performClick();
    // Each button shows a toast confirming the mode it switched to.
    assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    controller.get().findViewById(R.id.indicator_repeat).performClick();
    assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

    // recreate stands for a configuration change. The new screen must get both modes back from the
    // service and check the matching menu items.
    Audio545030 activity = controller.recreate().get();
    screen.runServices();
    assertTrue(menu(activity).findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu(activity).findItem(R.id.repeat_mode_single).isChecked());
    activity.findViewById(R.id.indicator_repeat).performClick();
    // From "repeat one", the next press moves to "repeat all", showing that the single-repeat mode
    // survived recreation.
    assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aboutItemOpensTheAboutScreen() {
    Audio545030 activity = screen.open().get();
    // performIdentifierAction returns true only when the screen handled the item.
    assertTrue(menu(activity).performIdentifierAction(R.id.menu_about, 0));
    assertEquals(AndromoAboutActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }
}
