/*
 * Handles settings-screen buttons by index: 0 opens AboutActivity, 1 finishes the screen, and any
 * other index opens a third-party player picker once the sponsor check passes. The picker lists
 * the labels of installed activities that can view a video URL. A pick goes to
 * PlayerChoiceListener; the negative button goes to DialogConfirmListener with index 2.
 */
package com.sollenex;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** 设置页按钮点击回调。用 case 分发。 */
public final class SettingsActionListener implements View.OnClickListener {
    public final int index;
    public final SettingsActivity activity;

    public SettingsActionListener(SettingsActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override public final void onClick(View view) {
        SettingsActivity settings = activity;
        switch (index) {
            case 0: // 关于按钮
                Intent intent = new Intent(settings, AboutActivity.class);
                settings.startActivity(intent);
                break;
            case 1: // 返回按钮
                settings.finish();
                break;
            default: // 第三方播放器
                if (!SponsorUnlock.hasValidSponsorKey(settings)) {
                    Toast.makeText(settings, "\u7b2c\u4e09\u65b9\u64ad\u653e\u5668\u4e3a\u8d5e\u52a9\u529f\u80fd\uff0c\u8bf7\u5230\u300c\u5173\u4e8e - \u8d5e\u52a9\u89e3\u9501\u300d\u5151\u6362\u6fc0\u6d3b\u7801", Toast.LENGTH_LONG).show();
                    // Without a valid key, only a long toast is shown and no dialog opens.
                    break;
                }
                // 用一个示例视频地址查询可处理视频的播放器
                Intent viewIntent = new Intent("android.intent.action.VIEW");
                viewIntent.setDataAndType(Uri.parse("http://example.com/test.mp4"), "video/*");
                // Flags 0 applies no match filtering, so the list holds every activity that
                // resolves the VIEW intent for that URL and MIME type.
                List activities = settings.getPackageManager().queryIntentActivities(viewIntent, 0);
                Dialog dialog;
                // An empty result shows a plain message dialog; its single button has a null
                // listener, so a tap only dismisses it.
                if (activities.isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(settings).setTitle("\u63d0\u793a");
                    builder.setMessage("\u672a\u627e\u5230\u53ef\u7528\u7684\u89c6\u9891\u64ad\u653e\u5668");
                    builder.setPositiveButton("\u786e\u5b9a", null);
                    dialog = builder.create();
                } else {
                    ArrayList names = new ArrayList(activities.size());
                    Iterator<ResolveInfo> iterator = activities.iterator();
                    while (iterator.hasNext()) {
                        names.add(iterator.next().loadLabel(settings.getPackageManager()).toString());
                    }
                    // Labels are collected in query order, so names[i] describes
                    // activities.get(i), which PlayerChoiceListener relies on.
                    String[] playerNames = (String[]) names.toArray(new String[0]);
                    AlertDialog.Builder builder = new AlertDialog.Builder(settings).setTitle("\u9009\u62e9\u9ed8\u8ba4\u64ad\u653e\u5668");
                    PlayerChoiceListener choiceListener = new PlayerChoiceListener(activities, settings, playerNames);
                    builder.setItems(playerNames, choiceListener);
                    DialogConfirmListener clearListener = new DialogConfirmListener(settings, 2);
                    builder.setNegativeButton("\u6e05\u9664\u9009\u62e9", clearListener);
                    dialog = builder.create();
                }
                dialog.show();
                break;
        }
    }
}
