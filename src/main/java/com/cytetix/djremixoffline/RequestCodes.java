/*
 * Hands out increasing request codes, so PendingIntents that differ only in their extras are not
 * merged.
 */
package com.cytetix.djremixoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call, so that pending intents that
 * differ only in their extras stay apart.
 */
public final class RequestCodes {
  private static final AtomicInteger lastCode = new AtomicInteger(1000);

  private RequestCodes() {
  }

  public static int next() {
    // The first call gives 1001. The atomic increment gives concurrent callers different codes.
    return lastCode.incrementAndGet();
  }
}
