/*
 * Answers the audio screens' player-type question; it has no state and always gives STREAM.
 */
package com.cytetix.djremixoffline;

import android.content.Context;

/**
 * The player settings of the audio screens.
 */
public final class PodcastPreferences {
  private PodcastPreferences() {
  }

  /**
   * The app has no player setting, so every screen streams.
   */
  public static PlayerType getPlayerType(Context context) {
    return PlayerType.STREAM;
  }
}
