/*
 * Handles loaded tags by clearing the pending track-info request on the activity and removing
 * dialog 3. It then copies title and description from the audio item and artist, album and year
 * from the tags, resets the scroll position and shows dialog 2.
 */
package com.cytetix.djremixoffline;

final class TrackInfoCallback implements TagsCallback {
    final Audio545030 activity;
    final AudioItem audioItem;

    TrackInfoCallback(Audio545030 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTagsLoaded(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = audioItem.title;
        // A null result still shows dialog 2, with blank artist, album and year rather than an
        // error.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
    }
}
