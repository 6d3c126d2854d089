/*
 * Main screen navigation by kind: 0 plays the current URL, 1 opens HistoryActivity and any other
 * value opens SettingsActivity. Playback takes the resume position from HistoryManager, and the
 * title too when none is known. It then reads play_mode from the settings preferences to choose an
 * external player, MpvPlayerActivity or PlayerActivity.
 */
package com.sollenex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import java.util.Iterator;

public final class MainNavClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public MainNavClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        MainActivity activity = this.activity;
        switch (kind) {
            case 0:
                String url = activity.currentUrl;
                // With no current URL the tap does nothing.
                if (url != null) {
                    HistoryManager historyManager = activity.historyManager;
                    long positionMs = historyManager.getPosition(url);
                    String knownTitle = activity.currentTitle;
                    String title;
                    if (knownTitle == null) {
                        // Look up the title from the history entry with the same URL
                        HistoryManager historyManager1 = activity.historyManager;
                        // A linear search that stops at the first entry whose URL equals the
                        // current one; with no match the title stays null and is passed on that
                        // way.
                        Iterator iterator = historyManager1.loadEntries().iterator();
                        Object candidate;
                        while (true) {
                            if (!iterator.hasNext()) {
                                candidate = null;
                                break;
                            }
                            candidate = iterator.next();
                            if (java.util.Objects.equals(((HistoryManager.HistoryEntry) candidate).url, url)) {
                                break;
                            }
                        }
                        HistoryManager.HistoryEntry entry = (HistoryManager.HistoryEntry) candidate;
                        title = entry != null ? entry.title : null;
                    } else {
                        title = knownTitle;
                    }
                    SharedPreferences sharedPreferences =
                            activity.getSharedPreferences("settings", 0);
                    String playMode = sharedPreferences.getString("play_mode", "builtin");
                    // A missing key and a stored null both fall back to builtin.
                    if (playMode == null) {
                        playMode = "builtin";
                    }
                    if (java.util.Objects.equals(playMode, "third_party")) {
                        // A return of 1 from launchExternalPlayer gets the no-default-player
                        // toast; any other result shows nothing.
                        if (PlayerManager.Companion.launchExternalPlayer(activity, url) == 1) {
                            Toast.makeText(activity,
                                    "未设置默认播放器，请先在设置中选择", 0).show();
                        }
                    } else {
                        // Only the exact string mpv selects MpvPlayerActivity; builtin and any
                        // unknown mode start PlayerActivity.
                        Class playerClass = java.util.Objects.equals(playMode, "mpv")
                                ? MpvPlayerActivity.class
                                : PlayerActivity.class;
                        Intent intent = new Intent(activity, playerClass);
                        intent.putExtra("play_url", url);
                        intent.putExtra("play_title", title);
                        intent.putExtra("play_position", positionMs);
                        // addFlags keeps any flags already on the intent; a new intent has none,
                        // so this matches the setFlags call in HistoryItemClickListener.
                        intent.addFlags(603979776);
                        activity.startActivity(intent);
                        return;
                    }
                    return;
                }
                return;
            case 1:
                activity.startActivity(new Intent(activity, HistoryActivity.class));
                return;
            default:
                activity.startActivity(new Intent(activity, SettingsActivity.class));
                return;
        }
    }
}
