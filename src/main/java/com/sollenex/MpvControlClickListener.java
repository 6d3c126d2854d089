/*
 * Button handling for the mpv controller overlay, chosen by kind: play/pause, back 10 s, forward
 * 10 s, cycle a mode label, or request info. Every kind except the last restarts the helper's
 * auto-hide timer after it acts, so the overlay stays up while buttons keep being pressed.
 */
package com.sollenex;

import android.view.View;

public final class MpvControlClickListener implements View.OnClickListener {
    public final int kind;
    public final MpvControllerHelper helper;

    public MpvControlClickListener(MpvControllerHelper helper, int kind) {
        this.kind = kind;
        this.helper = helper;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        MpvControllerHelper helper = this.helper;
        switch (kind) {
            case 0:
                BasePlayerManager player = helper.player;
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    // Resuming goes straight through MPVLib by clearing the pause property, not
                    // through the player manager.
                    is.xyz.mpv.MPVLib.setPropertyBoolean("pause", false);
                }
                // The icon comes from a second isPlaying read made after the toggle: pause while
                // playing, play otherwise.
                int iconRes = player.isPlaying()
                        ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play;
                helper.playPauseButton.setImageResource(iconRes);
                helper.scheduleAutoHide();
                return;
            case 1:
                BasePlayerManager player2 = helper.player;
                long position = player2.getCurrentPosition() - 10000L;
                // Back 10 s, clamped at 0; at 4000 ms the seek goes to 0.
                if (position < 0) {
                    position = 0;
                }
                player2.seekTo(position);
                helper.scheduleAutoHide();
                return;
            case 2:
                BasePlayerManager player3 = helper.player;
                // Forwards 10 s, clamped at the duration when it is known; at 95000 ms of 100000
                // the seek goes to 100000.
                long currentPosition = player3.getCurrentPosition() + 10000L;
                long duration = player3.getDuration();
                // A duration of 0 or less skips the clamp; with duration 0 at 95000 ms the seek
                // goes to 105000.
                if (duration > 0 && currentPosition > duration) {
                    currentPosition = duration;
                }
                player3.seekTo(currentPosition);
                helper.scheduleAutoHide();
                return;
            case 3:
                String info = helper.player.cycleModeLabel();
                helper.infoText.setText(info);
                helper.scheduleAutoHide();
                return;
            default:
                // This kind only fires the info callback and does not restart auto-hide.
                kotlin.jvm.functions.Function0<kotlin.Unit> listener = helper.player.getOnInfoRequested();
                if (listener != null) {
                    listener.invoke();
                }
                return;
        }
    }
}
