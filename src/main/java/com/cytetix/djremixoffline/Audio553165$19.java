package com.cytetix.djremixoffline;

import android.widget.Toast;

final class Audio553165$19 implements Runnable
{
	final Audio553165 audio;

	Audio553165$19(Audio553165 activity) {
		audio = activity;
	}

	@Override
	public final void run()	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
