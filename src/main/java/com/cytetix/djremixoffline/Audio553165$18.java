package com.cytetix.djremixoffline;

final class Audio553165$18 implements Runnable
{
	final Audio553165 audio;
	final AudioItem item;

	Audio553165$18(Audio553165 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void run()	{
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.prepareTrackInfo();
		audio.infoTitle = item.title;

		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
