/*
 * Polls every 500 ms on the helper's handler, refreshing progress only while controls are visible
 * and no drag or seek is pending; it keeps rescheduling itself until hide() removes it.
 */
package com.sollenex;

public final class PositionUpdateRunnable implements Runnable {
    public final MpvControllerHelper helper;

    public PositionUpdateRunnable(MpvControllerHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        if (helper.controlsVisible && !helper.userSeeking && !helper.seekPending) {
            helper.updateProgress();
        }
        helper.handler.postDelayed(this, 500);
    }
}
