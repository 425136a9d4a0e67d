package com.cytetix.djremixoffline;

/**
 * Passes the download result for one item to Audio553180. A successful download shows the track
 * info dialog.
 */
final class TrackDownloadCallback
implements HtmlLoaderTask.DownloadListener
{
	final private Audio553180	outer;
	final AudioItem item;
	
	TrackDownloadCallback(Audio553180 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onSuccess(TrackMetadata trackMetadata)
	{
		outer.showTrackInfoDialog(item, trackMetadata);
	}
	
	@Override
	public final void onError(String html, int networkError)
	{
		// Codes -3 (HTTP error) and -1 (no status on the page) keep the stream's url in lastHtml, so it
		// is not fetched again; a connection failure (-2) may pass, so it is tried next time.
		switch (networkError)
		{
			case HtmlLoaderTask.ERROR_HTTP_STATUS:
			case HtmlLoaderTask.ERROR_NOT_STATUS_PAGE:
				
				outer.lastHtml = html;
				
				break;
				
			default:
				break;
		}
		// Nothing could be fetched: the fetch is over, the progress dialog goes and a toast says so.
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;
		new UnableToGetTrackInfoRunnable(outer).run();
	}
}
