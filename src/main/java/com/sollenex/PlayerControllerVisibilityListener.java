/*
 * Keeps PlayerActivity's overlays in step with the player controller. When the controller shows,
 * the video info and lock button appear. When it hides, both are removed and focus returns to the
 * player view.
 */
package com.sollenex;

import android.view.View;

import androidx.media3.ui.PlayerView;

public final class PlayerControllerVisibilityListener implements PlayerView.ControllerVisibilityListener {
   public final PlayerActivity activity;

   public PlayerControllerVisibilityListener(PlayerActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onVisibilityChanged(int visibility) {
      PlayerActivity activity = this.activity;
      View view;
      // While locked, only the info overlay is hidden (8 is View.GONE), and controlsVisible stays
      // unchanged whatever the controller does.
      if (activity.isLocked) {
         view = activity.videoInfoOverlay;
         view.setVisibility(8);
      } else if (visibility == 0) {
         activity.controlsVisible = true;
         activity.showVideoInfo(false);
         activity.showLockButton();
      } else {
         activity.controlsVisible = false;
         view = activity.videoInfoOverlay;
         view.setVisibility(8);
         view = activity.lockButton;
         view.setVisibility(8);
         View playerView = activity.findViewById(R.id.playerView);
         playerView.requestFocus();
      }
   }
}
