/*
 * Handles touches on the player surface. Mode 0 forwards every event to a PlayerView; any other
 * mode turns gestures on a PlayerGestureHelper into player actions. While the helper is not
 * initialized, only taps are recognised. Otherwise a drag is classed once per gesture as a
 * horizontal seek or a vertical brightness or volume change, depending on the half of the view
 * where it began. Gesture state lives in helper fields that are set on down, updated on move, and
 * committed or cleared on up or cancel. Overlay updates go to the UI thread, using the helper's
 * gestureMode slot to cancel or schedule the overlay's hide.
 */
package com.sollenex;

import android.media.AudioManager;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.ui.PlayerView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;

public final class PlayerTouchListener implements View.OnTouchListener {
   public final int mode;
   public final Object target;

   public PlayerTouchListener(int mode, Object target) {
      this.mode = mode;
      this.target = target;
   }

   @Override
   public final boolean onTouch(View view, MotionEvent event) {
      int mode = this.mode;
      boolean handled = true;
      Object targetObject = this.target;
      // Mode 0 always consumes the event after passing it to the player view.
      switch(mode) {
      case 0: {
         View playerView = (PlayerView)targetObject;
         playerView.dispatchTouchEvent(event);
         return true;
      }
      default: {
         PlayerGestureHelper helper = (PlayerGestureHelper)targetObject;
         Log.d("PlayerGestureHelper", "onTouch: action=" + event.getAction() + ", enabled=" + helper.initialized + ", isDragging=" + helper.isDragging + ", isSeeking=" + helper.isSeeking);
         if (!helper.initialized) {
            // locked: only single taps are reported
            if (event.getAction() == 0) {
               MotionEvent previous = helper.lastMotionEvent;
               if (previous != null) {
                  previous.recycle();
               }

               helper.lastMotionEvent = MotionEvent.obtain(event);
            } else if (event.getAction() == 1) {
               float x = event.getX();
               MotionEvent down = helper.lastMotionEvent;
               // An up counts as a tap when it lands within 20 px of the stored down on both axes:
               // a 12 px drift passes, 25 px does not. With no stored down, offsets are measured
               // from 0.
               float dx = Math.abs(x - (down != null ? down.getX() : 0.0F));
               float y = event.getY();
               down = helper.lastMotionEvent;
               float dy = Math.abs(y - (down != null ? down.getY() : 0.0F));
               Log.d("PlayerGestureHelper", "locked ACTION_UP: dx=" + dx + ", dy=" + dy + ", threshold=20.0");
               if (dx < 20.0F && dy < 20.0F) {
                  Log.d("PlayerGestureHelper", "single tap detected (locked), calling onSingleTap");
                  Function0<Unit> tapListener = helper.singleTapListener;
                  if (tapListener != null) {
                     tapListener.invoke();
                  }
               }

               // The stored copy is recycled and cleared on every up, whether or not it was a tap.
               down = helper.lastMotionEvent;
               if (down != null) {
                  down.recycle();
               }

               helper.lastMotionEvent = null;
            }
         } else {
            int action = event.getAction();
            AppCompatActivity activity = helper.activity;
            AudioManager audioManager = helper.audioManager;
            View gestureView = helper.gestureView;
            // ACTION_DOWN records the start point and clears both gesture flags. It picks
            // brightness for a touch in the left half of the view and volume for the right half.
            if (action == 0) {
               helper.downX = event.getX();
               helper.downY = event.getY();
               helper.isDragging = false;
               helper.isSeeking = false;
               helper.adjustingBrightness = event.getX() < gestureView.getWidth() / 2.0F;
               helper.startValue = activity.getWindow().getAttributes().screenBrightness;
               // A negative window brightness means none is set, so the system value on its 0–255
               // scale is used instead; 128 gives about 0.50. If the setting can't be read, 0.5 is
               // kept.
               if (helper.startValue < 0.0F) {
                  // window follows the system brightness; read it from the settings
                  float brightness = 0.5F;
                  try {
                     brightness = Settings.System.getInt(activity.getContentResolver(), "screen_brightness") / 255.0F;
                  } catch (Exception e) {
                     // keep the default brightness
                  }

                  helper.startValue = brightness;
               }

               // Stream 3 is the music stream, the one volume drags change.
               helper.startVolume = audioManager.getStreamVolume(3);
               MotionEvent previous = helper.lastMotionEvent;
               if (previous != null) {
                  previous.recycle();
               }

               helper.lastMotionEvent = MotionEvent.obtain(event);
            } else {
               View brightnessView = helper.brightnessView;
               // Actions 1 and 3 (up and cancel) end the gesture. A seek is committed, a drag only
               // schedules its overlay to hide, and a plain up counts as a tap.
               if (action == 1 || action == 3) {
                  if (helper.isSeeking) {
                     // The final target is start plus accumulated offset, clamped to [0,
                     // duration], with a negative duration treated as 0. mpv is used when present,
                     // otherwise ExoPlayer.
                     long targetSum = helper.seekStartPosition + helper.lastSeekTime;
                     long duration = helper.getDuration();
                     long target = RangesKt.coerceIn(targetSum, 0L, duration < 0L ? 0L : duration);
                     MpvPlayerManager manager = helper.mpvPlayer;
                     if (manager != null) {
                        manager.seekTo(target);
                     } else {
                        Player player = helper.exoPlayer;
                        if (player != null) {
                           player.seekTo(target);
                        }
                     }

                     Log.d("PlayerGestureHelper", "Seek committed: " + helper.lastSeekTime + "ms → " + target);
                     // The old hide is cancelled on the seek overlay and a new one is stored. Mode
                     // 1 then posts it 800 ms out, so the overlay lingers after release.
                     PlayerOverlayRunnable hide = helper.gestureMode;
                     if (hide != null) {
                        activity.runOnUiThread(new PlayerCallbackRemover(helper, hide, 0));
                     }

                     helper.gestureMode = new PlayerOverlayRunnable(helper, 0);
                     activity.runOnUiThread(new PlayerOverlayRunnable(helper, 1));
                     helper.isSeeking = false;
                  } else if (helper.isDragging) {
                     // The same hide scheduling applies to the brightness and volume overlay,
                     // through the volume view.
                     PlayerOverlayRunnable hide = helper.gestureMode;
                     if (hide != null) {
                        activity.runOnUiThread(new PlayerCallbackRemover(helper, hide, 1));
                     }

                     helper.gestureMode = new PlayerOverlayRunnable(helper, 2);
                     activity.runOnUiThread(new PlayerOverlayRunnable(helper, 3));
                     helper.isDragging = false;
                  } else if (action == 1) {
                     Function0<Unit> tapListener = helper.singleTapListener;
                     if (tapListener != null) {
                        tapListener.invoke();
                     }

                     MotionEvent down = helper.lastMotionEvent;
                     if (down != null) {
                        MotionEvent downCopy = MotionEvent.obtain(down);
                        brightnessView.dispatchTouchEvent(downCopy);
                        downCopy.recycle();
                     }

                     MotionEvent upCopy = MotionEvent.obtain(event);
                     brightnessView.dispatchTouchEvent(upCopy);
                     upCopy.recycle();
                  }

                  MotionEvent down = helper.lastMotionEvent;
                  if (down != null) {
                     down.recycle();
                  }

                  helper.lastMotionEvent = null;
               } else if (action == 2) {
                  // Deltas are measured from the down point, not from the previous move.
                  float deltaX = event.getX() - helper.downX;
                  float deltaY = event.getY() - helper.downY;
                  // Direction is decided once per gesture. A seek needs more than 20 px across and
                  // 1.5 times the vertical travel; a drag needs the reverse. E.g. dx=30, dy=15
                  // starts a seek (30 > 22.5), while dx=30, dy=25 matches neither and is forwarded
                  // to brightnessView.
                  if (!helper.isDragging && !helper.isSeeking) {
                     if (Math.abs(deltaX) > 20.0F && Math.abs(deltaX) > Math.abs(deltaY) * 1.5F) {
                        helper.isSeeking = true;
                        helper.isDragging = false;
                        MpvPlayerManager manager = helper.mpvPlayer;
                        long currentPosition;
                        if (manager != null) {
                           currentPosition = manager.getCurrentPosition();
                        } else {
                           Player player = helper.exoPlayer;
                           if (player != null) {
                              currentPosition = player.getCurrentPosition();
                           } else {
                              currentPosition = 0L;
                           }
                        }

                        MpvPlayerManager mpvManager = helper.mpvPlayer;
                        ExoPlayer exoPlayer = helper.exoPlayer;
                        Log.d("PlayerGestureHelper", "getCurrentPositionMs: mpvManager=" + mpvManager + ", player=" + exoPlayer + ", pos=" + currentPosition);
                        // Seek start: offset 0 and speed timing from here. seekSpeed holds
                        // the smoothed finger speed and seekDirection the direction ±1.
                        helper.seekStartPosition = currentPosition;
                        helper.lastSeekTime = 0L;
                        // seekDelta holds the x of the last sample, not a distance, and pairs with
                        // gestureStartTime for the next speed sample.
                        helper.seekDelta = event.getX();
                        helper.gestureStartTime = System.currentTimeMillis();
                        helper.seekSpeed = 0.0F;
                        helper.seekDirection = (int)Math.signum(deltaX);
                     } else if (Math.abs(deltaY) > 20.0F && Math.abs(deltaY) > Math.abs(deltaX) * 1.5F) {
                        helper.isDragging = true;
                        helper.isSeeking = false;
                     } else if (Math.abs(deltaX) > 20.0F || Math.abs(deltaY) > 20.0F) {
                        // direction still unclear: pass the move on
                        MotionEvent moveCopy = MotionEvent.obtain(event);
                        brightnessView.dispatchTouchEvent(moveCopy);
                        moveCopy.recycle();
                     }
                  }

                  if (helper.isSeeking) {
                     long now = System.currentTimeMillis();
                     long elapsed = now - helper.gestureStartTime;
                     // Elapsed time is at least 1 ms, so the division stays defined when two moves
                     // share a timestamp.
                     long clampedElapsed = elapsed < 1L ? 1L : elapsed;
                     // Each sample weighs the new px/ms speed by 0.4 and the old value by 0.6, so
                     // 2.0 following 1.0 gives 1.4.
                     float distance = Math.abs(event.getX() - helper.seekDelta);
                     float elapsedMs = clampedElapsed;
                     // smoothed finger speed drives the seek speed
                     helper.seekSpeed = distance / elapsedMs * 0.4F + helper.seekSpeed * 0.6F;
                     float moved = event.getX() - helper.downX;
                     // Direction follows total travel from the down point and changes only beyond
                     // 20 px, so small jitter does not flip it.
                     if (Math.abs(moved) > 20.0F) {
                        helper.seekDirection = (int)Math.signum(moved);
                     }

                     // The smoothed speed maps linearly from 0.3–3.0 px/ms onto a 5–60 multiplier;
                     // 1.65 gives 0.5 × 55 + 5 = 32.5. Each sample adds elapsed ms × multiplier ×
                     // direction to the offset, so 16 ms at 32.5 adds 520 ms.
                     float speed = RangesKt.coerceIn((helper.seekSpeed - 0.3F) / 2.7F, 0.0F, 1.0F) * 55.0F + 5.0F;
                     long previousSeek = helper.lastSeekTime;
                     helper.lastSeekTime = (long)(elapsedMs * speed) * helper.seekDirection + previousSeek;
                     long duration = helper.getDuration();
                     // Without a positive duration, the offset grows unclamped and the overlay is
                     // not updated.
                     if (duration > 0L) {
                        // The offset is cut so that start + offset stays in [0, duration]. For
                        // example, start 10000 ms with offset −15000 ms becomes offset −10000 ms.
                        long delta = RangesKt.coerceIn(helper.seekStartPosition + helper.lastSeekTime, 0L, duration < 0L ? 0L : duration) - helper.seekStartPosition;
                        helper.lastSeekTime = delta;
                        // The readout shows the offset's magnitude with a separate sign: 3725 s
                        // shows as 1:02:05, 65 s as 1:05 and 42 s as 42s. A zero offset is shown
                        // as +.
                        long totalSeconds = Math.abs(delta) / 1000;
                        String sign = delta >= 0L ? "+" : "-";
                        long hours = totalSeconds / 3600;
                        long minutes = totalSeconds % 3600 / 60;
                        long seconds = totalSeconds % 60;
                        String deltaText;
                        if (hours > 0L) {
                           deltaText = String.format("%d:%02d:%02d", hours, minutes, seconds);
                        } else if (minutes > 0L) {
                           deltaText = String.format("%d:%02d", minutes, seconds);
                        } else {
                           deltaText = seconds + "s";
                        }

                        long target;
                        // The target shown is 0 when there is no player; otherwise it is start
                        // plus offset, clamped again.
                        if (helper.mpvPlayer == null && helper.exoPlayer == null) {
                           target = 0L;
                        } else {
                           long targetSum = helper.seekStartPosition + helper.lastSeekTime;
                           long currentDuration = helper.getDuration();
                           target = RangesKt.coerceIn(targetSum, 0L, currentDuration < 0L ? 0L : currentDuration);
                        }

                        String targetText = PlayerGestureHelper.formatTime(target);
                        String durationText = PlayerGestureHelper.formatTime(helper.getDuration());
                        String icon;
                        if (delta >= 0L) {
                           icon = "⏩";
                        } else {
                           icon = "⏪";
                        }

                        String speedText;
                        // Multipliers of 10 or more are truncated to whole numbers, so 32.5 shows
                        // as 32x. Smaller ones keep one decimal.
                        if (speed >= 10.0F) {
                           speedText = (int)speed + "x";
                        } else {
                           speedText = String.format("%.1fx", speed);
                        }

                        // A pending hide on the seek overlay is cancelled so the overlay stays up
                        // while seeking; release schedules the next hide.
                        PlayerOverlayRunnable hide = helper.gestureMode;
                        if (hide != null) {
                           activity.runOnUiThread(new PlayerCallbackRemover(helper, hide, 2));
                        }

                        activity.runOnUiThread(new GestureTextUpdater(helper, icon, sign, deltaText, speedText, targetText, durationText));
                     }

                     // This sample's x and time become the base for the next sample.
                     helper.seekDelta = event.getX();
                     helper.gestureStartTime = now;
                  } else if (helper.isDragging) {
                     float height = gestureView.getHeight();
                     // An upward drag gives a positive fraction of the view height, so a
                     // full-height upward drag adds 1.0.
                     float fraction = -(event.getY() - helper.downY) / height;
                     if (helper.adjustingBrightness) {
                        // Brightness is the start value plus the fraction, clamped to [0.01, 1.0]
                        // and written to the window. Start 0.5 with a quarter-height upward drag
                        // gives 0.75, shown as 75%.
                        float brightness = RangesKt.coerceIn(helper.startValue + fraction, 0.01F, 1.0F);
                        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
                        attributes.screenBrightness = brightness;
                        activity.getWindow().setAttributes(attributes);
                        int percent = (int)(brightness * 100);
                        String label = "亮度 " + percent + "%";
                        PlayerOverlayRunnable hide = helper.gestureMode;
                        if (hide != null) {
                           // In both the brightness and volume branches, the pending hide is
                           // cancelled on the volume view.
                           activity.runOnUiThread(new PlayerCallbackRemover(helper, hide, 3));
                        }

                        activity.runOnUiThread(new GestureProgressUpdater(helper, "☀", percent, label));
                     } else {
                        int maxVolume = helper.maxVolume;
                        float maxVolumeF = maxVolume;
                        // Volume changes in whole steps of the stream maximum, truncated toward
                        // zero and clamped. With maximum 15, start 5 and fraction 0.3, 4 steps are
                        // added, giving 9, shown as 60%. Flags 0 shows no system volume UI.
                        int volume = RangesKt.coerceIn(helper.startVolume + (int)(fraction * maxVolumeF), 0, maxVolume);
                        audioManager.setStreamVolume(3, volume, 0);
                        int percent = (int)(volume * 100.0F / maxVolumeF);
                        String icon;
                        // The icon is muted at 0, low under 50% and high otherwise.
                        if (volume == 0) {
                           icon = "🔇";
                        } else if (percent < 50) {
                           icon = "🔉";
                        } else {
                           icon = "🔊";
                        }

                        String label = "音量 " + percent + "%";
                        PlayerOverlayRunnable hide = helper.gestureMode;
                        if (hide != null) {
                           activity.runOnUiThread(new PlayerCallbackRemover(helper, hide, 3));
                        }

                        activity.runOnUiThread(new GestureProgressUpdater(helper, icon, percent, label));
                     }
                  }
               } else {
                  // Any other action is reported as not handled, so it is not consumed.
                  handled = false;
               }
            }
         }

         Log.d("PlayerGestureHelper", "onTouch: action=" + event.getAction() + ", handled=" + handled);
         return handled;
      }
      }
   }
}
