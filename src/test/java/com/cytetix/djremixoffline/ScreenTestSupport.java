/*
 * Shared setup for the playlist screen tests. Building an instance binds a fresh AudioService and
 * makes every ShadowMediaPlayer source report a one-second track. open() finds the screen's
 * launcher entry, checks its label against the title resource and starts the activity. It then
 * calls runServices, which drains the services the screen started. Intents for AudioService go to
 * the bound instance, and all others go to the given manager class.
 */
package com.cytetix.djremixoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What the playlist screen tests share: a bound AudioService, the screen's playlist manager, its launcher entry. */
class ScreenTestSupport<T extends Activity> {
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * This field initialiser runs before the constructor body, so every instance binds its own
   * AudioService.
   */
  final AudioService service = bindAudioService();
  private final Class<T> screen;
  private final Class<? extends IntentService> manager;
  private final int title;

  /** Every track plays for a second. */
  ScreenTestSupport(Class<T> screen, Class<? extends IntentService> manager, int title) {
    this.screen = screen;
    this.manager = manager;
    this.title = title;
    // MediaInfo(1000, 0) gives a duration of 1000 ms and a preparation delay of 0, so prepare does
    // not wait.
    ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
  }

  /** Robolectric binds a screen to its playback service only through a registered binder. */
  static AudioService bindAudioService() {
    Application app = RuntimeEnvironment.getApplication();
    AudioService service = Robolectric.buildService(AudioService.class).create().get();
    // Any bindService call to this component gets this instance's binder, so the screen and the
    // test share one service.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
        service.onBind(null));
    return service;
  }

  /** Runs what the screen asked of its playlist manager and AudioService, as the system would. */
  void runServices() {
    shadowOf(Looper.getMainLooper()).idle();
    // The queue is polled again on each pass, so services started while handling an earlier intent
    // are also run, until none remain.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      // Any started intent that does not name AudioService is handed to the manager class,
      // whatever component it names.
      if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
        service.onStartCommand(intent, 0, 1);
      } else {
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
      }
      // Idling after each intent delivers that service's broadcasts before the next intent is
      // handled.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Opens the screen through its launcher entry, which is labelled with the screen's title. */
  ActivityController<T> open() {
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    ResolveInfo entry = null;
    // The last matching entry wins. If none matches, entry stays null and the label check throws
    // NullPointerException.
    for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launch, 0)) {
      if (info.activityInfo.name.equals(screen.getName())) {
        entry = info;
      }
    }
    assertEquals(app.getString(title), entry.loadLabel(app.getPackageManager()));
    ActivityController<T> controller =
        Robolectric.buildActivity(screen, launch.setClassName(app, entry.activityInfo.name)).setup();
    runServices();
    return controller;
  }
}
