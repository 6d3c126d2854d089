/*
 * Inflates a player control layout into the given container and connects its buttons and seek bar
 * to a BasePlayerManager. show() fades the controls in over 200 ms, refreshes progress, starts 500
 * ms polling through PositionUpdateRunnable and arms a 3-second auto-hide. hide() fades them out,
 * sets them GONE when the fade ends, and removes both scheduled runnables. All timing runs on one
 * main-looper Handler. The public fields controlsVisible, userSeeking, seekPending and seekTarget
 * are shared with PositionUpdateRunnable and SeekBarProgressListener, which read and write them
 * directly, and visibilityListener receives true or false on each show and hide.
 */
package com.sollenex;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageButton;
import android.widget.TextView;

public final class MpvControllerHelper {

    static final String TAG = "MpvControllerHelper";

    public final BasePlayerManager player;
    public final View controller;
    public final android.widget.SeekBar seekBar;
    public final TextView positionText;
    public final TextView durationText;
    public final ImageButton playPauseButton;
    public final TextView infoText;

    /**
     * Bound to the main looper so the auto-hide and polling runnables touch views on the UI
     * thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean controlsVisible = false;
    public boolean userSeeking = false;
    public kotlin.jvm.functions.Function1<Boolean, kotlin.Unit> visibilityListener = null;
    public boolean controllerEnabled = true;
    public boolean seekPending = false;
    public long seekTarget = 0;
    /**
     * Holds the running fade so the next show or hide can cancel it before starting its own.
     */
    public ViewPropertyAnimator fadeAnimator = null;

    /**
     * One shared instance, so removeCallbacks in scheduleAutoHide and hide can find and drop the
     * pending post.
     */
    public final Runnable autoHideRunnable = () -> hide();

    public final PositionUpdateRunnable positionUpdateRunnable = new PositionUpdateRunnable(this);

    public MpvControllerHelper(ViewGroup container, BasePlayerManager player) {
        this.player = player;
        Log.d(TAG, "init: creating controller in container=" + container);
        // With attachToRoot true, inflate returns the container itself rather than the layout's
        // root view, so the fades and GONE applied to controller act on the whole container.
        this.controller = LayoutInflater.from(container.getContext())
                .inflate(R.layout.mpv_player_controller, container, true);

        seekBar = controller.findViewById(R.id.mpv_seek_bar);
        positionText = controller.findViewById(R.id.mpv_position);
        durationText = controller.findViewById(R.id.mpv_duration);
        playPauseButton = controller.findViewById(R.id.mpv_play_pause);
        ImageButton prevButton = controller.findViewById(R.id.mpv_prev);
        ImageButton nextButton = controller.findViewById(R.id.mpv_next);
        infoText = controller.findViewById(R.id.mpv_info);
        TextView qualityText = controller.findViewById(R.id.mpv_quality);

        // Restarts the auto-hide countdown, passes code 0 to MpvControlClickListener, then
        // re-reads position and isPlaying() so the icon and text follow the click at once.
        playPauseButton.setOnClickListener(v -> {
            Log.d(TAG, "playPause clicked");
            Log.d(TAG, "autoHideRunnable removed, scheduleAutoHide");
            scheduleAutoHide();
            new MpvControlClickListener(this, 0).onClick(v);
            updateProgress();
        });

        prevButton.setOnClickListener(v -> {
            Log.d(TAG, "prev clicked");
            new MpvControlClickListener(this, 1).onClick(v);
            scheduleAutoHide();
        });

        nextButton.setOnClickListener(v -> {
            Log.d(TAG, "next clicked");
            new MpvControlClickListener(this, 2).onClick(v);
            scheduleAutoHide();
        });

        // The info and quality labels only extend the auto-hide timer; they trigger no player
        // action.
        infoText.setOnClickListener(v -> {
            Log.d(TAG, "info clicked");
            scheduleAutoHide();
        });

        qualityText.setOnClickListener(v -> {
            Log.d(TAG, "quality clicked");
            scheduleAutoHide();
        });
        qualityText.setVisibility(View.VISIBLE);

        seekBar.setOnSeekBarChangeListener(new SeekBarProgressListener(this));

        // TV: 控制条和进度条都不获取焦点
        controller.setFocusable(false);
        seekBar.setFocusable(false);
        seekBar.setFocusableInTouchMode(false);
        // setFocusedByDefault exists only from API 26 (O), so older devices skip it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            controller.setFocusedByDefault(false);
            seekBar.setFocusedByDefault(false);
        }
        // Starts hidden: the fade runs from the current alpha to 0 and then sets GONE.
        // visibilityListener is still null here, so no callback fires.
        hide();
        Log.d(TAG, "init: controller created and hidden");
    }

    public void show() {
        Log.d(TAG, "show() called, controllerEnabled=" + controllerEnabled);
        if (!controllerEnabled) return;
        // Cancelling stops a running hide fade before its end action sets GONE, because a
        // cancelled ViewPropertyAnimator does not run withEndAction.
        if (fadeAnimator != null) fadeAnimator.cancel();
        controlsVisible = true;

        // Alpha is reset to 0 only when the view is not visible, so a controller that is half
        // faded out fades back in from its current alpha.
        if (controller.getVisibility() != View.VISIBLE) {
            // 不可见时: 先设为可见, alpha 从 0 开始淡入
            controller.setAlpha(0f);
            controller.setVisibility(View.VISIBLE);
        }
        fadeAnimator = controller.animate()
                .alpha(1f)
                .setDuration(200)
                .setListener(null);
        fadeAnimator.start();

        updateProgress();
        playPauseButton.setImageResource(player.isPlaying()
                ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
        handler.post(positionUpdateRunnable);
        scheduleAutoHide();
        if (visibilityListener != null) visibilityListener.invoke(true);
        Log.d(TAG, "show() completed, fade-in started");
    }

    public void hide() {
        Log.d(TAG, "hide() called");
        controlsVisible = false;
        if (fadeAnimator != null) fadeAnimator.cancel();
        fadeAnimator = controller.animate()
                .alpha(0f)
                .setDuration(200)
                .withEndAction(() -> {
                    controller.setVisibility(View.GONE);
                });
        fadeAnimator.start();

        handler.removeCallbacks(autoHideRunnable);
        handler.removeCallbacks(positionUpdateRunnable);
        if (visibilityListener != null) visibilityListener.invoke(false);
    }

    /**
     * Hides the controller and disables it, as the lock does; show() stays a no-op until
     * controllerEnabled is set again.
     */
    public void hideAndDisable() {
        hide();
        controllerEnabled = false;
    }

    /**
     * Removing before posting restarts the countdown, so each interaction gives a fresh 3000 ms
     * rather than stacking posts.
     */
    public void scheduleAutoHide() {
        handler.removeCallbacks(autoHideRunnable);
        handler.postDelayed(autoHideRunnable, 3000);
    }

    public void updateProgress() {
        long duration = player.getDuration();
        long position = player.getCurrentPosition();
        Log.d(TAG, "updateProgress: duration=" + duration + ", position=" + position + ", seekPending=" + seekPending);

        if (duration > 0) {
            // Progress is on a fixed 0–1000 scale: duration 200,000 ms and position 50,000 ms give
            // 250.
            seekBar.setMax(1000);
            seekBar.setProgress((int) (position * 1000 / duration));
        } else {
            // A duration of 0 or less leaves the bar at 0, and the duration text then reads
            // "00:00".
            seekBar.setProgress(0);
        }

        if (seekPending) {
            // A seek counts as done once the reported position is within 2000 ms of the target,
            // e.g. target 60,000 and position 61,500 differ by 1,500 and clear the flag.
            if (Math.abs(position - seekTarget) < 2000) {
                seekPending = false;
                Log.d(TAG, "seek completed: position=" + position + ", target=" + seekTarget);
            } else {
                Log.d(TAG, "seek pending: position=" + position + ", target=" + seekTarget + ", diff=" + Math.abs(position - seekTarget));
            }
        }

        positionText.setText(formatTime(position));
        durationText.setText(formatTime(duration));
        playPauseButton.setImageResource(player.isPlaying()
                ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
    }

    /**
     * Truncates to whole seconds; 3,725,000 ms gives 1 h, 2 min, 5 s as "1:02:05", and 65,000 ms
     * gives "01:05" with no hour field.
     */
    public static String formatTime(long ms) {
        long seconds = ms / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%02d:%02d", minutes, seconds);
    }

    public static final class Companion {}
}
