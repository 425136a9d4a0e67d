package com.cytetix.djremixoffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	private final Audio553170 outer;

	TrackInfoErrorRunnable(Audio553170 audio) {
		super();
		this.outer = audio;
	}

	/**
	 * This closes the progress dialog and shows a long toast, leaving all track info fields
	 * unchanged.
	 */
	@Override
	public void run() {
		// Dialog 3 is the "getting track info" progress dialog.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
