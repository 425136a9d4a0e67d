package com.cytetix.djremixoffline;

final class Audio553164$17 implements TrackInfoListener {
      final Audio553164 this$0;
      final AudioItem val$item;
      
      /**
       * Holds the outer instance and the item whose tags are being read.
       */
      Audio553164$17(Audio553164 param1, AudioItem param2) {
           this.this$0 = param1;
           this.val$item = param2;
        }

      @Override
      public final void onTagsLoaded(TrackInfo result) {
           // Dialog 3 is removed whether or not tags were found.
           this.this$0.removeDialog(3);
           Audio553164.access$5300(this.this$0);
           this.this$0.trackInfoTitle = this.val$item.title;
           // With no result, artist, album and year are set to empty strings, so values from an
           // earlier track are not kept.
           if(result != null) {
                this.this$0.trackInfoArtist = result.artist;
                this.this$0.trackInfoAlbum = result.album;
                this.this$0.trackInfoYear = result.year;
            } else {
                this.this$0.trackInfoArtist = "";
                this.this$0.trackInfoAlbum = "";
                this.this$0.trackInfoYear = "";
            }
           // Cleared on every call. Title and description always come from the item, not the tags.
           this.this$0.trackInfoShoutcast = "";
           this.this$0.trackInfoDescription = this.val$item.description;
           Audio553164.access$5100(this.this$0);
           // Set after the outer calls and before showDialog(2), which comes last.
           this.this$0.showingTrackInfo = true;
           Audio553164.access$5500(this.this$0);
           this.this$0.showDialog(2);
        }
   }
