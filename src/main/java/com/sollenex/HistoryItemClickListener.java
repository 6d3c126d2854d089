package com.sollenex;

import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * Kind 0 replays the history entry; any other kind asks before deleting it.
 */
public final class HistoryItemClickListener implements View.OnClickListener {
    public final int kind;
    public final HistoryActivity activity;
    public final HistoryManager.HistoryEntry entry;

    public HistoryItemClickListener(HistoryActivity activity, HistoryManager.HistoryEntry entry, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        HistoryManager.HistoryEntry entry = this.entry;
        Context activity = this.activity;
        switch (kind) {
            case 0:
                int baseIndex = HistoryActivity.BASE_INDEX;
                Intent intent = new Intent(activity, MainActivity.class);
                intent.putExtra("play_url", entry.url);
                String entryTitle = entry.title;
                intent.putExtra("play_title", !b3.l_2.H(entryTitle) ? entryTitle : null);
                intent.putExtra("play_position", entry.positionMs);
                // 603979776 is FLAG_ACTIVITY_SINGLE_TOP (536870912) plus FLAG_ACTIVITY_CLEAR_TOP
                // (67108864): an existing MainActivity is reused and the activities above it are
                // closed.
                intent.setFlags(603979776);
                activity.startActivity(intent);
                return;
            default:
                int baseIndex2 = HistoryActivity.BASE_INDEX;
                String entryTitle2 = entry.title;
                // Fall back to a shortened URL when the entry has no title
                String displayName = b3.l_2.H(entryTitle2) ? HistoryActivity.shortenUrl(30, entry.url) : entryTitle2;
                f.h_2 builder = new f.h_2(activity)
                        .setTitle("删除记录");
                String message = a1.d_2.g("确定要删除「", displayName, "」吗？");
                f.d_2 params = builder.a;
                params.f = message;
                androidx.media3.ui.s_2 listener =
                        new androidx.media3.ui.s_2(activity, 1, entry);
                params.g = "删除";
                // The listener bound to this entry performs the deletion. Cancel has no listener,
                // so it only closes the dialog.
                params.h = listener;
                params.i = "取消";
                params.j = null;
                builder.create().show();
                return;
        }
    }
}
