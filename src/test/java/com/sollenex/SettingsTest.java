/*
 * Robolectric tests cover the settings screen and casting into a third-party player. Each test
 * opens a fresh settings activity and clicks buttons by id, draining the main looper after each
 * click. It then checks button tints, section visibility, toasts, dialogs and the settings
 * preference file. The sponsor shadow's static paid flag is cleared before every test and set by
 * the tests that need paid features. A fake video player activity registered with the shadow
 * package manager gives the chooser and the cast path something to find, and the last test goes
 * through the main activity and a local broadcast.
 */
package com.sollenex;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollenex.testing.ShadowAppSecurity;
import com.sollenex.testing.ShadowSponsorUnlock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Play mode, the sponsor gate, the third-party player chooser and its launch. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAppSecurity.class, ShadowSponsorUnlock.class}, instrumentedPackages = {"com.sollenex"})
public class SettingsTest {
    // This is the background tint a selected mode or shader button carries, compared against the
    // default colour of its tint list.
    private static final int SELECTED = 0xFF3A7BC0;
    // This component exists only in the shadow package manager, once installVideoPlayer has run.
    private static final ComponentName PLAYER = new ComponentName("org.example.player", "org.example.player.PlayActivity");

    private final Context app = RuntimeEnvironment.getApplication();
    // This is the same preference file the activity writes, read here directly to check what was
    // saved.
    private final SharedPreferences settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);

    @Before
    public void unpaid() {
        ShadowSponsorUnlock.paid = false;
    }

    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static void click(SettingsActivity activity, int id) {
        activity.findViewById(id).performClick();
        // The looper is drained after each click so posted work and dialogs settle before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int tint(SettingsActivity activity, int id) {
        return activity.findViewById(id).getBackgroundTintList().getDefaultColor();
    }

    private void installVideoPlayer() throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The returned info is given a label and then written back with addOrUpdateActivity.
        ActivityInfo info = pm.addActivityIfNotPresent(PLAYER);
        info.nonLocalizedLabel = "Example Player";
        pm.addOrUpdateActivity(info);
        // The filter lets the activity resolve for ACTION_VIEW of http URIs with any video type.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataType("video/*");
        pm.addIntentFilterForActivity(PLAYER, filter);
    }

    @Test
    public void chosenModeIsHighlightedShowsItsSectionAndSurvivesLeaving() {
        SettingsActivity activity = open();
        // In mpv mode its button takes the selected tint, the shader section shows and the speed
        // boost button is hidden.
        click(activity, R.id.btn_mode_mpv);
        assertEquals(SELECTED, tint(activity, R.id.btn_mode_mpv));
        assertFalse(SELECTED == tint(activity, R.id.btn_mode_builtin));
        assertTrue(activity.findViewById(R.id.section_shader).isShown());
        assertFalse(activity.findViewById(R.id.btn_speed_boost).isShown());
        activity.finish();

        // A fresh activity reads the saved mode back.
        SettingsActivity again = open();
        assertEquals(SELECTED, tint(again, R.id.btn_mode_mpv));
        assertTrue(again.findViewById(R.id.section_shader).isShown());
        // Turning gravity on switches the requested orientation to sensor and saves the flag.
        click(again, R.id.btn_gravity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, again.getRequestedOrientation());
        assertTrue(settings.getBoolean("gravity_enabled", false));
    }

    @Test
    public void sponsorGateBlocksWithoutCodeAndOpensWithOne() {
        SettingsActivity activity = open();
        // There are five sponsor-only controls; each click while unpaid adds one toast, so the
        // count after index i is i+1.
        int[] gated = {R.id.btn_mode_third_party, R.id.btn_speed_boost, R.id.btn_shader_toggle, R.id.btn_shader_anime4k, R.id.btn_choose_player};
        for (int i = 0; i < gated.length; i++) {
            click(activity, gated[i]);
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertTrue(ShadowToast.getTextOfLatestToast().contains("赞助"));
        }
        // Nothing was saved: the play mode is still at its default, none of the gated keys were
        // written, and no dialog opened.
        assertEquals("builtin", settings.getString("play_mode", "builtin"));
        assertFalse(settings.contains("speed_boost") || settings.contains("shader_enabled") || settings.contains("shader_name"));
        assertNull(ShadowDialog.getLatestDialog());

        // The flag is flipped on the same activity, so the gate is checked at click time.
        ShadowSponsorUnlock.paid = true;
        click(activity, R.id.btn_speed_boost);
        assertEquals("极速播放（边下边播）: 开", ((Button) activity.findViewById(R.id.btn_speed_boost)).getText().toString());
        // Turning shaders on saves FSRCNNX_x2_8.glsl as the shader name.
        click(activity, R.id.btn_shader_toggle);
        assertEquals("FSRCNNX_x2_8.glsl", settings.getString("shader_name", null));
        // Choosing nnedi3 tints its button and changes the description text.
        click(activity, R.id.btn_shader_nnedi3);
        assertEquals(SELECTED, tint(activity, R.id.btn_shader_nnedi3));
        assertTrue(((android.widget.TextView) activity.findViewById(R.id.shader_desc)).getText().toString().startsWith("动漫"));
    }

    @Test
    public void chooserListsInstalledPlayersSavesChoiceAndClearsIt() throws Exception {
        ShadowSponsorUnlock.paid = true;
        installVideoPlayer();
        SettingsActivity activity = open();
        // Third-party mode reveals the chooser button.
        click(activity, R.id.btn_mode_third_party);
        assertTrue(activity.findViewById(R.id.btn_choose_player).isShown());

        click(activity, R.id.btn_choose_player);
        ListView players = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The dialog lists exactly the one fake player, by its label.
        assertEquals(1, players.getAdapter().getCount());
        assertEquals("Example Player", players.getAdapter().getItem(0).toString());
        // Picking it saves the package and class and renames the chooser button.
        shadowOf(players).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PLAYER.getPackageName(), settings.getString("preferred_player_pkg", null));
        assertEquals(PLAYER.getClassName(), settings.getString("preferred_player_cls", null));
        Button choose = activity.findViewById(R.id.btn_choose_player);
        assertEquals("默认播放器: Example Player", choose.getText().toString());

        // Opening the chooser again and pressing the negative button clears the saved player.
        click(activity, R.id.btn_choose_player);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(settings.getString("preferred_player_pkg", null));
        assertEquals("选择默认播放器: 未设置", choose.getText().toString());
    }

    @Test
    public void castStartsSavedPlayerAndForgetsOneThatCannotStart() throws Exception {
        ShadowSponsorUnlock.paid = true;
        installVideoPlayer();
        // checkActivities(true) makes startActivity fail for components that do not resolve, which
        // the second cast relies on.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        settings.edit().putString("play_mode", "third_party")
                .putString("preferred_player_pkg", PLAYER.getPackageName())
                .putString("preferred_player_cls", PLAYER.getClassName()).putString("preferred_player_name", "Example Player").commit();
        ActivityController<MainActivity> main = HistoryTest.startMain(new Intent());

        cast("http://127.0.0.1:9/one.mp4");
        // The cast starts the saved component with the cast URL as its data.
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PLAYER, started.getComponent());
        assertEquals("http://127.0.0.1:9/one.mp4", started.getDataString());

        // With a class that does not exist, the launch fails, the saved player is forgotten and a
        // toast asks for a choice.
        settings.edit().putString("preferred_player_cls", "org.example.player.Gone").commit();
        cast("http://127.0.0.1:9/two.mp4");
        assertNull(settings.getString("preferred_player_pkg", null));
        assertEquals("未设置默认播放器，请先在设置中选择", ShadowToast.getTextOfLatestToast());
        main.pause().stop().destroy();
        // A new settings screen shows that no player is set.
        assertEquals("选择默认播放器: 未设置", ((Button) open().findViewById(R.id.btn_choose_player)).getText().toString());
    }

    private void cast(String url) {
        // This static field belongs to PlayerManager and is reset before every broadcast, so a
        // previous cast's value does not carry over.
        PlayerManager.lastLaunchTime = -100_000L;
        Intent received = new Intent("com.videocast.URL_RECEIVED").putExtra("video_url", url);
        // The intent goes through LocalBroadcastManager, so only receivers registered in this app
        // get it, and idle() delivers it on the main looper.
        LocalBroadcastManager.getInstance(app).sendBroadcast(received);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
