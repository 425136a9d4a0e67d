/*
 * Closes dialog 3 on the outer activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.cytetix.djremixoffline;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable 
implements Runnable
{
	final private Audio553180	outer;
	
	UnableToGetTrackInfoRunnable(Audio553180 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
    {
		outer.removeDialog(3);
		
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
