package com.cytetix.djremixoffline;

// Fills in the activity's track info fields from the parsed track info
// and shows the track info dialog.
final class Audio553177$17 implements
		TrackInfoListener {
	final Audio553177 activity;
	final AudioItem audioItem;

	Audio553177$17 (Audio553177 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo (TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.deleteDialog();
		activity.trackInfoTitle = audioItem.title;
		// A null trackInfo leaves artist, album and year empty rather than null.
		if (trackInfo
				!=
				null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always cleared on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		// Runs after every field is set so all of them are trimmed.
		activity.trimTrackInfo();
		activity.showingTrackInfo = true;
		activity.updateListItemInfo();
		activity.showDialog(2);
	}
}
