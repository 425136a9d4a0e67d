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
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio553165Test {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void opensFromItsLauncherEntryAndPlaysATappedRow() {
    AudioService service = Robolectric.buildService(AudioService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
        service.onBind(null));
    ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));

    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    ResolveInfo entry = null;
    for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launch, 0)) {
      if (info.activityInfo.name.equals(Audio553165.class.getName())) {
        entry = info;
      }
    }
    assertEquals(app.getString(R.string.Audio553165_activity_title), entry.loadLabel(app.getPackageManager()));
    Audio553165 activity =
        Robolectric.buildActivity(Audio553165.class, launch.setClassName(app, entry.activityInfo.name)).setup().get();
    runServices(service);

    // Loaded through its playlist manager: two tracks and the one of its asset M3U.
    RecyclerView list = activity.findViewById(R.id.recycler);
    assertEquals(3, list.getAdapter().getItemCount());
    assertEquals("Third Tone", ((TextView) list.findViewHolderForAdapterPosition(2).itemView
        .findViewById(R.id.row_title)).getText().toString());

    list.findViewHolderForAdapterPosition(1).itemView.performClick();
    runServices(service);
    assertTrue(service.isPlaying());
    assertEquals("Second Tone", service.getCurrentItem().title);
    assertEquals("Second Tone", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
  }

  /** Runs what the screen asked of its playlist manager and AudioService, as the system would. */
  private void runServices(AudioService service) {
    shadowOf(Looper.getMainLooper()).idle();
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
        service.onStartCommand(intent, 0, 1);
      } else {
        Robolectric.buildIntentService(Audio553165_PlaylistManager.class, intent).create().handleIntent();
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
