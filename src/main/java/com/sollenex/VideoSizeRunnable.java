/*
 * Applies a new video size on the UI thread to MpvPlayerActivity (mode 0) or PlayerActivity (any
 * other mode). On the first usable size, it also fixes the screen orientation to the video's
 * shape.
 */
package com.sollenex;

import androidx.appcompat.app.AppCompatActivity;

public final class VideoSizeRunnable implements Runnable {
   public final int mode;
   public final AppCompatActivity activity;
   public final int width;
   public final int height;

   public VideoSizeRunnable(AppCompatActivity activity, int width, int height, int mode) {
      this.mode = mode;
      this.activity = activity;
      this.width = width;
      this.height = height;
   }

   @Override
   public final void run() {
      int mode = this.mode;
      int height = this.height;
      int width = this.width;
      AppCompatActivity activity = this.activity;
      int orientation;
      switch(mode) {
      case 0: {
         MpvPlayerActivity mpvActivity = (MpvPlayerActivity)activity;
         mpvActivity.updateVideoSize(width, height);
         // The mpv activity also redraws the video info overlay with the new size, but only while
         // its controls are showing.
         if (mpvActivity.controlsShown) {
            mpvActivity.showVideoInfo(false);
         }

         // Orientation is chosen once per activity, never in TV mode, and only when both sides are
         // positive. A video wider than tall picks landscape, so 1920×1080 gives landscape and a
         // square video gives portrait.
         if (!mpvActivity.isTvMode && !mpvActivity.orientationPicked && width > 0 && height > 0) {
            mpvActivity.orientationPicked = true;
            // 6: sensor landscape, 7: sensor portrait
            if (width > height) {
               orientation = 6;
            } else {
               orientation = 7;
            }

            mpvActivity.setRequestedOrientation(orientation);
         }
         return;
      }
      default: {
         PlayerActivity playerActivity = (PlayerActivity)activity;
         playerActivity.updateVideoSize(width, height);
         if (!playerActivity.isTvMode && !playerActivity.orientationPicked && width > 0 && height > 0) {
            playerActivity.orientationPicked = true;
            // 6: sensor landscape, 7: sensor portrait
            if (width > height) {
               orientation = 6;
            } else {
               orientation = 7;
            }

            playerActivity.setRequestedOrientation(orientation);
         }
         return;
      }
      }
   }
}
