package com.cytetix.djremixoffline;

// Listener for the download of an audio item's track page
final class Audio553177$16 implements HtmlLoaderTask.DownloadListener
{
    final Audio553177 activity;
    final AudioItem audioItem;

    Audio553177$16(Audio553177 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    /**
     * Passes the result on unchanged.
     */
    @Override
    public final void onResult(DownloadResult downloadResult)
    {
        activity.showTrackInfo(audioItem,
                downloadResult);
    }

    @Override
    public final void onError(String error,
                              int errorCode)
    {
        // Only codes -3 and -1 keep the error text, in lastBadHtml. Any other code is dropped and
        // nothing is shown.
        if (errorCode == -3
                ||
                errorCode == -1)
        {
            activity.lastBadHtml = error;
        }
    }
}
