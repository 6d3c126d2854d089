/*
 * Drives seeking from the seek bar on the 0–1000 scale set by updateProgress. Dragging only
 * updates the position text. On release the player seeks, and the listener records seekTarget and
 * seekPending so that polling pauses until the player reaches the target.
 */
package com.sollenex;

import android.util.Log;
import android.widget.SeekBar;

public final class SeekBarProgressListener implements SeekBar.OnSeekBarChangeListener {
    public final MpvControllerHelper helper;

    public SeekBarProgressListener(MpvControllerHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
        if (fromUser) {
            // Casting to long before multiplying keeps progress times duration from overflowing an
            // int.
            long pos = (long) progress * helper.player.getDuration() / 1000;
            helper.positionText.setText(MpvControllerHelper.formatTime(pos));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // While userSeeking is true, PositionUpdateRunnable stops moving the thumb under the
        // user's finger.
        helper.userSeeking = true;
        helper.scheduleAutoHide();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        helper.userSeeking = false;
        long duration = helper.player.getDuration();
        // Maps the thumb back to milliseconds: progress 250 with duration 200,000 ms gives 50,000
        // ms.
        long targetPos = (long) seekBar.getProgress() * duration / 1000;
        helper.seekTarget = targetPos;
        helper.seekPending = true;
        Log.d(MpvControllerHelper.TAG, "seekBar stop: rawProgress=" + seekBar.getProgress() + ", duration=" + duration + ", targetPos=" + targetPos);
        helper.player.seekTo(targetPos);
        helper.scheduleAutoHide();
    }
}
