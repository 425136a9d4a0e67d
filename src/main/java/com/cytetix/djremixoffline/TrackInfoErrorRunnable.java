/*
 * Reports a failed track-info fetch. TrackDownloadListener.onError calls run() directly, so it
 * runs on that caller's thread rather than being posted.
 */
package com.cytetix.djremixoffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio545030 activity;

    TrackInfoErrorRunnable(Audio545030 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dismisses dialog 3, then shows a long toast.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
