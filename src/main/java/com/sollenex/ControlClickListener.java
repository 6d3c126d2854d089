/*
 * Dispatches view clicks for several player screens by kind, casting target to the matching owner.
 * Kind 0 toggles the lock state of MpvPlayerActivity, and 2 shows PlayerActivity's lock button
 * only while that screen is locked. Kind 1 and the default both run a manager's info callback, and
 * the default also shows a PlayerManager's controller.
 */
package com.sollenex;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ControlClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ControlClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                MpvPlayerActivity activity = (MpvPlayerActivity) target;
                boolean locked = activity.isLocked;
                DelayedViewUpdater hideLockTask = activity.hideLockBtnRunnable;
                Handler handler = activity.handler;
                // Unlocking sets the gesture helper's initialized flag and the controller's
                // enabled flag back to true. Locking clears the gesture flag, hides and disables
                // the controller, and hides the video info overlay. Helpers that are still null
                // are skipped.
                if (locked) {
                    activity.isLocked = false;
                    TextView lockBtnView = activity.lockBtn;
                    lockBtnView.setText("🔓");
                    PlayerGestureHelper gestureHelper = activity.gestureHelper;
                    if (gestureHelper != null) {
                        gestureHelper.initialized = true;
                    }
                    MpvControllerHelper controllerHelper = activity.controllerHelper;
                    if (controllerHelper != null) {
                        controllerHelper.controllerEnabled = true;
                    }
                } else {
                    activity.isLocked = true;
                    TextView lockBtnView = activity.lockBtn;
                    lockBtnView.setText("🔒");
                    PlayerGestureHelper gestureHelper = activity.gestureHelper;
                    if (gestureHelper != null) {
                        gestureHelper.initialized = false;
                    }
                    MpvControllerHelper controllerHelper = activity.controllerHelper;
                    if (controllerHelper != null) {
                        controllerHelper.hideAndDisable();
                    }
                    View videoInfoOverlay = activity.videoInfoOverlay;
                    videoInfoOverlay.setVisibility(8);
                }
                // Hide the lock button again after a short delay
                handler.removeCallbacks(hideLockTask);
                // Removing first keeps at most one pending run of this runnable on the handler, so
                // each tap restarts the 3000 ms delay instead of queuing another.
                handler.postDelayed(hideLockTask, 3000L);
                return;
            case 1:
                MpvPlayerManager manager = (MpvPlayerManager) target;
                Function0<Unit> infoRequested = manager.infoRequestedCallback;
                if (infoRequested != null) {
                    infoRequested.invoke();
                }
                return;
            case 2:
                PlayerActivity activity2 = (PlayerActivity) target;
                // Taps on an unlocked screen do nothing here.
                if (activity2.isLocked) {
                    activity2.showLockButton();
                }
                return;
            default:
                PlayerManager manager2 = (PlayerManager) target;
                Function0<Unit> callback = manager2.infoRequestedCallback;
                if (callback != null) {
                    callback.invoke();
                }
                // The controller is shown even when no info callback is set.
                manager2.playerView.showController();
                return;
        }
    }
}
