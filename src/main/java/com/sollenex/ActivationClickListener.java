/*
 * Handles the confirm tap of a sponsor activation dialog. It trims the typed code and checks it
 * with SponsorUnlock.verifyKey. On success it stores the key and expiry in the "settings"
 * preferences, then turns the dialog into a success view. An empty code stops with a short toast
 * before any check is made, and a failed check leaves the dialog as it is and shows a long toast.
 */
package com.sollenex;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public final class ActivationClickListener implements View.OnClickListener {
    public final EditText input;
    public final AboutActivity activity;
    public final Dialog dialog;

    public ActivationClickListener(EditText input, AboutActivity activity, Dialog dialog) {
        this.input = input;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        Context activity = this.activity;
        Dialog dialogLocal = dialog;
        // Whitespace around the typed code is dropped, so an entry of only spaces counts as empty
        // below.
        String code = kotlin.text.StringsKt.trim(input.getText().toString()).toString();
        if (code.length() == 0) {
            Toast.makeText(activity, "请输入激活码", 0).show();
            return;
        }

        SponsorUnlock.Result result = SponsorUnlock.verifyKey(code);
        boolean ok = result.ok;

        if (ok) {
            // Persist only after successful verification
            SharedPreferences.Editor editor = activity.getSharedPreferences("settings", 0).edit()
                    .putString("sponsor_key", kotlin.text.StringsKt.trim(code).toString());
            Long expirySec = result.expirySec;
            // The expiry comes back in seconds and is stored in milliseconds, so 3600 is stored as
            // 3600000; a null expiry stores 0.
            editor.putLong("sponsor_expiry", (expirySec != null ? expirySec.longValue() : 0L) * 1000L).apply();
        }

        if (ok) {
            TextView titleView = (TextView) dialogLocal.findViewById(R.id.dialog_title);
            if (titleView != null) {
                titleView.setText("✓ 解锁成功");
            }
            // Hide the input and payment views, show the success message instead
            for (Number number : kotlin.collections.CollectionsKt.listOf(
                    new Integer[]{R.id.input_container, R.id.hint_text, R.id.wechat_label,
                            R.id.wechat_qr_container, R.id.alipay_label, R.id.alipay_qr_container})) {
                // Views missing from this dialog's layout are skipped; each one found is set to
                // GONE (8) and gives up its space.
                View option = dialogLocal.findViewById(number.intValue());
                if (option == null) {
                    continue;
                } else {
                    option.setVisibility(8);
                }
            }
            View shown = dialogLocal.findViewById(R.id.msg_container);
            if (shown != null) {
                shown.setVisibility(0);
            }
            View button = (Button) dialogLocal.findViewById(R.id.btn_close);
            if (button != null) {
                // Mode 1 of DialogDismissListener only dismisses, so after success the close
                // button just closes the dialog.
                button.setOnClickListener(new DialogDismissListener(dialogLocal, 1));
            }
            Window window = dialogLocal.getWindow();
            if (window != null) {
                // Both sizes at -2 (wrap content) let the window shrink to the smaller success
                // content.
                window.setLayout(-2, -2);
            }
        } else {
            Toast.makeText(activity, "激活码无效或已过期", 1).show();
        }
    }
}
