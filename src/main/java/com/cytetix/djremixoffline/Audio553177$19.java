package com.cytetix.djremixoffline;

import android.widget.Toast;

// Tells the user that the track info could not be fetched.
final class Audio553177$19
		implements Runnable {
	final Audio553177 activity;

	Audio553177$19 (Audio553177 activity) {
		this.activity = activity;
	}

	@Override
	public final void run () {
		// Dialog 3 is removed, and the track info fields are left as they were.
		activity.removeDialog(3);
		Toast.makeText(activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
