/*
 * Runs one delayed check against MpvPlayerManager state, with the check chosen by mode. Mode 0
 * handles a load that never finished or a playback that never restarted. Mode 1 clears a stuck
 * buffering pause, and 2, 3 and any other value retry unpausing. Each check reads the manager's
 * flags when it runs, so a check that fires after playback has recovered does nothing. Results go
 * to the manager's stateCallback as a state code plus an optional message.
 */
package com.sollenex;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class MpvWatchdogRunnable implements Runnable {
   public final int mode;
   public final MpvPlayerManager manager;

   public MpvWatchdogRunnable(MpvPlayerManager manager, int mode) {
      this.mode = mode;
      this.manager = manager;
   }

   @Override
   public final void run() {
      int mode = this.mode;
      MpvPlayerManager manager = this.manager;
      switch(mode) {
      case 0: {
         boolean fileLoaded = manager.fileLoaded;
         // A loadfile was sent but the file never loaded, so this is treated as a failed load. The
         // end-file flag is set, and the reason is mpv's end reason or, if there is none, the
         // fixed fallback text.
         if (!fileLoaded && manager.loadFileSent) {
            manager.endFileReceived = true;
            String reason = manager.endFileReason;
            if (reason == null) {
               reason = "网络连接超时";
            }

            Log.e("MpvPlayerManager", "Load TIMEOUT: fileLoaded=false after 12s, reason=" + reason);

            try {
               // The mpv log in the cache directory is dumped to logcat, capped to its last 20
               // lines. Any read error is ignored so the failure callback below still runs.
               File logFile = new File(manager.context.getCacheDir(), "mpv_log.txt");
               if (logFile.exists()) {
                  List lines = kotlin.io.FilesKt.readLines(logFile, kotlin.text.Charsets.UTF_8);
                  List lastLines = lines;
                  if (lines.size() > 20) {
                     lastLines = kotlin.collections.CollectionsKt.takeLast(lines, 20);
                  }

                  Log.w("MpvPlayerManager", "mpv internal log (last 20 lines):");
                  Iterator iterator = lastLines.iterator();

                  while(iterator.hasNext()) {
                     Log.w("MpvPlayerManager", "  mpv: " + (String)iterator.next());
                  }
               }
            } catch (Exception e) {
               // dumping the mpv log is best effort only
            }

            kotlin.jvm.functions.Function2 callback = manager.stateCallback;
            if (callback != null) {
               // State -1 plus the reason reports the failure to the listener.
               callback.invoke(-1, reason);
            }
         } else if (!manager.playbackStarted) {
            Log.w("MpvPlayerManager", "PLAYBACK_RESTART timeout — manually resuming (fileLoaded=" + fileLoaded + ", pendingSeekMs=" + manager.seekPositionMs + ")");
            manager.playbackStarted = true;
            long seekPositionMs = manager.seekPositionMs;
            // The pending start position is applied here because the normal path never ran. For
            // example, 90500 ms becomes an absolute seek to 90.5 s. The pending value is then
            // cleared so it is not applied twice.
            if (seekPositionMs > 0L) {
               double seconds = seekPositionMs / 1000.0;
               Log.w("MpvPlayerManager", "Timeout fallback: seeking to " + seekPositionMs + "ms (" + seconds + "s)");
               is.xyz.mpv.MPVLib.command(new String[]{"seek", String.valueOf(seconds), "absolute"});
               manager.seekPositionMs = 0L;
            }

            is.xyz.mpv.MPVLib.setPropertyBoolean("pause", false);
            manager.scheduleStatusChecks();
            // Audio settings are applied at most once, guarded by audioConfigured.
            if (!manager.audioConfigured) {
               MpvPlayerManager.applyAudioSettings();
               manager.audioConfigured = true;
            }

            kotlin.jvm.functions.Function2 callback = manager.stateCallback;
            if (callback != null) {
               callback.invoke(3, null);
            }
         }
         return;
      }
      case 1: {
         // Playback is only forced on once the file is loaded and playback has begun.
         if (manager.playbackStarted && manager.fileLoaded) {
            Log.w("MpvPlayerManager", "Buffering timeout — forcing unpause + STATE_READY");
            is.xyz.mpv.MPVLib.setPropertyBoolean("pause", false);
            kotlin.jvm.functions.Function2 callback = manager.stateCallback;
            if (callback != null) {
               callback.invoke(3, null);
            }
         }
         return;
      }
      case 2:
         // Modes 2, 3 and default differ only in log text. Each unpauses only if playback started
         // and the player still reports not playing.
         if (manager.playbackStarted && !manager.isPlaying()) {
            Log.w("MpvPlayerManager", "Unpause retry #1: still paused, forcing pause=false");
            is.xyz.mpv.MPVLib.setPropertyBoolean("pause", false);
         }
         return;
      case 3:
         if (manager.playbackStarted && !manager.isPlaying()) {
            Log.w("MpvPlayerManager", "Unpause retry #2: still paused, forcing pause=false");
            is.xyz.mpv.MPVLib.setPropertyBoolean("pause", false);
         }
         return;
      default:
         if (manager.playbackStarted && !manager.isPlaying()) {
            Log.w("MpvPlayerManager", "Unpause retry #3: still paused, forcing pause=false");
            is.xyz.mpv.MPVLib.setPropertyBoolean("pause", false);
         }
         return;
      }
   }
}
