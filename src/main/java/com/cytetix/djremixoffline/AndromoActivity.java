/*
 * Gives every screen the same creation path. The subclass's layout is set first. Then the view
 * with id toolbar is either installed as the support action bar or hidden, and the Up arrow
 * follows isDetailActivity. After creation, onPostCreate reads colorPrimary from the theme and
 * passes it to onToolbarSwatchReady, but only when the toolbar is in use. The menu helper appends
 * About, onOptionsItemSelected opens the About screen for it and passes other items up, and
 * ParentChecker answers reachability from the length of the parent class-name array alone.
 */
package com.cytetix.djremixoffline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the app's screens. It sets the screen's layout and its Toolbar (id {@code toolbar}), and adds the About
 * item to the options menu. The screens tell it through the hooks below how they want to be shown.
 */
public abstract class AndromoActivity extends AppCompatActivity {
  protected Toolbar toolbar;

  /**
   * Sets the screen's layout; called from {@link #onCreate(Bundle)}.
   */
  protected abstract void setContentView();

  /**
   * The screen's title as analytics reports it.
   */
  protected abstract String getActivityTitleForAnalytics();

  /**
   * The kind of screen (such as "Audio") as analytics reports it.
   */
  protected abstract String getActivityTypeForAnalytics();

  /**
   * True when the screen sets its window colour itself.
   */
  protected abstract boolean getHandleCustomWindowColor();

  /**
   * Class names of the screens above this one, top first.
   */
  public abstract String[] getParentClassNamesArray();

  /**
   * True for a detail screen, which shows an Up arrow in its toolbar.
   */
  protected abstract boolean isDetailActivity();

  /**
   * True when the screens named by {@link #getParentClassNamesArray()} can be reached.
   */
  protected abstract boolean isParentReachable();

  /**
   * When false, the toolbar is hidden and never installed, so titles and the Up arrow go to
   * whatever action bar the theme gives, if any.
   */
  protected abstract boolean isToolbarEnabled();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The screen's views exist from here on, so a subclass may look them up right after super.onCreate.
    setContentView();

    // A layout without this id is allowed: both installing and hiding are then skipped.
    toolbar = findViewById(R.id.toolbar);
    if (toolbar != null) {
      if (isToolbarEnabled()) {
        setSupportActionBar(toolbar);
      } else {
        toolbar.setVisibility(View.GONE);
      }
    }

    // Read after the toolbar step, so it returns the toolbar whenever that was installed.
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(isDetailActivity());
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    // The toolbar's colours are those of the theme: colorPrimary behind, and no accent of its own (-1), so the
    // screen takes the toolbar theme's.
    if (toolbar != null && isToolbarEnabled()) {
      onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
    }
  }

  /**
   * Called once the toolbar's colours are known, after the screen's onCreate. -1 means "no colour".
   */
  protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
  }

  /**
   * Called when an ad may be loaded late; a screen puts its banner up here.
   */
  public void onDelayedAdLoad() {
  }

  /**
   * Falls back to the window title when there is no action bar, for example a hidden toolbar under
   * a theme without one.
   */
  protected void setToolbarTitle(int resId) {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(resId);
    } else {
      setTitle(resId);
    }
  }

  /**
   * Adds the items every screen has (About) to {@code menu}, which already holds the screen's own items.
   * {@code showAboutAsAction} puts About in the toolbar instead of the overflow menu.
   */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAboutAsAction) {
    // CATEGORY_SECONDARY sorts About after items added in the default category.
    MenuItem about = menu.add(Menu.NONE, R.id.menu_about, Menu.CATEGORY_SECONDARY, R.string.menu_about);
    // Even with IF_ROOM, the toolbar moves About into the overflow when space runs out.
    about.setShowAsAction(showAboutAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handled here so no subclass has to; every other id, including home/Up, goes to the
    // superclass.
    if (item.getItemId() == R.id.menu_about) {
      startActivity(new Intent(this, AndromoAboutActivity.class));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Decides whether a screen's parents can be reached.
   */
  public static class ParentChecker {
    public ParentChecker() {
    }

    /**
     * True when {@code activity} names parent screens. {@code style} is the navigation style the screen asks for;
     * the toolbar's Up navigation is the only one, so it does not change the answer.
     */
    public boolean isReachable(AndromoActivity activity, String style) {
      // An empty array means unreachable; the array must not be null, or this throws.
      return activity.getParentClassNamesArray().length > 0;
    }
  }
}
