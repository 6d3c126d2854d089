/*
 * Dispatches clicks for several screens on a fixed index. Index 2 toggles the player lock, 1
 * cycles the MPV manager's mode label, and 0 starts an update check. Any other index cycles the
 * default player manager's label and reshows its controller. Each branch casts tag and target to
 * the types it expects, so the index must match the objects given to the constructor or a
 * ClassCastException is thrown.
 */
package com.sollenex;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import com.sollenex.util.AppUpdate;

/** 多处按钮共用的点击回调。用 case 分发。 */
public final class ActionClickListener implements View.OnClickListener {
    public final int index;
    public final Object tag;
    /**
     * Typed as KeyEvent.Callback, which both View and Activity implement, so one field can carry a
     * PlayerView, a TextView or an AboutActivity.
     */
    public final KeyEvent.Callback target;

    public ActionClickListener(Object tag, KeyEvent.Callback target, int index) {
        this.index = index;
        this.tag = tag;
        this.target = target;
    }

    @Override public final void onClick(View view) {
        KeyEvent.Callback targetValue = target;
        Object tagValue = tag;
        switch (index) {
            case 2: // PlayerActivity: 锁定按钮
                PlayerActivity player = (PlayerActivity) tagValue;
                PlayerView playerView = (PlayerView) targetValue;
                boolean locked = player.isLocked;
                Runnable runnable = player.hideLockButtonTask;
                Handler handler = player.handler;
                // Locking shows the touch interceptor and hides the controls and the info overlay.
                // Unlocking hides the interceptor and brings the controls back. Both paths set the
                // controller on or off explicitly.
                if (locked) {
                    player.isLocked = false;
                    TextView textView = player.lockButton;
                    textView.setText("\ud83d\udd13");
                    View interceptor = player.touchInterceptor;
                    interceptor.setVisibility(View.GONE);
                    BasePlayerManager basePlayerManager = player.playerManager;
                    basePlayerManager.setUseController(true);
                    // In MPV mode a null helper is skipped, so only the shared controller flag
                    // changes; otherwise the ExoPlayer view's controller is shown directly.
                    if (player.isMpvMode) {
                        MpvControllerHelper mpvControllerHelper = player.mpvControllerHelper;
                        if (mpvControllerHelper != null) {
                            mpvControllerHelper.controllerEnabled = true;
                        }
                    } else {
                        playerView.showController();
                    }
                } else {
                    player.isLocked = true;
                    TextView textView = player.lockButton;
                    textView.setText("\ud83d\udd12");
                    View interceptor = player.touchInterceptor;
                    interceptor.setVisibility(View.VISIBLE);
                    BasePlayerManager basePlayerManager = player.playerManager;
                    basePlayerManager.setUseController(false);
                    if (player.isMpvMode) {
                        MpvControllerHelper mpvControllerHelper = player.mpvControllerHelper;
                        if (mpvControllerHelper != null) {
                            mpvControllerHelper.hideAndDisable();
                        }
                    } else {
                        playerView.hideController();
                    }
                    View overlayView = player.videoInfoOverlay;
                    // The info overlay is hidden only when locking; unlocking does not make it
                    // visible again.
                    overlayView.setVisibility(View.GONE);
                }
                // Removing before reposting keeps a single pending task, so it runs 3 seconds
                // after the latest tap rather than once per tap.
                handler.removeCallbacks(runnable);
                handler.postDelayed(runnable, 3000L);
                break;
            default: // PlayerManager: 切换并刷新标签
                PlayerManager playerManager = (PlayerManager) tagValue;
                TextView modeLabel = (TextView) targetValue;
                // The label shows whatever cycleModeLabel returns, and the controller is shown
                // again after the tap.
                modeLabel.setText(playerManager.cycleModeLabel());
                playerManager.playerView.showController();
                break;
            case 1: // MpvPlayerManager: 切换并刷新标签
                MpvPlayerManager mpvManager = (MpvPlayerManager) tagValue;
                TextView mpvLabel = (TextView) targetValue;
                mpvLabel.setText(mpvManager.cycleModeLabel());
                break;
            case 0: // AboutActivity: 检查更新
                Button button = (Button) tagValue;
                AboutActivity about = (AboutActivity) targetValue;
                // The button is disabled and relabeled before the check starts;
                // UpdateCheckCallback is given the same button and activity for the result.
                button.setEnabled(false);
                button.setText("\u68c0\u67e5\u4e2d...");
                AppUpdate.check(true, about, new UpdateCheckCallback(button, about));
                break;
        }
    }
}
