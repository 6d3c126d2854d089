/*
 * Tracks audio focus for the shared MpvPlayerManager. A gain sets the manager's audioFocusGranted
 * flag, either kind of loss clears it, and every change is logged.
 */
package com.sollenex;

import android.media.AudioManager;
import android.util.Log;

public final class MpvAudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
   public final MpvPlayerManager manager;

   public MpvAudioFocusListener(MpvPlayerManager manager) {
      this.manager = manager;
   }

   @Override
   public final void onAudioFocusChange(int focusChange) {
      MpvPlayerManager manager = this.manager;
      Log.d("MpvPlayerManager", "Audio focus changed: " + focusChange);
      String message;
      // -2 and -1 are AudioManager's transient and permanent loss codes, and both clear the flag.
      // Of the other codes only 1 (gain) sets it, so -3 (duck) leaves the flag unchanged.
      if (focusChange != -2) {
         if (focusChange != -1) {
            if (focusChange == 1) {
               manager.audioFocusGranted = true;
               Log.d("MpvPlayerManager", "Audio focus gained");
            }

            return;
         }

         manager.audioFocusGranted = false;
         message = "Audio focus lost completely";
      } else {
         manager.audioFocusGranted = false;
         message = "Audio focus lost transient";
      }

      Log.w("MpvPlayerManager", message);
   }
}
