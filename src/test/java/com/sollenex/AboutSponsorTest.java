/*
 * Drives the real MainActivity and AboutActivity under Robolectric to check three gates. An
 * unsigned build shows a blocking dialog whose only button ends the activity. SponsorUnlock
 * refuses codes that are malformed or not signed by the app key. About's sponsor dialog turns away
 * blank or wrong codes and leaves the "settings" preferences exactly as they were.
 */
package com.sollenex;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The integrity check (AppSecurity, not passed here), the sponsor check and About's sponsor dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.sollenex"})
public class AboutSponsorTest {
    // Robolectric sets up a fresh application per test, so preferences written in one test do not
    // reach the others.
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void unsignedBuildShowsIntegrityDialogThatFinishes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        // The integrity dialog is already up once create() returns, so it is the latest dialog
        // Robolectric recorded.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button exit = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("退出", exit.getText().toString());
        exit.performClick();
        // The AlertDialog button delivers its click through a handler message; idling the main
        // looper runs it, so finish() has been called before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void malformedOrUnsignedCodeRefused() {
        // URL-safe Base64 with no line breaks and no '=' padding, used for both dot-separated
        // parts of the forged code.
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        // A well-formed code whose signature is not the app key's.
        String forged = Base64.encodeToString("t2:".getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(new byte[70], flags);
        // verifyKey answers with a result whose ok flag is false both for a well-formed code with
        // a wrong signature and for "ABCD", which has no dot-separated parts at all.
        assertFalse(SponsorUnlock.verifyKey(forged).ok);
        assertFalse(SponsorUnlock.verifyKey("ABCD").ok);
    }

    @Test
    public void noValidSponsorKeyWithoutStoredCode() {
        assertFalse(SponsorUnlock.hasValidSponsorKey(app));
    }

    @Test
    public void sponsorDialogRefusesWrongCodeAndStoresNothing() {
        SharedPreferences settings = app.getSharedPreferences("settings", 0);
        // commit() writes synchronously, so the activity built next already sees OLD as the stored
        // code.
        settings.edit().putString("sponsor_key", "OLD").commit();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("版本 3.1", ((TextView) about.findViewById(R.id.aboutVersion)).getText().toString());
        TextView donate = about.findViewById(R.id.btnDonate);
        assertEquals("赞助解锁", donate.getText().toString());

        donate.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText key = dialog.findViewById(R.id.et_key);
        // The dialog opens pre-filled with the code already stored.
        assertEquals("OLD", key.getText().toString());
        // A whitespace-only entry counts as empty and gets the prompt toast, not the invalid-code
        // one.
        key.setText(" ");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals("请输入激活码", ShadowToast.getTextOfLatestToast());
        key.setText("WRONG.CODE");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals("激活码无效或已过期", ShadowToast.getTextOfLatestToast());
        // A refused code leaves the old value in place and writes no expiry entry.
        assertEquals("OLD", settings.getString("sponsor_key", null));
        assertFalse(settings.contains("sponsor_expiry"));

        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        about.findViewById(R.id.btnClose).performClick();
        assertTrue(about.isFinishing());
    }
}
