package com.sollenex;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sollenex.testing.ShadowSponsorUnlock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The integrity check (AppSecurity, not passed here), the sponsor check and About's sponsor dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSponsorUnlock.class}, instrumentedPackages = {"com.sollenex"})
public class AboutSponsorTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void unpaid() {
        ShadowSponsorUnlock.paid = false; // a static that other test classes may leave set
    }

    /** Signs with a throwaway key of this test only; the app's own key has no private half anywhere. */
    private static String sign(KeyPair pair, String content) throws Exception {
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(pair.getPrivate());
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        s.update(bytes);
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return Base64.encodeToString(bytes, flags) + "." + Base64.encodeToString(s.sign(), flags);
    }

    @Test
    public void unsignedBuildShowsIntegrityDialogThatFinishes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button exit = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("退出", exit.getText().toString());
        exit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void wrongOrExpiredCodeRefused() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(256);
        KeyPair testKey = gen.generateKeyPair();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the app's clock under Robolectric starts at 0
        long nowSec = System.currentTimeMillis() / 1000L;
        String live = sign(testKey, "t1:" + (nowSec + 3600));
        SponsorUnlock.Result underTestKey = SponsorUnlock.verifyKey(live, testKey.getPublic());
        assertTrue(underTestKey.ok);
        assertEquals(Long.valueOf(nowSec + 3600), underTestKey.expirySec);
        assertFalse(SponsorUnlock.verifyKey(sign(testKey, "t1:" + (nowSec - 60)), testKey.getPublic()).ok);
        // The app's key refuses a code signed by any other key, and a malformed one.
        assertFalse(SponsorUnlock.verifyKey(live).ok);
        assertFalse(SponsorUnlock.verifyKey("ABCD").ok);
    }

    @Test
    public void noValidSponsorKeyWithoutStoredCode() {
        assertFalse(SponsorUnlock.hasValidSponsorKey(app));
    }

    @Test
    public void sponsorDialogRefusesWrongCodeAndStoresNothing() {
        SharedPreferences settings = app.getSharedPreferences("settings", 0);
        settings.edit().putString("sponsor_key", "OLD").commit();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("版本 3.1", ((TextView) about.findViewById(R.id.aboutVersion)).getText().toString());
        TextView donate = about.findViewById(R.id.btnDonate);
        assertEquals("赞助解锁", donate.getText().toString());

        donate.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText key = dialog.findViewById(R.id.et_key);
        assertEquals("OLD", key.getText().toString());
        key.setText(" ");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals("请输入激活码", ShadowToast.getTextOfLatestToast());
        key.setText("WRONG.CODE");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals("激活码无效或已过期", ShadowToast.getTextOfLatestToast());
        assertEquals("OLD", settings.getString("sponsor_key", null));
        assertFalse(settings.contains("sponsor_expiry"));

        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        about.findViewById(R.id.btnClose).performClick();
        assertTrue(about.isFinishing());
    }
}
