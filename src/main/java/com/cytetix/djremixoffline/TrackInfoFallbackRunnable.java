/*
 * Shows dialog 2 using only the audio item. It clears the pending request and removes dialog 3. It
 * takes title and description from the item and blanks artist, album, year and shoutcast, the same
 * values TrackInfoCallback sets when tags are null.
 */
package com.cytetix.djremixoffline;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio545030 activity;
    final AudioItem audioItem;

    TrackInfoFallbackRunnable(Audio545030 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Nulling the task and item marks that no fetch is in progress any more.
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
