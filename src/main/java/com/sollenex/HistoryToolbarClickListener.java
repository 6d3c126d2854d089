/*
 * Toolbar actions for HistoryActivity: kind 0 offers to clear all history, and any other kind
 * closes the screen.
 */
package com.sollenex;

import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

public final class HistoryToolbarClickListener implements View.OnClickListener {
    public final int kind;
    public final HistoryActivity activity;

    public HistoryToolbarClickListener(HistoryActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        HistoryActivity activity = this.activity;
        switch (kind) {
            case 0:
                HistoryManager historyManager = activity.historyManager;
                // loadEntries is read on each tap, so the check reflects the current store; an
                // empty history shows a toast instead of a dialog.
                if (historyManager.loadEntries().isEmpty()) {
                    Toast.makeText(activity, "暂无历史记录", 0).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                            .setTitle("清空历史");
                    builder.setMessage("确定要清空所有播放历史吗？");
                    // Kind 0 of DialogConfirmListener does the clearing once the positive button
                    // is pressed.
                    DialogConfirmListener confirm = new DialogConfirmListener(activity, 0);
                    builder.setPositiveButton("清空", confirm);
                    builder.setNegativeButton("取消", null);
                    builder.create().show();
                }
                return;
            default:
                activity.finish();
                return;
        }
    }
}
