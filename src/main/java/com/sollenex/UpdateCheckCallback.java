package com.sollenex;

import android.widget.Button;
import android.widget.Toast;

import com.sollenex.util.AppUpdate;

/**
 * Handles the result of an AppUpdate check made from the about screen. It resets the button first,
 * then shows a short toast if the fetch failed or no update exists. When an update is found, no
 * toast is shown.
 */
public final class UpdateCheckCallback implements AppUpdate.CheckCallback {
    @Override // com.sollenex.util.AppUpdate.CheckCallback
    public final void onResult(boolean hasUpdate, boolean fetchOk) {
        Button button = this.button;
        // The button is reset in every outcome, before any toast.
        button.setEnabled(true);
        button.setText("\u68c0\u67e5\u5e94\u7528\u66f4\u65b0");
        AboutActivity activity = this.activity;
        // fetchOk is tested first, so onResult(true, false) gives the failure toast even though
        // hasUpdate is true.
        if (!fetchOk) {
            // Here 0 is Toast.LENGTH_SHORT.
            Toast.makeText(activity, "\u68c0\u67e5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc", 0).show();
        } else if (!hasUpdate) {
            Toast.makeText(activity, "\u5df2\u662f\u6700\u65b0\u7248\u672c", 0).show();
        }
    }

    public UpdateCheckCallback(Button button, AboutActivity aboutActivity) {
        this.button = button;
        this.activity = aboutActivity;
    }

    public final Button button;

    public final AboutActivity activity;
}
