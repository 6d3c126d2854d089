package com.sollenex.start;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollenex.HttpServerService;
import com.sollenex.MainActivity;
import com.sollenex.testing.TestNet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on its Robolectric host (run only by the README's start command, never by the
 * normal test run): shows MainActivity, prints what the screen shows, then keeps the cast servers
 * on 8970 and 8971 serving for -Dstart.seconds seconds. The integrity check runs as in the real app.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        TestNet.useLoopbackWifi();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the main-thread work posted in the first 200 ms of shadow time, so a dialog shown
        // at start exists before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("== screen ==");
        // A showing dialog covers the activity, so only the dialog's text is printed.
        if (dialog != null && dialog.isShowing()) {
            print(dialog.getWindow().getDecorView());
        } else {
            print(controller.get().getWindow().getDecorView());
        }
        ServiceController<HttpServerService> service = TestNet.startRequestedService();
        long seconds = Long.getLong("start.seconds", 30L);
        System.out.println("== serving on http://127.0.0.1:8970 (DLNA on 8971) for " + seconds + " s ==");
        long end = System.currentTimeMillis() + seconds * 1000;
        try {
            while (System.currentTimeMillis() < end) {
                // The main looper only runs when idled here, so the posted work of the service and
                // activity runs about every 100 ms.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
        } finally {
            service.destroy();
            controller.pause().stop().destroy();
        }
    }

    private static void print(View view) {
        // A hidden view's whole subtree is skipped, even children that are themselves visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
