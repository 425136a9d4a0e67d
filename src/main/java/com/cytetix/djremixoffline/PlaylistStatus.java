/*
 * Steps of a playlist manager's request: loading, expanding, saving, each with its own outcomes.
 */
package com.cytetix.djremixoffline;

/**
 * State of a playlist manager's last request. The managers store it by name in their preferences.
 */
public enum PlaylistStatus {
  UNKNOWN,
  LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
  EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
  SAVING, SAVED, ERROR_SAVING
}
