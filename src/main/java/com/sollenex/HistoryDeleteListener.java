package com.sollenex;

import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Positive button of the delete dialog that HistoryItemClickListener (kind 1) builds: removes the
 * one entry with its saved position and duration, then refreshes the list.
 */
public final class HistoryDeleteListener implements DialogInterface.OnClickListener {
    public final HistoryActivity activity;
    public final HistoryManager.HistoryEntry entry;

    public HistoryDeleteListener(HistoryActivity activity, HistoryManager.HistoryEntry entry) {
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        HistoryActivity activity = this.activity;
        activity.historyManager.removeEntry(this.entry.url);
        activity.refreshList();
        Toast.makeText(activity, "已删除", 0).show();
    }
}
