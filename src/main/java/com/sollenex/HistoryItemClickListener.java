/*
 * Click handling for one history entry row. Kind 0 replays the entry by sending its URL, title and
 * saved position to MainActivity. Any other kind asks for confirmation before deleting it. The
 * entry and activity are fixed at construction.
 */
package com.sollenex;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import kotlin.text.StringsKt;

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
                Intent intent = new Intent(activity, MainActivity.class);
                intent.putExtra("play_url", entry.url);
                String entryTitle = entry.title;
                // A blank or whitespace-only title is sent as null instead.
                intent.putExtra("play_title", !StringsKt.isBlank(entryTitle) ? entryTitle : null);
                intent.putExtra("play_position", entry.positionMs);
                // The same flag value is used by MainNavClickListener when it starts a player.
                intent.setFlags(603979776);
                activity.startActivity(intent);
                return;
            default:
                String entryTitle2 = entry.title;
                // Fall back to a shortened URL when the entry has no title
                String displayName = StringsKt.isBlank(entryTitle2) ? HistoryActivity.shortenUrl(30, entry.url) : entryTitle2;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle("删除记录");
                String message = "确定要删除「" + displayName + "」吗？";
                builder.setMessage(message);
                HistoryDeleteListener listener =
                        new HistoryDeleteListener(this.activity, entry);
                builder.setPositiveButton("删除", listener);
                builder.setNegativeButton("取消", null);
                builder.create().show();
                return;
        }
    }
}
