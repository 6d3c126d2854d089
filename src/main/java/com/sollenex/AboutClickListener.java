/*
 * Handles clicks on the about screen. Index 0 builds a sized dialog showing the saved key for
 * editing, and any other index finishes the activity. The dialog's confirm button goes to
 * ActivationClickListener, which gets the edit field, the activity and the dialog; its cancel
 * button goes to DialogDismissListener.
 */
package com.sollenex;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/** 关于页点击回调（赞助解锁对话框与返回）。用 case 分发。 */
public final class AboutClickListener implements View.OnClickListener {
    /**
     * Set once by the constructor; only 0 opens the dialog, and every other value takes the
     * default branch.
     */
    public final int index;
    public final AboutActivity activity;

    public AboutClickListener(AboutActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override public final void onClick(View view) {
        AboutActivity about = activity;
        switch (index) {
            case 0: // 赞助解锁对话框
                Dialog dialog = new Dialog(about);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_sponsor);
                Window window = dialog.getWindow();
                if (window != null) {
                    // Clears the default dialog window background, so only the content view's own
                    // backgrounds are drawn.
                    window.setBackgroundDrawableResource(android.R.color.transparent);
                }
                float density = about.getResources().getDisplayMetrics().density;
                final float TEXT_PAD_DP = 48f;
                float padPx = TEXT_PAD_DP * density;
                TextView textView = dialog.findViewById(R.id.tv_dialog_title);
                TextView descTextView = dialog.findViewById(R.id.tv_dialog_qrcode_desc);
                ImageView imageView = dialog.findViewById(R.id.iv_dialog_qrcode);
                if (textView != null) {
                    // measure(0, 0) passes UNSPECIFIED specs, so each view reports its natural
                    // width before layout; a view missing from the layout counts as width 0.
                    textView.measure(0, 0);
                }
                if (descTextView != null) {
                    descTextView.measure(0, 0);
                }
                if (imageView != null) {
                    imageView.measure(0, 0);
                }
                int max = Math.max(textView != null ? textView.getMeasuredWidth() : 0, Math.max(descTextView != null ? descTextView.getMeasuredWidth() : 0, imageView != null ? imageView.getMeasuredWidth() : 0));
                // Widest view plus 48dp, capped at 92% of screen width, then raised to at least
                // 260dp. At density 2 on a 1080px screen, a 300px view gives 396px, the cap is
                // 993px and the floor 520px, so 520px is used; the floor is applied last and wins
                // on very narrow screens.
                int calculatedWidth = (int) (max + padPx);
                int maxWidth = (int) (about.getResources().getDisplayMetrics().widthPixels * 0.92f);
                if (calculatedWidth > maxWidth) {
                    calculatedWidth = maxWidth;
                }
                final float DIALOG_MIN_DP = 260f;
                int minDialogWidth = (int) (DIALOG_MIN_DP * density);
                if (calculatedWidth < minDialogWidth) {
                    calculatedWidth = minDialogWidth;
                }
                Window window2 = dialog.getWindow();
                if (window2 != null) {
                    // -2 is WRAP_CONTENT, so the height follows the content while the width is
                    // fixed.
                    window2.setLayout(calculatedWidth, -2);
                }
                EditText createEdit = dialog.findViewById(R.id.et_key);
                // Prefills the field with sponsor_key from the settings preferences, or empty, and
                // moves the cursor to its end.
                createEdit.setText(about.getSharedPreferences("settings", 0).getString("sponsor_key", ""));
                createEdit.setSelection(createEdit.getText().length());
                Button btnTest = dialog.findViewById(R.id.btn_ok);
                btnTest.setOnClickListener(new ActivationClickListener(createEdit, about, dialog));
                Button btnCancel = dialog.findViewById(R.id.btn_cancel);
                btnCancel.setOnClickListener(new DialogDismissListener(dialog, 0));
                dialog.show();
                break;
            default: // 返回按钮
                about.finish();
                break;
        }
    }
}
