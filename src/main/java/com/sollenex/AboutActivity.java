/*
 * Shows an about screen with the app version, a sponsor button, an update-check button and a close
 * button. onCreate inflates the layout, fills in the version and attaches the click listeners.
 * onResume then relabels the sponsor button each time the screen comes forward, using
 * SponsorUnlock.hasValidSponsorKey. The back key closes the activity.
 */
package com.sollenex;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** About screen. */
public final class AboutActivity extends AppCompatActivity {
    public static final int NO_FLAGS;

    static {
        NO_FLAGS = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // This is the fallback label when getPackageInfo throws or versionName is null; the
        // exception is swallowed so the screen still opens.
        String version = "1.0.0";
        try {
            String v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (v != null) version = v;
        } catch (Exception ignored) {
        }
        ((TextView) findViewById(R.id.aboutVersion)).setText("版本 " + version);

        Button btnDonate = (Button) findViewById(R.id.btnDonate);
        // The same listener class is used for the close button, with 1 instead of 0.
        btnDonate.setOnClickListener(new AboutClickListener(this, 0));
        Button btnUpdateCheck = (Button) findViewById(R.id.btnUpdateCheck);
        btnUpdateCheck.setOnClickListener(new ActionClickListener(btnUpdateCheck, this, 0));
        ((Button) findViewById(R.id.btnClose)).setOnClickListener(new AboutClickListener(this, 1));

        ((Button) findViewById(R.id.btnClose)).requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        Button b = (Button) findViewById(R.id.btnDonate);
        // This runs in onResume rather than onCreate, so the label catches up when the user
        // returns from another activity.
        b.setText(SponsorUnlock.hasValidSponsorKey(this) ? "已解锁 ✓" : "赞助解锁");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the ACTION_DOWN of BACK is consumed; the matching ACTION_UP still goes to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public static final class Companion {}
}
