package com.cytetix.djremixoffline;

final class Audio553164$18 implements Runnable {
      final Audio553164 this$0;
      final AudioItem val$item;
      
      /**
       * Holds the outer instance and the item to show without tag data.
       */
      Audio553164$18(Audio553164 param1, AudioItem param2) {
           this.this$0 = param1;
           this.val$item = param2;
        }

      @Override
      public final void run() {
           this.this$0.removeDialog(3);
           Audio553164.access$5300(this.this$0);
           Audio553164.access$5500(this.this$0);
           // Every tag field is overwritten with an empty string, so nothing from an earlier track
           // remains. Only title and description come from the item.
           this.this$0.trackInfoTitle = this.val$item.title;
           this.this$0.trackInfoArtist = "";
           this.this$0.trackInfoAlbum = "";
           this.this$0.trackInfoYear = "";
           this.this$0.trackInfoShoutcast = "";
           this.this$0.trackInfoDescription = this.val$item.description;
           Audio553164.access$5100(this.this$0);
           this.this$0.showingTrackInfo = true;
           // Shown last, after all track fields are set.
           this.this$0.showDialog(2);
        }
   }
