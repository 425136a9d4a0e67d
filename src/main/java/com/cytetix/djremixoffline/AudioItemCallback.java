package com.cytetix.djremixoffline;

/**
 * A download finishing shows the track info for the item; a failed one closes the progress
 * dialog with a toast.
 */
final class AudioItemCallback implements HtmlLoaderTask.DownloadListener {
	private final Audio553170 outer;

	private final AudioItem audioItem;

	AudioItemCallback(Audio553170 audio, AudioItem item) {
		super();
		this.outer = audio;
		this.audioItem = item;
	}

	@Override
	public final void onSuccess(final TrackMetadata result) {
		outer.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onError(final String html, final int statusCode) {
		// Only status codes -3 and -1 keep the stream's url (html), so it is not fetched again; a
		// connection failure (-2) is tried again next time.
		if(statusCode==HtmlLoaderTask.ERROR_HTTP_STATUS||statusCode==HtmlLoaderTask.ERROR_NOT_STATUS_PAGE)
		{
			outer.lastBadHtml=html;
		}
		// Nothing could be fetched: the request is over and the user is told.
		outer.pendingTask = null;
		outer.pendingTrackItem = null;
		new Audio553170.TrackInfoErrorRunnable(outer).run();
	}

}
