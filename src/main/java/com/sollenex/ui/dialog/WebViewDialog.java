/*
 * Full-screen dialog that loads one url in a WebView, under a title bar with a close button and a
 * load progress bar. The constructor builds the view tree first, which also starts the load, and
 * only then attaches the dismiss listener that destroys the WebView. Link clicks are loaded back
 * into the same WebView, each finished page updates the title, and back steps through the WebView
 * history before closing the dialog.
 */
package com.sollenex.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

// ===== 万能浏览器（支持跳转更新） =====
public class WebViewDialog extends Dialog {
    private ProgressBar progressBar;

    /**
     * Assigned in buildView and read later by the WebView callbacks, onBackPressed and the dismiss
     * listener.
     */
    private WebView webView;

    private TextView tvTitle;

    public WebViewDialog(final Context context, final String url) {
        super(context);
        // buildView has to run before the dismiss listener is set, because that listener
        // dereferences webView.
        setContentView(buildView(context, url));
        if (getWindow() != null) {
            // Fills the screen, and the black window background matches the root view.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            getWindow().setBackgroundDrawableResource(android.R.color.black);
        }
        setCancelable(true);
        // Dialogs are built per page, so the WebView ends with its dialog.
        setOnDismissListener(d -> webView.destroy());
    }

    private View buildView(final Context ctx, final String url) {
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);
        // setPadding takes raw pixels, not dp.
        root.setPadding(12, 12, 12, 12);

        // ===== 顶部栏 =====
        LinearLayout topBar = new LinearLayout(ctx);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);

        tvTitle = new TextView(ctx);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setTextSize(15);
        tvTitle.setSingleLine(true);
        tvTitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the title all the space left of the close button, and
        // long titles end in an ellipsis.
        LinearLayout.LayoutParams tp =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        topBar.addView(tvTitle, tp);

        Button btnClose = new Button(ctx);
        btnClose.setText("关闭");
        btnClose.setOnClickListener(v -> dismiss());
        topBar.addView(btnClose);

        root.addView(
                topBar,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // ===== 进度条 =====
        progressBar =
                new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        root.addView(
                progressBar,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // ===== WebView =====
        webView = new WebView(ctx);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        // Replaces the default WebView user agent with a desktop Chrome string, so sites that vary
        // by agent return their desktop pages.
        s.setUserAgentString(
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko)"
                        + " Chrome/120.0.0.0 Safari/537.36");

        webView.setWebViewClient(
                new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(
                            final WebView v, final WebResourceRequest req) {
                        // A server redirect goes on in this load, so it adds no history entry.
                        if (req.isRedirect()) return false;
                        // Other navigations are loaded by this WebView itself, and returning true
                        // stops the WebView from going on with the original request.
                        v.loadUrl(req.getUrl().toString());
                        return true;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(final WebView v, final String u) {
                        // Older form of the callback with no redirect check, so every url that
                        // reaches it is loaded here.
                        v.loadUrl(u);
                        return true;
                    }

                    @Override
                    public void onPageFinished(final WebView v, final String u) {
                        // The title is set once per finished load, so during navigation it shows
                        // the previous page's title.
                        tvTitle.setText(v.getTitle());
                    }
                });
        webView.setWebChromeClient(
                new WebChromeClient() {
                    @Override
                    public void onProgressChanged(final WebView v, final int p) {
                        progressBar.setProgress(p);
                        // At 100 the bar hides, and the next load's first value below 100 shows it
                        // again.
                        progressBar.setVisibility(p < 100 ? View.VISIBLE : View.GONE);
                    }
                });

        LinearLayout.LayoutParams wp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        // Height 0 with weight 1 gives the WebView all the vertical space below the top bar and
        // the progress bar.
        root.addView(webView, wp);

        // Loading starts here, inside the constructor, before show is called.
        webView.loadUrl(url);
        return root;
    }

    @Override
    public void onBackPressed() {
        // Walks back through pages visited in this WebView; only when no history is left does the
        // default handling cancel the dialog, which fires the destroy in the dismiss listener.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
