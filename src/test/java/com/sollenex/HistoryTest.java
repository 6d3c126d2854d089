/*
 * Exercises HistoryManager directly and through HistoryActivity. Tapping a row sends an intent to
 * MainActivity, which starts PlayerActivity with the saved URL, title and position. The delete and
 * clear buttons act only after their confirm dialog. The list keeps the 20 newest entries and
 * moves a repeated URL to the top. A position is kept only when a duration was recorded.
 * openWithThreeEntries adds A, B and C in that order, so with newest first the list shows C, B, A
 * and B is the middle row.
 */
package com.sollenex;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sollenex.testing.ShadowAppSecurity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The history screen (replay, delete, clear) and HistoryManager's rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAppSecurity.class}, instrumentedPackages = {"com.sollenex"})
public class HistoryTest {
    private static final String A = "http://127.0.0.1:9/a.mp4";
    private static final String B = "http://127.0.0.1:9/b.mp4";
    private static final String C = "http://127.0.0.1:9/c.mp4";

    private final Context app = RuntimeEnvironment.getApplication();
    private final HistoryManager history = new HistoryManager(app);

    private HistoryActivity openWithThreeEntries() {
        // Only B has a duration, so only B keeps a position: 65,000 of 600,000 ms. C has an empty
        // title.
        history.addEntry(A, "Alpha", 0L, 0L);
        history.addEntry(B, "Bravo", 65_000L, 600_000L);
        history.addEntry(C, "", 0L, 0L);
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // Rows are direct children of the list view, so the child count equals the number of
        // entries.
        assertEquals(3, list(activity).getChildCount());
        return activity;
    }

    private static ViewGroup list(HistoryActivity activity) {
        return activity.findViewById(R.id.history_list);
    }

    private static void confirmLatestDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts MainActivity with its update check off and its permissions granted, so nothing else is started. */
    static ActivityController<MainActivity> startMain(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        // Disables the update check and grants the permissions MainActivity asks for, so it starts
        // only the player.
        app.getSharedPreferences("app_update", Context.MODE_PRIVATE).edit().putBoolean("enabled", false).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE");
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void tapOnRowReplaysThroughMainActivityFromResumePosition() {
        HistoryActivity activity = openWithThreeEntries();
        // Row 1 is B, because C was added last and sits at the top.
        View row = list(activity).getChildAt(1);
        assertEquals("Bravo", ((TextView) row.findViewById(R.id.history_item_title)).getText().toString());
        row.performClick();
        Intent toMain = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());

        // The row's intent is handed to a real MainActivity, which opens the player itself.
        ActivityController<MainActivity> main = startMain(toMain);
        Intent toPlayer = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), toPlayer.getComponent().getClassName());
        assertEquals(B, toPlayer.getStringExtra("play_url"));
        assertEquals("Bravo", toPlayer.getStringExtra("play_title"));
        assertEquals(65_000L, toPlayer.getLongExtra("play_position", -1));
        main.pause().stop().destroy();
    }

    @Test
    public void deleteAfterConfirmLeavesTwoRowsAndForgetsPosition() {
        HistoryActivity activity = openWithThreeEntries();
        list(activity).getChildAt(1).findViewById(R.id.history_item_delete).performClick();
        confirmLatestDialog();
        assertEquals(2, list(activity).getChildCount());
        // After deletion getPosition answers 0, and the durations map no longer holds B.
        assertEquals(0L, history.getPosition(B));
        assertFalse(history.loadDurations().containsKey(B));
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearSaysSoWhenEmptyAndEmptiesListAfterConfirm() {
        // With no history, the empty view shows and clear gives a toast without opening a confirm
        // dialog.
        HistoryActivity empty = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.history_empty).getVisibility());
        empty.findViewById(R.id.btn_history_clear).performClick();
        assertEquals("暂无历史记录", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        HistoryActivity activity = openWithThreeEntries();
        activity.findViewById(R.id.btn_history_clear).performClick();
        confirmLatestDialog();
        assertEquals(0, list(activity).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.history_empty).getVisibility());
        assertEquals(0L, history.getPosition(B));
    }

    @Test
    public void keepsTwentyNewestAndMovesRepeatedUrlToTop() {
        // Adds 21 entries, 0 through 20; with a cap of 20 the oldest, 0, is dropped.
        for (int i = 0; i < 21; i++) {
            history.addEntry("http://127.0.0.1:9/" + i + ".mp4", "v" + i, 0L, 0L);
        }
        // Re-adding 5 moves it to the top, giving again, v20…v6, v4…v1: 1 + 15 + 4 = 20 entries,
        // so index 19 is v1.
        history.addEntry("http://127.0.0.1:9/5.mp4", "again", 0L, 0L);
        List<HistoryManager.HistoryEntry> entries = history.loadEntries();
        assertEquals(20, entries.size());
        assertEquals("again", entries.get(0).title);
        assertEquals("v20", entries.get(1).title);
        assertEquals("v1", entries.get(19).title);
        for (HistoryManager.HistoryEntry e : entries) {
            assertFalse(e.url.endsWith("/0.mp4"));
        }
    }

    @Test
    public void positionIsKeptOnlyWithDuration() {
        // A duration of 0 drops the 5000 ms position, so A reads back as 0.
        history.addEntry(A, "Alpha", 5_000L, 0L);
        history.addEntry(B, "Bravo", 5_000L, 60_000L);
        assertEquals(0L, history.getPosition(A));
        // Index 1 is A, since B was added after it and sits at the top.
        assertEquals(0L, history.loadEntries().get(1).positionMs);
        assertEquals(5_000L, history.getPosition(B));
        assertEquals(5_000L, history.loadEntries().get(0).positionMs);
    }
}
