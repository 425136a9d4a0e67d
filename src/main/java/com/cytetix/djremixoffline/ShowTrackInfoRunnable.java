/*
 * Runnable that ends a pending track-info request on the given Audio553170 and opens its track
 * info dialog, filled only from the item's title and description.
 */
package com.cytetix.djremixoffline;

final class ShowTrackInfoRunnable implements Runnable {

	private final Audio553170 outer;

	private final AudioItem	audioItem;


	ShowTrackInfoRunnable(Audio553170 audio, AudioItem item) {
		super();
		this.outer = audio;
		this.audioItem = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is the "getting track info" progress dialog.
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingTrackItem = null;
		// The scroll position returns to the top and artist, album, year and shoutcast are
		// blanked, so no values from an earlier track remain.
		outer.trackInfoScrollY = 0;
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist ="";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription= audioItem.description;
		outer.showingTrackInfo = true;
		// Dialog 2 is the track info dialog.
		outer.showDialog(2);
	}

}
