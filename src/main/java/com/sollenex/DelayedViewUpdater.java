/*
 * Deferred UI work for MpvPlayerActivity, chosen by kind. It hides the lock button, seek
 * indicator, video info overlay or playback state text. Kinds 2 and 3 instead log the size and
 * visibility of the gesture view or the mpv container. Each instance keeps one kind fixed at
 * construction, and it reads the activity's fields when it runs, not when it is created.
 */
package com.sollenex;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public final class DelayedViewUpdater implements Runnable {
    public final int kind;
    public final MpvPlayerActivity activity;

    public DelayedViewUpdater(MpvPlayerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        MpvPlayerActivity activity = this.activity;
        switch (kind) {
            case 0:
                View view = activity.lockBtn;
                // 8 is View.GONE, so the hidden view also gives up its layout space.
                view.setVisibility(8);
                return;
            case 1:
                View view2 = activity.seekIndicator;
                view2.setVisibility(8);
                activity.isSeeking = false;
                // Apply a playback state that arrived while the seek indicator was shown
                Number pendingState = activity.pendingPlaybackState;
                // pendingPlaybackState is not cleared here, so a later run applies the same value
                // again unless other code resets it; a null value shows nothing.
                if (pendingState != null) {
                    activity.showPlaybackState(pendingState.intValue(), null);
                }
                return;
            case 2:
                View gestureView = activity.gestureView;
                int width = gestureView.getWidth();
                View gestureView2 = activity.gestureView;
                int height = gestureView2.getHeight();
                View gestureView3 = activity.gestureView;
                int visibility = gestureView3.getVisibility();
                View gestureView4 = activity.gestureView;
                // Diagnostic only: these values come from the last layout pass, so width and
                // height read 0 before the view has been laid out.
                Log.d("MpvPlayerActivity", "gestureView: w=" + width + ", h=" + height +
                        ", vis=" + visibility + ", clickable=" + gestureView4.isClickable());
                return;
            case 3:
                View mpvContainer = activity.mpvContainer;
                int width2 = mpvContainer.getWidth();
                View mpvContainer2 = activity.mpvContainer;
                int height2 = mpvContainer2.getHeight();
                View mpvContainer3 = activity.mpvContainer;
                int visibility2 = mpvContainer3.getVisibility();
                ViewGroup mpvContainer4 = activity.mpvContainer;
                // Same check for the container, reporting its child count instead of whether it is
                // clickable.
                Log.d("MpvPlayerActivity", "mpvContainer: w=" + width2 + ", h=" + height2 +
                        ", vis=" + visibility2 + ", children=" + mpvContainer4.getChildCount());
                return;
            case 4:
                View videoInfoOverlay = activity.videoInfoOverlay;
                videoInfoOverlay.setVisibility(8);
                return;
            default:
                View view3 = activity.playbackStateText;
                view3.setVisibility(8);
                return;
        }
    }
}
