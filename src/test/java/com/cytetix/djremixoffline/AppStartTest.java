/*
 * Starts the app as the launcher would and checks each launcher screen.
 */
package com.cytetix.djremixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does: the manifest's application, then each launcher screen
 * ({@code mvn test -Dtest=AppStartTest} is the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void startsApplicationAndLauncherScreens() throws Exception {
    // The manifest's application class must be the one Robolectric created, and its static app
    // context must be that same instance.
    assertSame(AndromoApplication.class, RuntimeEnvironment.getApplication().getClass());
    assertSame(RuntimeEnvironment.getApplication(), AndromoApplication.getAppContext());

    // The audio service is bound first, so the audio screens among the launchers find it while
    // they start.
    ScreenTestSupport.bindAudioService();
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager()
        .queryIntentActivities(launcher, 0);
    System.out.println("Application " + AndromoApplication.getAppContext().getPackageName()
        + " started; launcher screens: " + screens.size());
    for (ResolveInfo screen : screens) {
      // The activity class is loaded by the name the manifest registers. asSubclass fails fast if
      // that name is not an Activity.
      Class<? extends Activity> type = Class.forName(screen.activityInfo.name).asSubclass(Activity.class);
      Activity activity = Robolectric.buildActivity(type, new Intent(launcher).setClassName(
          screen.activityInfo.packageName, screen.activityInfo.name)).setup().get();
      // Prints the toolbar title when the screen has a support action bar, otherwise the window
      // title.
      CharSequence title = ((AppCompatActivity) activity).getSupportActionBar() != null
          ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
      System.out.println("  " + screen.activityInfo.name + ": \"" + title + "\"");
      assertNotNull(activity.getWindow().getDecorView());
    }
  }

  @Test
  public void analyticsFollowsTheDoNotTrackSwitch() {
    AndromoApplication.configureAnalytics(false);
    // The switch is "do not track": false turns analytics on and true turns it off.
    assertEquals(true, Analytics.isEnabled());
    AndromoApplication.configureAnalytics(true);
    assertEquals(false, Analytics.isEnabled());
  }
}
