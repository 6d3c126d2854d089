/*
 * Carries the strings for a live seek readout and, when run, puts the icon into volumeText, a
 * two-line summary into brightnessText and makes seekOverlay visible. Every value is captured in
 * the constructor, so the runnable applies exactly what it was built with, whenever it runs.
 */
package com.sollenex;

import android.view.View;

// 滑动时的实时文本更新
public final class GestureTextUpdater implements Runnable {

    public final PlayerGestureHelper gestureHelper;

    public final String iconText;

    public final String signText;

    public final String timeText;

    public final String rateText;

    public final String targetTime;

    public final String totalTime;

    public GestureTextUpdater(
            final PlayerGestureHelper gestureHelper,
            final String iconText,
            final String signText,
            final String timeText,
            final String rateText,
            final String targetTime,
            final String totalTime) {

        this.gestureHelper = gestureHelper;
        this.iconText      = iconText;
        this.signText      = signText;
        this.timeText      = timeText;
        this.rateText      = rateText;
        this.targetTime    = targetTime;
        this.totalTime     = totalTime;
    }

    @Override
    public void run() {

        PlayerGestureHelper g = this.gestureHelper;

        String icon     = this.iconText;
        String sign     = this.signText;
        String timeText = this.timeText;
        String rateText = this.rateText;
        String target   = this.targetTime;
        String total    = this.totalTime;

        g.volumeText.setText(icon);

        // The first line is sign, time and rate and the second is target over total; for example
        // "+", "00:15", "2x", "01:30" and "05:00" give "+00:15 (2x)" then "01:30 / 05:00".
        String info = sign + timeText + " (" + rateText + ")\n" + target + " / " + total;

        g.brightnessText.setText(info);
        g.seekOverlay.setVisibility(View.VISIBLE);
    }
}
