/*
 * Saves the player picked from a list dialog. The tapped position indexes both the resolved
 * activities and the names array, so the two must be in the same order. The package, activity
 * class and label are written to the settings preferences, and the settings screen then refreshes
 * its player button.
 */
package com.sollenex;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.util.List;

/** 播放器选择 Dialog 的 setItems 回调。保存用户选择的播放器。 */
public final class PlayerChoiceListener implements DialogInterface.OnClickListener {
    public final List activities;
    public final SettingsActivity activity;
    public final String[] names;

    public PlayerChoiceListener(List activities, SettingsActivity activity, String[] names) {
        this.activities = activities;
        this.activity = activity;
        this.names = names;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        SettingsActivity settings = activity;
        String[] names = this.names;
        ResolveInfo resolveInfo = (ResolveInfo) activities.get(which);
        SharedPreferences prefs = settings.getSharedPreferences("settings", 0);
        prefs.edit().putString("preferred_player_pkg", resolveInfo.activityInfo.packageName).putString("preferred_player_cls", resolveInfo.activityInfo.name).putString("preferred_player_name", names[which]).apply();
        settings.updatePlayerButton();
    }
}
