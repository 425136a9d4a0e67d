package com.cytetix.djremixoffline;

/**
 * A download finishing shows the track info for the item.
 */
final class AudioItemCallback implements Downloader.DownloadListener {
	private final Audio553170 outer;

	private final AudioItem audioItem;

	AudioItemCallback(Audio553170 audio, AudioItem item) {
		super();
		this.outer = audio;
		this.audioItem = item;
	}

	@Override
	public final void onDownloadFinished(final DownloadResult result) {
		outer.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onDownloadError(final String html, final int statusCode) {
		// Only status codes -3 and -1 keep the returned HTML; other errors are ignored.
		if(statusCode==-3||statusCode==-1)
		{
			outer.lastBadHtml=html;
		}
	}

}
