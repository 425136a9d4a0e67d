/*
 * Binder a local service returns from onBind, so bound clients can reach the service object
 * itself.
 */
package com.cytetix.djremixoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: bound clients get the service object through serviceReference.
 */
public class ServiceBinder<T> extends Binder {
  /**
   * The binder holds the service only weakly and does not keep it alive. get() can return null
   * once the service is gone.
   */
  public final WeakReference<T> serviceReference;

  public ServiceBinder(T service) {
    serviceReference = new WeakReference<T>(service);
  }
}
