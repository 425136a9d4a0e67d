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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio553164Test {
  private final Application app = RuntimeEnvironment.getApplication();
  private AudioService service;

  @Before
  public void setUp() {
    service = Robolectric.buildService(AudioService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
        service.onBind(null));
    ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
  }

  /** Runs what the screen asked of its playlist manager and AudioService, as the system would. */
  private void runServices() {
    shadowOf(Looper.getMainLooper()).idle();
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
        service.onStartCommand(intent, 0, 1);
      } else {
        Robolectric.buildIntentService(Audio553164_PlaylistManager.class, intent).create().handleIntent();
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Opens the screen through its launcher entry. */
  private Audio553164 open() {
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    ResolveInfo entry = null;
    for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launch, 0)) {
      if (info.activityInfo.name.equals(Audio553164.class.getName())) {
        entry = info;
      }
    }
    assertEquals(app.getString(R.string.Audio553164_activity_title), entry.loadLabel(app.getPackageManager()));
    Audio553164 activity =
        Robolectric.buildActivity(Audio553164.class, launch.setClassName(app, entry.activityInfo.name)).setup().get();
    runServices();
    return activity;
  }

  @Test
  public void opensFromItsLauncherEntryAndPlaysATappedRow() {
    Audio553164 activity = open();
    // Expanded through its playlist manager: two tracks and the one of its asset M3U.
    RecyclerView list = activity.findViewById(R.id.recycler);
    assertEquals(3, list.getAdapter().getItemCount());
    assertEquals("Last Beat", ((TextView) list.findViewHolderForAdapterPosition(2).itemView
        .findViewById(R.id.row_title)).getText().toString());

    list.findViewHolderForAdapterPosition(1).itemView.performClick();
    runServices();
    assertTrue(service.isPlaying());
    assertEquals("Second Beat", service.getCurrentItem().title);
    assertEquals("Second Beat", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
  }

  @Test
  public void sharedTrackNamesArtistThenAlbumThenYear() throws Exception {
    // A saved playlist whose track has tags; the screen loads it through its manager.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
    expander.id = "Audio553164/playlist_985886_766788_553164";
    Playlist playlist = expander.expand(new String[] {"track1.ogg"}, new String[] {"First Beat"},
        new String[] {"Beat"}, new String[] {"asset"}).build();
    playlist.getItem(0).artist = "Sine Band";
    playlist.getItem(0).album = "Tones";
    playlist.getItem(0).year = "2019";
    new Playlist.PlaylistLoader(playlist).write(app, "Audio553164_playlist.json");
    Audio553164 activity = open();

    RoboMenuItem share = new RoboMenuItem(0);
    share.setGroupId(4);
    activity.onContextItemSelected(share);
    assertEquals(app.getString(R.string.listening_to, "First Beat (Sine Band, Tones, 2019)"),
        shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }
}
