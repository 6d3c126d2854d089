/*
 * Hides one PlayerActivity overlay chosen by mode, for use as a posted Runnable. Mode 0 hides the
 * seek indicator, 1 the video info overlay, 2 the lock button, and any other value the playback
 * state text.
 */
package com.sollenex;

import android.view.View;

public final class PlayerOverlayHider implements Runnable {
   public final int mode;
   public final PlayerActivity activity;

   public PlayerOverlayHider(PlayerActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }

   @Override
   public final void run() {
      int mode = this.mode;
      PlayerActivity activity = this.activity;
      View view;
      switch(mode) {
      case 0:
         view = activity.seekIndicator;
         view.setVisibility(8);
         activity.seekActive = false;
         // A playback state held back while the seek indicator was up is applied once the
         // indicator is gone, with no message.
         Number pendingState = activity.pendingPlaybackState;
         if (pendingState != null) {
            activity.updatePlaybackState(pendingState.intValue(), (String)null);
         }
         return;
      case 1:
         view = activity.videoInfoOverlay;
         view.setVisibility(8);
         return;
      case 2:
         view = activity.lockButton;
         view.setVisibility(8);
         return;
      default:
         view = activity.playbackStateText;
         view.setVisibility(8);
         return;
      }
   }
}
