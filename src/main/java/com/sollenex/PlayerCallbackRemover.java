/*
 * Cancels one pending Runnable on a PlayerGestureHelper overlay view, and is itself a Runnable so
 * it can be posted to the UI thread. The touch listener uses it to drop a delayed hide before
 * showing an overlay again.
 */
package com.sollenex;

public final class PlayerCallbackRemover implements Runnable {
   public final int mode;
   public final PlayerGestureHelper helper;
   public final Runnable pending;

   public PlayerCallbackRemover(PlayerGestureHelper helper, Runnable pending, int mode) {
      this.mode = mode;
      this.helper = helper;
      this.pending = pending;
   }

   @Override
   public final void run() {
      int mode = this.mode;
      Runnable pending = this.pending;
      PlayerGestureHelper helper = this.helper;
      // Modes 0 and 2 target the seek overlay; 1 and any other value target the volume view.
      switch(mode) {
      case 0:
         helper.seekOverlay.removeCallbacks(pending);
         return;
      case 1:
         helper.volumeView.removeCallbacks(pending);
         return;
      case 2:
         helper.seekOverlay.removeCallbacks(pending);
         return;
      default:
         helper.volumeView.removeCallbacks(pending);
         return;
      }
   }
}
