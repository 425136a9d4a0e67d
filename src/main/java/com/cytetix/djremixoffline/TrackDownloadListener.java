package com.cytetix.djremixoffline;

/**
 * Passes a download result to Audio545030 together with the item it was requested for.
 */
final class TrackDownloadListener implements HtmlLoaderTask.DownloadListener {
    final Audio545030 activity;
    final AudioItem audioItem;

    TrackDownloadListener(Audio545030 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onSuccess(TrackMetadata trackMetadata) {
        activity.showTrackInfo(audioItem, trackMetadata);
    }

    @Override
    public final void onError(String htmlSource, int errorCode) {
        // Codes -3 (HTTP error) and -1 (no status on the page) keep the stream's url in lastBadHtml, so
        // it is not fetched again; a connection failure (-2) may pass, so it is tried next time.
        if (errorCode == HtmlLoaderTask.ERROR_HTTP_STATUS || errorCode == HtmlLoaderTask.ERROR_NOT_STATUS_PAGE) {
            activity.lastBadHtml = htmlSource;
        }
        // Nothing could be fetched: the fetch is over, the progress dialog goes and a toast says so.
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        new TrackInfoErrorRunnable(activity).run();
    }
}
