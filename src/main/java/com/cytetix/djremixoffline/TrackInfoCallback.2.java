package com.cytetix.djremixoffline;

final class TrackInfoCallback implements TrackInfoListener {

	final Audio553170 outer;
	
	private final AudioItem audioItem;


	TrackInfoCallback(Audio553170 audio, AudioItem item) {
		super();
		this.outer = audio;
		this.audioItem = item;
	}

	/**
	 * Title and description always come from the audio item.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is the "getting track info" progress dialog.
		outer.removeDialog(3);
		outer.stopBlink();
		outer.trackInfoTitle = audioItem.title;
		// A null trackInfo still shows the dialog, with artist, album and year set to empty
		// strings.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.refreshPlaylistView();
		outer.showingTrackInfo = true;
		outer.showRefreshProgress();
		// Dialog 2 is the track info dialog.
		outer.showDialog(2);
	}
}
