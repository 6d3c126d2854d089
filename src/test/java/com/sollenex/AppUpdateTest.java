/*
 * Serves JSON update manifests from a local HTTP server, points the "app_update" preferences at
 * it, and drives AboutActivity's check button, the boot check and AppUpdateDialog. Together these
 * cover a normal update, a forced update, the three-day snooze and an unreachable page. A test
 * calls serve first, which starts the server and stores its address under "url"; tearDown stops it
 * again. The check answers asynchronously, so await alternates idling the main looper with polling
 * a condition until the dialog or result shows up. Wi-Fi is reported as connected before every
 * test.
 */
package com.sollenex;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.sollenex.stub.UpdatePageServer;
import com.sollenex.testing.ShadowAppSecurity;
import com.sollenex.ui.dialog.AppUpdateDialog;
import com.sollenex.util.AppUpdate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The update check (AppUpdate, AppUpdateDialog) against the update-page stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAppSecurity.class}, instrumentedPackages = {"com.sollenex"})
public class AppUpdateTest {
    // 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms, the length of a snooze started by the later
    // button.
    private static final long THREE_DAYS = 3L * 24 * 60 * 60 * 1000;
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("app_update", 0);
    private UpdatePageServer page;
    private AboutActivity about;

    @Before
    public void connectWifi() {
        // Robolectric's network infos carry no type name; a phone's connected Wi-Fi is named "WIFI".
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // mTypeName is a private field of NetworkInfo, so reflection is the only way to set it.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        // Registered under TYPE_WIFI, so a lookup by that type returns the connected info built
        // above.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    }

    @After
    public void tearDown() {
        // page is null when a test never served or, like the forced-update test, already stopped
        // it.
        if (page != null) page.stop();
    }

    private void serve(String manifest) throws Exception {
        // Port 0 lets the server bind any free port; getListeningPort reports the one it got.
        page = new UpdatePageServer(0, manifest);
        page.start();
        // The stored URL ends in a slash. commit() makes it readable by the check that starts
        // right after.
        prefs.edit().putString("url", "http://127.0.0.1:" + page.getListeningPort() + "/").commit();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Ten-second budget. Each round idles first, so messages posted by finished background
        // work run before the condition is read, then sleeps 20 ms to let other threads progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            // fail throws, which is what ends the otherwise endless loop.
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    /** Taps About's "检查应用更新" and waits for the update dialog. */
    private Dialog checkFromAboutForDialog() throws InterruptedException {
        // Kept in a field so tests can inspect About's views and started activities after the
        // dialog appears.
        about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.btnUpdateCheck).performClick();
        // Waits for the newest dialog to be an AppUpdateDialog specifically, not just any dialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof AppUpdateDialog);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void manualCheckFindsUpdateAndDownloadsApk() throws Exception {
        serve("{\"version\":\"3.2\",\"code\":30200,\"netdisk\":\"http://127.0.0.1:9/app.apk\",\"content\":\"修复问题\"}");
        Dialog dialog = checkFromAboutForDialog();
        assertEquals("发现新版本 V3.2", text(dialog, R.id.tvTitle));
        assertEquals("修复问题", text(dialog, R.id.tvNotes));
        assertEquals("稍后", text(dialog, R.id.btnLater));
        // The check button is usable again once the result dialog is up.
        assertTrue(about.findViewById(R.id.btnUpdateCheck).isEnabled());

        dialog.findViewById(R.id.btnPrimary).performClick();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // With this manifest the primary button queues exactly one DownloadManager request; the
        // forced test's link opens a browser instead.
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void forcedUpdateKeptAcrossStarts() throws Exception {
        serve("{\"version\":\"3.3\",\"code\":30300,\"force\":true,\"netdisk\":\"http://127.0.0.1:9/update\"}");
        Dialog dialog = checkFromAboutForDialog();
        assertEquals("取消", text(dialog, R.id.btnLater));
        // Not cancelable, so back presses and outside taps cannot close a forced update.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.findViewById(R.id.btnPrimary).performClick();
        Intent browser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:9/update", browser.getDataString());
        // After sending the user to the browser, a forced dialog stays open.
        assertTrue(dialog.isShowing());

        // The next start is a new process with no page to reach: the saved forced update shows again.
        page.stop();
        page = null;
        // The static flag outlives activities within one JVM; clearing it lets checkOnBoot run
        // again as it would after a real process start.
        ReflectionHelpers.setStaticField(AppUpdate.class, "sBootFired", false);
        ActivityController<AboutActivity> next = Robolectric.buildActivity(AboutActivity.class).setup();
        AppUpdate.checkOnBoot(next.get());
        // With no server running, the saved forced manifest is what appears once the new activity
        // gains window focus.
        next.windowFocusChanged(true);
        Dialog again = ShadowDialog.getLatestDialog();
        // A new dialog instance proves it was shown again rather than left over.
        assertNotSame(dialog, again);
        assertEquals("发现新版本 V3.3", text(again, R.id.tvTitle));
        assertEquals("取消", text(again, R.id.btnLater));
    }

    @Test
    public void laterSnoozesThreeDays() throws Exception {
        serve("{\"version\":\"3.2\",\"code\":30200}");
        Dialog dialog = checkFromAboutForDialog();
        dialog.findViewById(R.id.btnLater).performClick();
        assertFalse(dialog.isShowing());
        // Snoozed from the moment the dialog's dismiss message runs, which may follow a frame.
        long closed = ShadowSystem.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
        // Subtracting three days from the stored deadline gives the moment the snooze began; it
        // must fall between the dismissal and the current time.
        long from = prefs.getLong("snooze_until", 0) - THREE_DAYS;
        assertTrue(from >= closed && from <= ShadowSystem.currentTimeMillis());

        // A check that is not manual (as at start) stays silent while snoozed.
        AtomicBoolean answered = new AtomicBoolean();
        // The listener reports hasUpdate true, so await ends even though the snooze keeps a
        // non-manual check from showing any dialog.
        AppUpdate.check(false, about, (hasUpdate, fetchOk) -> answered.set(hasUpdate));
        await(answered::get);
        // Extra wait and idle so that a dialog posted late would already be the latest one before
        // the identity check.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // The dialog tells its caller of "later" once.
        AtomicInteger later = new AtomicInteger();
        // Shown directly, without a network check, with a non-forced manifest for 3.2.
        AppUpdateDialog.show(about, new AppUpdateDialog.Manifest("3.2", 30200, false, null, null, null, null, ""),
                new AppUpdateDialog.OnActionListener() {
                    @Override public void onUpdateStarted() {}
                    @Override public void onUpdateLater() { later.incrementAndGet(); }
                });
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLater).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One tap on the later button yields exactly one onUpdateLater call.
        assertEquals(1, later.get());
    }

    @Test
    public void unreachablePageFailsAndReenablesButton() throws Exception {
        int port;
        // Binding port 0 on loopback and closing the socket yields a port that has no listener, so
        // the check's connection is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        prefs.edit().putString("url", "http://127.0.0.1:" + port + "/").commit();
        about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        Button button = about.findViewById(R.id.btnUpdateCheck);
        button.performClick();
        // The button is disabled while a check is running and is re-enabled only when it finishes,
        // success or failure.
        assertFalse(button.isEnabled());
        await(button::isEnabled);
        // A failed fetch shows only a toast and never opens an update dialog.
        assertTrue(ShadowToast.showedToast("更新信息获取失败"));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AppUpdateDialog);
    }
}
