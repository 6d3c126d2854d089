/*
 * Routes each touch gesture inside this frame either to a player view or to a separate gesture
 * view. The choice is made on ACTION_DOWN by whether the touch lands on a visible clickable or
 * focusable descendant. In non-MPV mode the search runs inside playerView, and hits go to
 * playerView's own dispatch. In MPV mode the search runs over this layout's children, and hits go
 * through the normal FrameLayout dispatch. Later events in the gesture follow the target stored in
 * touchTarget at DOWN.
 */
package com.sollenex;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 触控路由布局：智能判断触摸事件应该由谁处理。
 *
 * ExoPlayer 模式：DOWN 时用 hitRect 判断子 View 是否 clickable → 决定是 player 还是 gesture 拦截
 * MPV 模式：DOWN 时检查子 View → UP/CANCEL 时清除路由
 */
public final class TouchRouterFrameLayout extends FrameLayout {

    /** 当前触摸目标 */
    public Target touchTarget;
    /**
     * Reused by every hit test to avoid allocating per child; it holds a child's bounds in its
     * parent's coordinates.
     */
    public final Rect hitRect = new Rect();

    // 外部注入的子 View 引用（非 final，延迟赋值）
    @Nullable public View gestureView;
    @Nullable public View playerView;

    // 配置
    public boolean mpvMode;

    public TouchRouterFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public void setGestureView(@Nullable View view) { gestureView = view; }
    public void setPlayerView(@Nullable View view) { playerView = view; }
    public void setMpvMode(boolean mpvMode) { this.mpvMode = mpvMode; }

    @Nullable
    public View getPlayerView() { return playerView; }
    @Nullable
    public View getGestureView() { return gestureView; }
    public boolean getMpvMode() { return mpvMode; }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        if (!mpvMode) {
            // ── ExoPlayer 模式 ──
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // With playerView unset nothing is searched, so every DOWN goes to the gesture
                // view.
                View hit = playerView != null ? findTouchedChild(playerView, ev.getX(), ev.getY()) : null;
                if (hit != null) {
                    touchTarget = Target.PLAYER;
                    Log.d("TouchRouter", "ExoPlayer DOWN → PLAYER (clickable child)");
                } else {
                    touchTarget = Target.GESTURE;
                    Log.d("TouchRouter", "ExoPlayer DOWN → GESTURE");
                }
                return routeEvent(ev);
            }
            // Later events reuse the target from the last DOWN, which is not cleared in this mode;
            // if it is still null, routeEvent sends the event to the player side.
            return routeEvent(ev);
        }

        // ── MPV 模式 ──
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                View touched = findTouchedChild(this, ev.getX(), ev.getY());
                if (touched != null) {
                    touchTarget = Target.PLAYER;
                    Log.d("TouchRouter", "DOWN → PLAYER (own child)");
                    return super.dispatchTouchEvent(ev);
                }
                touchTarget = Target.GESTURE;
                Log.d("TouchRouter", "DOWN → GESTURE");
                return gestureView != null ? gestureView.dispatchTouchEvent(ev) : false;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                Target t = touchTarget;
                // Clearing the target here means an event arriving before a fresh DOWN falls
                // through to super.
                touchTarget = null;
                return t == Target.GESTURE ? (gestureView != null ? gestureView.dispatchTouchEvent(ev) : false) : super.dispatchTouchEvent(ev);

            default:
                return touchTarget == Target.GESTURE ? (gestureView != null ? gestureView.dispatchTouchEvent(ev) : false) : super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull MotionEvent ev) {
        // Never intercepting leaves children their events; all routing happens in
        // dispatchTouchEvent.
        return false;
    }

    public boolean routeEvent(MotionEvent ev) {
        // A null gestureView drops the event by returning false, while a null playerView falls
        // back to normal frame dispatch.
        if (touchTarget == Target.GESTURE) {
            return gestureView != null ? gestureView.dispatchTouchEvent(ev) : false;
        }
        return playerView != null ? playerView.dispatchTouchEvent(ev) : super.dispatchTouchEvent(ev);
    }

    @Nullable
    public View findTouchedChild(View view, float x, float y) {
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup vg = (ViewGroup) view;
        for (int i = 0, n = vg.getChildCount(); i < n; i++) {
            View child = vg.getChildAt(i);
            if (child.getVisibility() != VISIBLE) continue;
            int l = child.getLeft(), t = child.getTop();
            hitRect.set(l, t, l + child.getWidth(), t + child.getHeight());
            // The first clickable or focusable match in child order wins. On recursion the point
            // is shifted by the child's left and top: a touch at (150, 80) over a child at (100,
            // 50) is tested inside it as (50, 30).
            if (hitRect.contains((int) x, (int) y)) {
                if (child.isClickable() || child.isFocusable()) return child;
                View deeper = findTouchedChild(child, x - l, y - t);
                if (deeper != null) return deeper;
            }
        }
        return null;
    }

    public enum Target { PLAYER, GESTURE }
}
