package com.cytetix.djremixoffline;

/**
 * Shows dialog 2 with only the item's title and description, without tags.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    final  com.cytetix.djremixoffline.Audio545030 this$0;
    final com.cytetix.djremixoffline.AudioItem val$item;

    TrackInfoFallbackRunnable( com.cytetix.djremixoffline.Audio545030 this$0,  com.cytetix.djremixoffline.AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoTitle = this.val$item.title;
        // Cleared so that values from a previously shown track do not carry over into this dialog.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Set before showDialog(2), so the flag is already true while the dialog is built.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
