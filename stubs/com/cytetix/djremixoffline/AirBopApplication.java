package com.cytetix.djremixoffline;

import android.app.Application;

/**
 * Stand-in for the AirBop push-messaging base application, whose service can't be had here.
 * It is a plain Application: no device registration and no push messages.
 */
public class AirBopApplication extends Application {
}
