package com.cytetix.djremixoffline;

// Shows the track info dialog with only the audio item's own title and
// description.
final class Audio553177$18
		implements Runnable {
	final Audio553177 activity;
	final AudioItem audioItem;

	Audio553177$18 (Audio553177 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run () {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.deleteDialog();
		// Called before the fields below are set, unlike the trackInfo path, which calls it after.
		activity.updateListItemInfo();
		activity.trackInfoTitle = audioItem.title;
		// Only the item's own title and description are kept; the other fields are cleared.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trimTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
