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
         com.cytetix.djremixoffline.Audio545030.access$3300(this.this$0, this.val$item, trackMetadata);
    }

    @Override
    public final void onError(String htmlSource, int errorCode) {
        // Only error codes -3 and -1 keep the HTML in lastBadHtml. Other codes leave it unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = htmlSource;
        }
    }
}
