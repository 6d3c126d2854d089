/*
 * Holds one icon string, one progress value and one label, fixed at construction, and when run
 * writes them into the shared PlayerGestureHelper views and makes volumeView visible, so it can be
 * built now and applied later.
 */
package com.sollenex;

import android.view.View;

public final class GestureProgressUpdater implements Runnable {

    public final PlayerGestureHelper gestureHelper;

    public final String iconText;

    public final int progress;

    public final String label;

    public GestureProgressUpdater(
            final PlayerGestureHelper gestureHelper,
            final String iconText,
            final int progress,
            final String label) {

        this.gestureHelper = gestureHelper;
        this.iconText = iconText;
        this.progress = progress;
        this.label = label;
    }

    @Override
    public void run() {

        PlayerGestureHelper g = this.gestureHelper;

        String icon  = this.iconText;
        int value    = this.progress;
        String text  = this.label;

        // iconText goes into timeText and label into durationText, so which view shows which value
        // follows these assignments.
        g.timeText.setText(icon);
        g.progressBar.setProgress(value);
        g.durationText.setText(text);
        g.volumeView.setVisibility(View.VISIBLE);
    }
}
