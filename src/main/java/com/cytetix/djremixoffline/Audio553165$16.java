package com.cytetix.djremixoffline;

/**
 * Forwards download results for one item to the activity.
 */
final class Audio553165$16 implements HtmlLoaderTask.DownloadListener
{
	final Audio553165 audio;
	final AudioItem item;

	Audio553165$16(Audio553165 activity, AudioItem audioItem)	{
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(DownloadResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String paramHtml, int paramStatusCode) {
		// Only codes -1 and -3 keep the HTML. All other codes are ignored.
		switch (paramStatusCode) {
		case -1:
		case -3:
			audio.lastBadHtml = paramHtml;
			break;
		}
	}
}
