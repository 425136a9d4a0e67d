package com.cytetix.djremixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio545030Test {
  private final Application app = RuntimeEnvironment.getApplication();
  private AudioService service;

  @Before
  public void setUp() {
    service = Robolectric.buildService(AudioService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
        service.onBind(null));
    ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
  }

  /** Runs what the screen asked of the playlist manager and AudioService, as the system would. */
  private void runServices() {
    shadowOf(Looper.getMainLooper()).idle();
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
        service.onStartCommand(intent, 0, 1);
      } else {
        Robolectric.buildIntentService(Audio545030_PlaylistManager.class, intent).create().handleIntent();
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Opens the screen through its launcher entry. */
  private ActivityController<Audio545030> open() {
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    ResolveInfo entry = null;
    for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launch, 0)) {
      if (info.activityInfo.name.equals(Audio545030.class.getName())) {
        entry = info;
      }
    }
    assertEquals(app.getString(R.string.Audio545030_activity_title), entry.loadLabel(app.getPackageManager()));
    ActivityController<Audio545030> controller =
        Robolectric.buildActivity(Audio545030.class, launch.setClassName(app, entry.activityInfo.name)).setup();
    runServices();
    return controller;
  }

  private View row(Audio545030 activity, int position) {
    RecyclerView list = activity.findViewById(R.id.recycler);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  private Menu menu(Audio545030 activity) {
    return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
  }

  @Test
  public void listsThePlaylistsTracksAndPlaysATappedOne() {
    Audio545030 activity = open().get();
    // Three tracks and the two of the asset M3U.
    assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals("Opening Tone", ((TextView) row(activity, 0).findViewById(R.id.row_title)).getText().toString());

    row(activity, 1).performClick();
    runServices();
    assertTrue(service.isPlaying());
    assertEquals("Second Tone", service.getCurrentItem().title);
    assertEquals("Second Tone", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
  }

  @Test
  public void shuffleAndRepeatButtonsChangeAndKeepTheMode() {
    ActivityController<Audio545030> controller = open();
    controller.get().findViewById(R.id.indicator_shuffle).performClick();
    assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    controller.get().findViewById(R.id.indicator_repeat).performClick();
    assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

    Audio545030 activity = controller.recreate().get();
    runServices();
    assertTrue(menu(activity).findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu(activity).findItem(R.id.repeat_mode_single).isChecked());
    activity.findViewById(R.id.indicator_repeat).performClick();
    assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aboutItemOpensTheAboutScreen() {
    Audio545030 activity = open().get();
    assertTrue(menu(activity).performIdentifierAction(R.id.menu_about, 0));
    assertEquals(AndromoAboutActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }
}
