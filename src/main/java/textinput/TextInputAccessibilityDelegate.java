package textinput;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import textinput.v_2;
import j0.m_2;
import k.i1_2;

public final class TextInputAccessibilityDelegate extends i0.c_2 {
    public final TextInputLayout textInputLayout;

    public TextInputAccessibilityDelegate(TextInputLayout textInputLayout) {
        this.textInputLayout = textInputLayout;
    }

    @Override // i0.c_2
    public final void d(View view, m_2 info) {
        AccessibilityNodeInfo nodeInfo = info.a;
        // The base delegate fills the node first, so every setter below overrides its defaults.
        this.a_3.onInitializeAccessibilityNodeInfo(view, nodeInfo);
        TextInputLayout textInputLayout = this.textInputLayout;
        EditText editText = textInputLayout.getEditText();
        CharSequence text;
        if (editText != null) {
            text = editText.getText();
        } else {
            text = null;
        }
        CharSequence hint = textInputLayout.getHint();
        CharSequence error = textInputLayout.getError();
        CharSequence placeholderText = textInputLayout.getPlaceholderText();
        int counterMaxLength = textInputLayout.getCounterMaxLength();
        CharSequence counterOverflowDescription = textInputLayout.getCounterOverflowDescription();
        boolean textEmpty = TextUtils.isEmpty(text);
        boolean hasText = !textEmpty;
        boolean hasHint = !TextUtils.isEmpty(hint);
        boolean appendPlaceholder = !textInputLayout.t0;
        boolean errorEmpty = TextUtils.isEmpty(error);
        boolean showError;
        if (errorEmpty && TextUtils.isEmpty(counterOverflowDescription)) {
            showError = false;
        } else {
            showError = true;
        }
        String hintText;
        if (hasHint) {
            hintText = hint.toString();
        } else {
            hintText = "";
        }
        v_2 indicatorViewHolder = textInputLayout.b;
        View labelView = indicatorViewHolder.b;
        // 0 is View.VISIBLE. A visible label view labels this node and is read before it;
        // otherwise traversal follows the other indicator view.
        if (labelView.getVisibility() == 0) {
            nodeInfo.setLabelFor(labelView);
            nodeInfo.setTraversalAfter(labelView);
        } else {
            nodeInfo.setTraversalAfter(indicatorViewHolder.d);
        }
        // Priority is entered text, then hint, then placeholder. The placeholder is combined with
        // the hint only while no text is entered.
        if (hasText) {
            info.j(text);
        } else if (!TextUtils.isEmpty(hintText)) {
            info.j(hintText);
            if (appendPlaceholder && placeholderText != null) {
                info.j(hintText + ", " + placeholderText);
            }
        } else if (placeholderText != null) {
            info.j(placeholderText);
        }
        if (!TextUtils.isEmpty(hintText)) {
            int sdkInt = Build.VERSION.SDK_INT;
            // setShowingHintText exists only from API 26, so older releases take the fallback
            // calls.
            if (sdkInt >= 26) {
                info.i(hintText);
            } else {
                info.j(hasText ? text + ", " + hintText : hintText);
            }
            if (sdkInt >= 26) {
                nodeInfo.setShowingHintText(textEmpty);
            } else {
                info.h(4, textEmpty);
            }
        }
        // The max length is reported only when the text is exactly at the counter limit. With a
        // limit of 10, 10 characters report 10, while 9 characters or null text report -1.
        if (text == null || text.length() != counterMaxLength) {
            counterMaxLength = -1;
        }
        nodeInfo.setMaxTextLength(counterMaxLength);
        // An explicit error wins. The counter overflow description is used only when the error is
        // empty.
        if (showError) {
            if (errorEmpty) {
                error = counterOverflowDescription;
            }
            nodeInfo.setError(error);
        }
        i1_2 labelTextView = textInputLayout.j.y;
        if (labelTextView != null) {
            // Runs after the earlier setLabelFor, so when present this view replaces that label
            // target.
            nodeInfo.setLabelFor(labelTextView);
        }
        textInputLayout.c.b().n(info);
    }

    @Override // i0.c_2
    public final void e(View view, AccessibilityEvent accessibilityEvent) {
        // Default event population runs before the end-icon delegate adds its part.
        super.e(view, accessibilityEvent);
        this.textInputLayout.c.b().o(accessibilityEvent);
    }
}
