package com.sollenex.ui.dialog;

import android.view.View;

// 更新弹窗按钮的点击分发
public final class DialogClickListener implements View.OnClickListener {

    /**
     * The index is fixed at construction. 0, 1 and 2 map to the wechat, update and backup actions.
     * Every other value runs the later-button handler.
     */
    public final int index;

    public final AppUpdateDialog dialog;

    public DialogClickListener(final AppUpdateDialog dialog, final int index) {

        this.index = index;
        this.dialog = dialog;
    }

    @Override
    public void onClick(android.view.View v) {
        final int i = this.index;
        final AppUpdateDialog dialog = this.dialog;

        switch (i) {

            case 0:
                AppUpdateDialog.onWechatClicked(dialog, v);
                break;

            case 1:
                AppUpdateDialog.onUpdateUrlClicked(dialog, v);
                break;

            case 2:
                AppUpdateDialog.onBackupUrlClicked(dialog, v);
                break;

            // Index 3 lands here and is used for btnLater, so new indices must be added as
            // explicit cases.
            default:
                AppUpdateDialog.onLaterButtonClicked(dialog, v);
                break;
        }
    }
}
