package com.cytetix.djremixoffline;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preference fragment whose only override has an empty body.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
  /**
   * Overrides onCreatePreferences with an empty body, so nothing runs here.
   */
  @Override
  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
  }
}
