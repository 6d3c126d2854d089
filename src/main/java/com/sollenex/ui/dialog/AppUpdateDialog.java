/*
 * Shows an update prompt built from a Manifest and routes each button to one action: launching
 * WeChat, opening the update url, opening a backup url, or leaving. onCreate attaches
 * DialogClickListener objects whose index picks one of the static on...Clicked entry points, and
 * those call the private helpers. The update url goes to downloadApk when its path ends in .apk,
 * and that may fall back to the in-app WebViewDialog; any other url goes to the system browser. In
 * force mode the action helpers leave the dialog open, and the later button and back key end the
 * process. In normal mode the helpers report onUpdateStarted and then dismiss, and each dismiss
 * reports onUpdateLater through the dismiss listener.
 */
package com.sollenex.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sollenex.R;

/**
 * 应用内更新弹窗（支持强制更新模式）
 *
 * <p>强制更新（forceUpdate = true）： • 不可取消（setCancelable(false)） •
 * 「稍后」按钮改为「取消」，点击即退出应用 • 拦截返回键 → 直接退出应用
 */
public class AppUpdateDialog extends Dialog {

    // ===== 数据 =====
    private final Manifest manifest;
    /**
     * May be null; every call site checks it before calling it.
     */
    private final OnActionListener listener;
    /**
     * Context for toasts, intents, the download service and WebViewDialog, and the activity
     * finished by exitApp.
     */
    private final Activity activity;

    // ===== 按钮点击入口（供 DialogClickListener 调用） =====
    public static void onWechatClicked(final AppUpdateDialog dialog, final View view) {
        dialog.launchWechat();
    }

    public static void onBackupUrlClicked(final AppUpdateDialog dialog, final View view) {
        // Passes backupUrl as it is; openSystemBrowser answers null or empty with a toast.
        dialog.openSystemBrowser(dialog.manifest.backupUrl);
    }

    /**
     * Bound to btnLater (index 3). In force mode it exits the whole app instead of dismissing.
     */
    public static void onLaterButtonClicked(final AppUpdateDialog dialog, final View view) {
        if (dialog.manifest.forceUpdate) {
            dialog.exitApp();
        } else {
            // The dismiss listener reports onUpdateLater.
            dialog.dismiss();
        }
    }

    public static void onUpdateUrlClicked(final AppUpdateDialog dialog, final View view) {
        // Only a url whose path, ignoring case, query and fragment, ends in .apk is downloaded;
        // anything else, null included, goes to the system browser.
        if (dialog.isDirectApkLink(dialog.manifest.url)) dialog.downloadApk(dialog.manifest.url);
        else dialog.openSystemBrowser(dialog.manifest.url);
    }

    // ===== 构造 =====
    public AppUpdateDialog(
            final Activity activity, final Manifest manifest, final OnActionListener listener) {
        super(activity);
        this.activity = activity;
        this.manifest = manifest;
        this.listener = listener;
    }

    // ===== 外部入口 =====
    public static void show(
            final Activity activity, final Manifest manifest, final OnActionListener listener) {
        // Builds a new dialog on each call; nothing tracks one already showing, so two calls show
        // two dialogs.
        new AppUpdateDialog(activity, manifest, listener).show();
    }

    // ===== 动作回调 =====
    public interface OnActionListener {
        void onUpdateStarted(); // 已开始更新（下载、跳转等）

        /**
         * Reached only from the dismiss listener, and only when forceUpdate is false.
         */
        void onUpdateLater(); // 稍后更新或弹窗关闭
    }

    // ===== 绑定点击监听 =====
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_app_update);

        // ===== 窗口尺寸与背景 =====
        if (getWindow() != null) {
            // 宽度为屏幕的 90%
            int width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.9F);
            // Example: a display 1080 pixels wide gives (int)(1080 * 0.9) = 972 pixels; the height
            // follows the content.
            getWindow()
                    .setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

            // 背景透明
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // 接收弹窗外部的触摸事件（配合 onTouchEvent 中的 ACTION_OUTSIDE）
            getWindow()
                    .addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH); // 关联 (1 << 18)
        }

        // ===== 1. 提前定义界面控件变量 =====
        TextView tvTitle = findViewById(R.id.tvTitle);
        TextView tvNotes = findViewById(R.id.tvNotes);
        final Button btnPrimary = findViewById(R.id.btnPrimary);
        Button btnLater = findViewById(R.id.btnLater);
        // btnBackup is the only view checked for null below.
        Button btnBackup = findViewById(R.id.btnBackup);

        // 设置标题
        String displayVersion =
                manifest.versionName != null ? manifest.versionName : String.valueOf(manifest.versionCode);
        // versionName wins when non-null; otherwise the numeric code is shown, so versionCode 42
        // gives the suffix V42.
        tvTitle.setText("发现新版本 V" + displayVersion);

        // 设置说明
        tvNotes.setText(manifest.notes);

        // Outside taps never cancel, in either mode; onTouchEvent turns them into a toast instead.
        setCanceledOnTouchOutside(false); // 禁掉点黑边

        // 强制更新和取消更新
        boolean isForce = manifest.forceUpdate;
        // In force mode the back key is also caught in onKeyDown, and a click on btnLater exits
        // through onLaterButtonClicked.
        if (isForce) {
            setCancelable(false); // 禁掉返回键
            btnLater.setText("取消"); // 强制更新改成退出
        } else {
            setCancelable(true);
            btnLater.setText("稍后");
        }

        // 4.1微信公众号渠道
        if ("wechat".equalsIgnoreCase(manifest.channel)) {
            // A null or unknown channel falls to the update-address branch. Calling equalsIgnoreCase
            // on the literal tolerates a null channel.
            btnPrimary.setText("跳转微信公众号更新");
            // Index 0 routes clicks to onWechatClicked; on this branch btnBackup keeps whatever
            // visibility the layout gives it.
            btnPrimary.setOnClickListener(new DialogClickListener(this, 0));
        } else { // 4.2其他渠道：apk 直链下载，其他更新地址用系统浏览器打开
            btnPrimary.setText("更新地址");
            // Index 1 routes clicks to onUpdateUrlClicked.
            btnPrimary.setOnClickListener(new DialogClickListener(this, 1));
            // 4.3备用地址（非微信渠道且配了 backupUrl 时显示备用按钮）
            if (btnBackup != null) {
                // Null and empty both hide the button, so its index 2 clicks only come with a
                // non-empty backupUrl.
                if (manifest.backupUrl != null && !manifest.backupUrl.isEmpty()) {
                    btnBackup.setVisibility(android.view.View.VISIBLE);
                    btnBackup.setOnClickListener(new DialogClickListener(this, 2));
                } else {
                    btnBackup.setVisibility(android.view.View.GONE);
                }
            }
        }

        // 6.按钮定义
        btnLater.setOnClickListener(new DialogClickListener(this, 3));

        // 7.获取焦点
        if (getWindow() != null) {
            // 监听窗口焦点变化，在窗口获得焦点后再请求焦点
            getWindow()
                    .getDecorView()
                    .getViewTreeObserver()
                    .addOnWindowFocusChangeListener(
                            new ViewTreeObserver.OnWindowFocusChangeListener() {
                                @Override
                                public void onWindowFocusChanged(boolean hasFocus) {
                                    if (hasFocus) {
                                        // 仅在按钮可聚焦时请求焦点
                                        if (btnPrimary.isFocusable()) {
                                            // The listener removes itself only after this request,
                                            // so while btnPrimary is not focusable it stays
                                            // attached and retries on each later focus gain.
                                            btnPrimary.requestFocus();
                                            // 移除监听，避免浪费性能
                                            getWindow()
                                                    .getDecorView()
                                                    .getViewTreeObserver()
                                                    .removeOnWindowFocusChangeListener(this);
                                        }
                                    }
                                }
                            });
        }

        // ===== 8. 弹窗关闭时触发 =====
        setOnDismissListener(
                dialogInterface -> {
                    // 只有在非强制模式下，弹窗关闭才回调“稍后”
                    if (!manifest.forceUpdate) {
                        // Runs for every dismiss in normal mode, including those the action
                        // helpers make right after onUpdateStarted, so the listener then receives
                        // both callbacks.
                        if (listener != null) {
                            listener.onUpdateLater();
                        }
                    }
                });
    }

    // ===== 4.下载APK =====
    private void downloadApk(final String url) {
        // Below Android 10 the url opens in the WebView dialog. From Android 10 it goes to
        // DownloadManager as Download/sollenex-update.apk. Any exception falls back to the WebView
        // with a toast.
        try {
            // 方案一：Android 9 及以下 → 优先 WebView
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                openWebView(url);
                return;
            }

            // 方案二：Android 10+ → 后台下载
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) {
                openWebView(url); // 系统无下载器，兜底 WebView
                return;
            }

            // Any exception from building or enqueuing the request lands in the catch below and
            // falls back to the WebView.
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            // The file name is fixed, so every update download aims at the same path in the public
            // Download directory.
            req.setDestinationInExternalPublicDir("Download", "sollenex-update.apk");
            req.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setMimeType("application/vnd.android.package-archive");
            req.setTitle("幕桥更新包");
            req.setDescription("正在下载更新包...");

            dm.enqueue(req);
            Toast.makeText(activity, "已开始下载更新包，请在通知栏查看", Toast.LENGTH_LONG).show();

            // The update counts as started once the request is queued, not when the file arrives.
            if (listener != null) listener.onUpdateStarted();

            // In force mode the dialog stays up while the download runs, so the user cannot get
            // past it.
            if (!manifest.forceUpdate) dismiss();

        } catch (Exception e) {
            // If e.getMessage() is null, string concatenation makes the toast end in "null".
            Toast.makeText(activity, "下载失败，改用内置浏览器：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            openWebView(url);
        }
    }

    // ===== 4.2 遥控器返回键 / 物理返回键 =====
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Consumed only in force mode; in normal mode the key goes on to the default Dialog
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && manifest.forceUpdate) {
            exitApp(); // 直接退出
            return true; // 消费事件
        }
        return super.onKeyDown(keyCode, event);
    }

    // ===== 退出逻辑 =====
    private void exitApp() {
        // 1. 持有 activity 引用，不要立刻砍断
        final Activity act = activity;

        // 2. 关闭弹窗（此时 activity 仍有效）
        dismiss();

        // 3. 关掉全部 Activity
        if (act != null) {
            // The dismiss just before this fires the dismiss listener, which reports nothing in
            // force mode; finishAffinity then closes this activity and those below it in the task
            // that share its affinity.
            act.finishAffinity();
        }

        // 4. 彻底干掉进程
        android.os.Process.killProcess(android.os.Process.myPid());
        // Runs only if the process is still alive after killProcess.
        System.exit(0);
    }

    // ===== 4.2 点击弹窗外部区域 =====
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // ACTION_OUTSIDE arrives only because onCreate set FLAG_WATCH_OUTSIDE_TOUCH; the toast
        // appears in both modes and the event is consumed.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            Toast.makeText(activity, "更新才有更好的体验", Toast.LENGTH_SHORT).show();
            return true;
        }
        return super.onTouchEvent(event);
    }
    // ===== 4.3 判断是否是apk链接 =====
    private boolean isDirectApkLink(final String url) {
        // Null or empty is never treated as a direct link.
        if (url == null || url.isEmpty()) return false;
        String clean = url.toLowerCase();
        // Example: "files/App.APK?v=2#top" is lowercased, the query cut leaves "files/app.apk",
        // and it matches; "app.apk/page" does not.
        int q = clean.indexOf('?');
        if (q >= 0) clean = clean.substring(0, q);
        int h = clean.indexOf('#');
        // This cut handles urls that have a '#' but no '?'; when '#' comes before '?', the query
        // cut has already left "#..." for it to remove.
        if (h >= 0) clean = clean.substring(0, h);
        return clean.endsWith(".apk");
    }

    // ===== 备用地址 / 系统默认浏览器 =====
    private void openSystemBrowser(final String url) {
        // Null or empty stops here with a toast, and no intent is built.
        if (url == null || url.isEmpty()) {
            Toast.makeText(activity, "未配置备用更新地址", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Neither outcome dismisses the dialog or reports onUpdateStarted, so the prompt stays
            // up behind the browser.
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // If no app can handle the url, startActivity throws and the catch shows a toast.
            activity.startActivity(it);
        } catch (Exception e) {
            Toast.makeText(activity, "无法打开系统浏览器：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // ===== 5.跳微信公众号（仅启动微信，不打开聊天） =====
    private void launchWechat() {
        try {
            String wechatPackage = "com.tencent.mm"; // 微信包名
            Intent launchIntent =
                    activity.getPackageManager().getLaunchIntentForPackage(wechatPackage);
            // A null intent, meaning that package has no launcher entry, gives the same toast as
            // an exception.
            if (launchIntent != null) {
                // 启动微信首页（不进任何聊天页）
                if (manifest.forceUpdate) {
                    activity.startActivity(launchIntent); // 强制更新时，不触发dismiss 以及回调
                } else {
                    // The callback fires before the launch, and the dismiss after it then reports
                    // onUpdateLater through the dismiss listener.
                    if (listener != null) listener.onUpdateStarted();
                    activity.startActivity(launchIntent);
                    dismiss();
                }
            } else {
                Toast.makeText(activity, "未安装微信", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            Toast.makeText(activity, "未安装微信", Toast.LENGTH_SHORT).show();
        }
    }

    // ===== 内置 WebView 打开更新地址 =====
    private void openWebView(final String url) {
        if (url == null || url.isEmpty()) {
            Toast.makeText(activity, "未配置更新地址", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Force mode stacks the WebViewDialog over this dialog without dismissing it, so
            // closing the browser returns to the update prompt.
            if (manifest.forceUpdate) {
                new WebViewDialog(activity, url).show();
            } else {
                if (listener != null) listener.onUpdateStarted();
                new WebViewDialog(activity, url).show();
                dismiss();
            }

        } catch (Exception e) {
            Toast.makeText(activity, "无法打开：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // ===== 数据类型 =====
    public static class Manifest {

        public final String versionName;

        /**
         * Shown in the title only when versionName is null.
         */
        public final int versionCode;

        /**
         * Read at each decision point; the field is final, so the whole dialog follows one value
         * for its lifetime.
         */
        public final boolean forceUpdate;

        /**
         * Compared with "wechat" ignoring case; any other value, null included, selects the url
         * flow.
         */
        public final String channel; // 渠道，wechat 为微信公众号

        public final String url; // 更新地址

        /**
         * Offered as a button only outside the wechat channel and only when non-empty.
         */
        public final String backupUrl; // 备用更新地址

        public final String extraText;

        /**
         * Put into the notes view unchanged.
         */
        public final String notes;

        public Manifest(
                final String versionName,
                final int versionCode,
                final boolean forceUpdate,
                final String channel,
                final String url,
                final String backupUrl,
                final String extraText,
                final String notes) {

            this.versionName = versionName;
            this.versionCode = versionCode;
            this.forceUpdate = forceUpdate;
            this.channel = channel;
            this.url = url;
            this.backupUrl = backupUrl;
            this.extraText = extraText;
            this.notes = notes;
        }
    }
}
