package com.cytetix.djremixoffline;

/**
 * When tags arrive, dialog 3 is removed, the track fields are filled and dialog 2 is shown.
 */
final class TrackInfoCallback implements TagsCallback {
    final  com.cytetix.djremixoffline.Audio545030 this$0;
    final com.cytetix.djremixoffline.AudioItem val$item;

    TrackInfoCallback( com.cytetix.djremixoffline.Audio545030 this$0,  com.cytetix.djremixoffline.AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTagsLoaded( com.cytetix.djremixoffline.TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result leaves artist, album and year empty, so only the title and description
        // carry content.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // This path always clears the shoutcast field.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Set before showDialog(2), so the flag is already true while the dialog is built.
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showDialog(2);
    }
}
