package com.cytetix.djremixoffline;

final class Audio553164$16 implements Downloader.DownloadListener {
      final Audio553164 this$0;
      final AudioItem val$item;
      
      /**
       * Holds the outer instance and the item the download was started for.
       */
      Audio553164$16(Audio553164 param1, AudioItem param2) {
           this.this$0 = param1;
           this.val$item = param2;
        }

      @Override
      public final void onDownloaded(DownloadResult result) {
           // Hands the captured item and the result to the outer instance.
           Audio553164.access$3300(this.this$0, this.val$item, result);
        }

      @Override
      public final void onFailure(String badHtml, int errorCode) {
           // Only error codes -3 and -1 keep the returned HTML. Other codes are ignored.
           if(errorCode == -3 || errorCode == -1)
             this.this$0.lastBadHtml = badHtml;
        }
   }
