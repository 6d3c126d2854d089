/*
 * Hides or schedules hiding of PlayerGestureHelper's two gesture overlays. Modes 0 and 2 hide the
 * seek overlay and the volume view. Modes 1 and any other value post the helper's gestureMode to
 * the matching view with an 800 ms delay.
 */
package com.sollenex;

public final class PlayerOverlayRunnable implements Runnable {
   public final int mode;
   public final PlayerGestureHelper helper;

   public PlayerOverlayRunnable(PlayerGestureHelper helper, int mode) {
      this.mode = mode;
      this.helper = helper;
   }

   @Override
   public final void run() {
      int mode = this.mode;
      PlayerGestureHelper helper = this.helper;
      PlayerOverlayRunnable hide;
      switch(mode) {
      case 0:
         helper.seekOverlay.setVisibility(8);
         return;
      case 1:
         // gestureMode is read when this runs, so it picks up the hide the touch listener stored
         // just before posting this.
         hide = helper.gestureMode;
         helper.seekOverlay.postDelayed(hide, 800L);
         return;
      case 2:
         helper.volumeView.setVisibility(8);
         return;
      default:
         hide = helper.gestureMode;
         helper.volumeView.postDelayed(hide, 800L);
         return;
      }
   }
}
