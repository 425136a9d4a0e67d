package com.cytetix.djremixoffline;

import android.widget.Toast;

final class Audio553164$19 implements Runnable {
      final Audio553164 this$0;
      
      /**
       * Holds the outer instance, which also serves as the Context for the toast.
       */
      Audio553164$19(Audio553164 param1) {
           this.this$0 = param1;
        }

      @Override
      public final void run() {
           // Dialog 3 is removed before the failure toast is shown.
           this.this$0.removeDialog(3);
           Toast.makeText(this.this$0, R.string.unable_to_get_track_info,
                 Toast.LENGTH_LONG).show();
        }
   }
