/*
 * Carries a playback state code and message to the player activity that built it, then passes them
 * to that activity's updatePlaybackState. This lets the update run as a Runnable, for example on
 * the UI thread.
 */
package com.sollenex;

import androidx.appcompat.app.AppCompatActivity;

public final class PlayerActivityRunnable implements Runnable {
   public final int mode;
   public final AppCompatActivity activity;
   public final int state;
   public final String message;

   public PlayerActivityRunnable(AppCompatActivity activity, int state, String message, int mode) {
      this.mode = mode;
      this.activity = activity;
      this.state = state;
      this.message = message;
   }

   @Override
   public final void run() {
      int mode = this.mode;
      String message = this.message;
      int state = this.state;
      AppCompatActivity activity = this.activity;
      // The mode must match the activity's type: 0 casts to MpvPlayerActivity, and any other value
      // casts to PlayerActivity.
      switch(mode) {
      case 0: {
         MpvPlayerActivity mpvActivity = (MpvPlayerActivity)activity;
         mpvActivity.updatePlaybackState(state, message);
         return;
      }
      default: {
         PlayerActivity playerActivity = (PlayerActivity)activity;
         playerActivity.updatePlaybackState(state, message);
         return;
      }
      }
   }
}
