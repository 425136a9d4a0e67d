package com.cytetix.djremixoffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final  com.cytetix.djremixoffline.Audio545030 this$0;

    TrackInfoErrorRunnable( com.cytetix.djremixoffline.Audio545030 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dismisses dialog 3, then shows a long toast (duration 1 is Toast.LENGTH_LONG).
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
