/*
 * Positive-button handler for three confirmation dialogs, chosen by kind. Kind 0 clears all
 * history in HistoryActivity, and 1 finishes MainActivity and ends the process. Any other value
 * removes the preferred external player in SettingsActivity. The owner must be the activity type
 * its kind casts to.
 */
package com.sollenex;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public final class DialogConfirmListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final AppCompatActivity owner;

    public DialogConfirmListener(AppCompatActivity owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int kind = this.kind;
        AppCompatActivity owner = this.owner;
        switch (kind) {
            case 0:
                HistoryActivity activity = (HistoryActivity) owner;
                HistoryManager historyManager = activity.historyManager;
                // All three history keys are removed in one editor, and apply updates the
                // in-memory values at once, so refreshList already sees them gone.
                historyManager.prefs.edit()
                        .remove("entries")
                        .remove("positions")
                        .remove("durations")
                        .apply();
                activity.refreshList();
                Toast.makeText(activity, "已清空", 0).show();
                return;
            case 1:
                Activity activity2 = (MainActivity) owner;
                activity2.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
                return;
            default:
                SettingsActivity activity3 = (SettingsActivity) owner;
                activity3.getSharedPreferences("settings", 0).edit()
                        .remove("preferred_player_pkg")
                        .remove("preferred_player_cls")
                        .remove("preferred_player_name")
                        .apply();
                // The settings button is refreshed after the three player keys are removed, so it
                // no longer shows the old choice.
                activity3.updatePlayerButton();
                return;
        }
    }
}
