package com.cytetix.djremixoffline;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * The AndromoAboutActivity displays information about the app, such as the app version, the developer, the build
 * version, the copyright and the analytics notice.
 */
public class AndromoAboutActivity extends AppCompatActivity {
  private static final String TAG = "AndromoAboutActivity";
  protected Toolbar toolbar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    //
    // Set the status bar color to match the dark primary color
    //
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Window window = getWindow();
      // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect. The
      // SDK check is needed because setStatusBarColor exists only from API 21.
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(ThemeUtils.getThemeColor(this, R.attr.colorPrimaryDark));
    }

    // The layout must be inflated before any findViewById call below, or every lookup returns
    // null.
    setContentView(R.layout.about_layout);

    toolbar = findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    } else {
      Log.e(TAG, "Could not find toolbar in layout.");
    }

    // If the toolbar was missing, whether an action bar exists depends on the theme, so the result
    // is null-checked before use.
    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayUseLogoEnabled(false);
      actionBar.setDisplayShowCustomEnabled(false);
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowTitleEnabled(true);
      // The title comes from the about_dialog_title format string, with the app name as its
      // argument.
      actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
    }

    TextView appVersionTextView = findViewById(R.id.app_version);
    if (appVersionTextView != null) {
      String appVersion = VersionInfo.getVersionName(this);
      // Html.fromHtml lets markup in the format string render as styled text instead of literal
      // tags.
      appVersionTextView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, appVersion)));
    }

    TextView appDeveloperTextView = findViewById(R.id.app_developer);
    if (appDeveloperTextView != null) {
      // The developer name is wrapped in bold tags, which fromHtml turns into bold text.
      appDeveloperTextView.setText(Html
                                       .fromHtml(getString(R.string.about_dialog_developed_by,
                                                           "<b>sampledev</b>")));
      appDeveloperTextView.setVisibility(View.VISIBLE);
    }

    TextView buildVersionTextView = findViewById(R.id.build_version);
    if (buildVersionTextView != null) {
      buildVersionTextView.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
    }

    TextView copyrightTextView = findViewById(R.id.copyright);
    if (copyrightTextView != null) {
      String outText = getString(R.string.about_dialog_copyright, "2019");
      copyrightTextView.setText(outText);
    }

    View analyticsNoticeTextView = findViewById(R.id.analytics_notice);
    if (analyticsNoticeTextView != null) {
      // The notice reflects Analytics.isEnabled() only when the activity is created. GONE also
      // removes it from layout, so it takes no space.
      analyticsNoticeTextView.setVisibility(Analytics.isEnabled() ? View.VISIBLE : View.GONE);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // About Section
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    final View aboutSeparator = findViewById(R.id.about_separator);
    // In the about section, only the separator is shown. The about_andromo block, logo, banner and
    // custom text are all hidden.
    if (aboutSeparator != null) {
      aboutSeparator.setVisibility(View.VISIBLE);
    }

    final View aboutAndromo = findViewById(R.id.about_andromo);
    if (aboutAndromo != null) {
      aboutAndromo.setVisibility(View.GONE);
    }

    final View andromoLogo = findViewById(R.id.andromo_logo);
    if (andromoLogo != null) {
      andromoLogo.setVisibility(View.GONE);
    }

    final View andromoBanner = findViewById(R.id.andromo_banner);
    if (andromoBanner != null) {
      andromoBanner.setVisibility(View.GONE);
    }

    TextView customTextView = findViewById(R.id.custom_text);
    if (customTextView != null) {
      customTextView.setVisibility(View.GONE);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    //
    // Pressing the back arrow in the toolbar will close the about activity
    //
    if (item.getItemId() == android.R.id.home) {
      // After finishing, the item still goes to super, whose return value is passed back.
      finish();
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onResume() {
    super.onResume();

    new StringBuilder("About ").append(getString(R.string.app_name));
  }

  @Override
  protected void onStop() {
    super.onStop();
  }
}
