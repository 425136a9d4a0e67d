package com.cytetix.djremixoffline;

/**
 * Passes a download result to Audio545030 together with the item it was requested for.
 */
final class TrackDownloadListener implements HtmlLoaderTask.DownloadListener {
    final  com.cytetix.djremixoffline.Audio545030 this$0;
    final com.cytetix.djremixoffline.AudioItem val$item;

    TrackDownloadListener( com.cytetix.djremixoffline.Audio545030 this$0,  com.cytetix.djremixoffline.AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onSuccess( com.cytetix.djremixoffline.TrackMetadata trackMetadata) {
        this.this$0.showTrackInfo(this.val$item, trackMetadata);
    }

    @Override
    public final void onError(String htmlSource, int errorCode) {
        // Codes -3 (HTTP error) and -1 (no status on the page) keep the stream's url in lastBadHtml, so
        // it is not fetched again; a connection failure (-2) may pass, so it is tried next time.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = htmlSource;
        }
        // Nothing could be fetched: the fetch is over, the progress dialog goes and a toast says so.
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
        new TrackInfoErrorRunnable(this.this$0).run();
    }
}
