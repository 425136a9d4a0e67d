package com.cytetix.djremixoffline;

final class Audio553165$17 implements TrackInfoListener
{
	final Audio553165 audio;
	final AudioItem item;

	Audio553165$17(Audio553165 activity, AudioItem audioItem)
	{
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onTagsLoaded(TrackInfo info)
	{
		audio.removeDialog(3);
		audio.resetTrackInfo();

		audio.infoTitle = item.title;

		// Without tags, artist, album and year are blank. The Shoutcast field is always blank
		// here.
		if (info != null) {
			audio.infoArtist = info.artist;
			audio.infoAlbum = info.album;
			audio.infoYear = info.year;

		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}

		audio.infoShoutcast = "";
		audio.infoDescription = item.description;

		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfo();
		audio.showDialog(2);
	}
}
