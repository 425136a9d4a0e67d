/*
 * Robolectric tests of the About screen: the title and version texts it shows, the back arrow
 * closing it, and the analytics notice following the analytics switch.
 */
package com.cytetix.djremixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoAboutActivityTest {
  @After
  public void analyticsOff() {
    AndromoApplication.configureAnalytics(true);
  }

  private static String text(AndromoAboutActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  @Test
  public void showsVersionBuildAndCopyrightAndClosesOnBackArrow() {
    // setupActivity runs the activity through create, start and resume, so the views are laid out
    // and filled.
    AndromoAboutActivity activity = Robolectric.setupActivity(AndromoAboutActivity.class);
    assertEquals("About DJ Remix Offline", activity.getSupportActionBar().getTitle().toString());
    assertEquals("Version 1.0", text(activity, R.id.app_version));
    assertEquals("Build 5.1.2/476", text(activity, R.id.build_version));
    assertEquals("Copyright © 2019", text(activity, R.id.copyright));
    // The notice is hidden here because analytics is off: the previous test's cleanup switched it
    // off.
    assertEquals(View.GONE, activity.findViewById(R.id.analytics_notice).getVisibility());

    // A RoboMenuItem with android.R.id.home stands for the toolbar's back arrow.
    activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void analyticsNoticeShowsWhileAnalyticsIsOn() {
    // false switches analytics on, so the screen should show the notice.
    AndromoApplication.configureAnalytics(false);
    AndromoAboutActivity activity = Robolectric.setupActivity(AndromoAboutActivity.class);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.analytics_notice).getVisibility());
  }
}
