/*
 * Fetches a remote page, pulls out an encrypted update manifest found between two text markers,
 * and compares its code with the built-in version 30100 to decide whether to show an update
 * dialog. check starts the fetch on a background thread through httpGet; handleCnblogs then parses
 * the body, writes the results into AppUpdatePrefs, and posts the dialog, toasts and the
 * CheckCallback result to the UI thread. checkOnBoot runs once per process: it first reshows any
 * forced update saved in prefs, and otherwise calls check only when a network is up and at least
 * three days have passed since the last recorded check. State shared across calls lives in
 * AppUpdatePrefs (last check time, snooze deadline, pending forced manifest) and in the static
 * boot flag.
 */
package com.sollenex.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.sollenex.ui.dialog.AppUpdateDialog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * App 更新（远程）
 *
 * 从更新页拉取 RC4 + Base64 加密的更新清单，比对版本号并提示更新。
 */
public class AppUpdate {
    /** 更新页（《幕桥更新》…《幕桥更新结束》之间为 RC4 + Base64 密文） */
    public static final String DEFAULT_URL = "https://updates.example/articles/22307910";

    /**
     * The page text between these two markers is the Base64 RC4 ciphertext, and extractManifest
     * searches for them as a start and end pair.
     */
    public static final String MARK_START = "《幕桥更新》";
    public static final String MARK_END = "《幕桥更新结束》";

    /**
     * Three days in milliseconds: 3*24*60*60*1000 = 259,200,000. The long suffix keeps the product
     * in long arithmetic. checkOnBoot compares this against the time since the stored last check.
     */
    private static final long CHECK_INTERVAL_MS = 3L * 24 * 60 * 60 * 1000; // 3 天节流
    /**
     * Added to the current time when the user picks later or starts the update; automatic,
     * non-forced checks stay silent until then.
     */
    private static final long SNOOZE_MS = 3L * 24 * 60 * 60 * 1000;          // 3 天稍后

    /** 每个进程只在启动时自动检查一次 */
    private static volatile boolean sBootFired = false;

    /**
     * hasUpdate means a manifest with a code above 30100 was found. fetchSucceeded is true for
     * that case and for a confirmed "no update"; a disabled checker, no network and fetch or parse
     * failure all give false,false.
     */
    public interface CheckCallback {
        void onResult(boolean hasUpdate, boolean fetchSucceeded);
    }

    /**
     * Called from the worker thread started by httpGet, not from the UI thread.
     */
    public interface HttpCallback {
        void onSuccess(String body);
        void onError();
    }

    /** 手动检查更新（忽略节流；showToast 控制是否弹「无更新/失败」提示） */
    public static void check(boolean showToast, Activity activity) {
        // Delegates with no callback, so only toasts and dialogs report the outcome.
        check(showToast, activity, null);
    }

    /** 手动检查更新；callback 在结果确定后于主线程回调。 */
    public static void check(final boolean showToast, final Activity activity, final CheckCallback callback) {
        // A null activity returns without ever calling the callback.
        if (activity == null) return;
        final AppUpdatePrefs prefs = new AppUpdatePrefs(activity);

        // When checking is disabled this reports false,false with no toast, even for a manual
        // check.
        if (!prefs.isEnabled()) {
            notifyResult(activity, callback, false, false);
            return;
        }

        if (!NetworkUtil.isNetworkAvailable(activity)) {
            if (showToast) toastOnUi(activity, "无网络连接，无法检查更新", Toast.LENGTH_LONG);
            notifyResult(activity, callback, false, false);
            return;
        }

        // A stored URL overrides DEFAULT_URL; null means none is stored.
        String url = prefs.getUrl();
        if (url == null) url = DEFAULT_URL;

        // Both callbacks run on the httpGet worker thread, so handleCnblogs and its prefs writes
        // run off the UI thread. Any exception thrown while handling the body becomes a fetch
        // error instead of escaping the thread.
        httpGet(url, new HttpCallback() {
            @Override
            public void onSuccess(String body) {
                try {
                    handleCnblogs(body, showToast, activity, callback);
                } catch (Throwable t) {
                    onFetchError(showToast, activity, callback);
                }
            }

            @Override
            public void onError() {
                onFetchError(showToast, activity, callback);
            }
        });
    }

    /**
     * 处理更新页拉取到的 HTML：提取 RC4+Base64 更新清单，比对版本，
     * 决定展示更新对话框 / 稍后提醒窗口 / 「已是最新版本」，并回调结果。
     */
    private static void handleCnblogs(String response, boolean showToast,
            final Activity activity, final CheckCallback callback) {
        if (response == null) {
            if (showToast) toastOnUi(activity, "更新信息获取失败", Toast.LENGTH_LONG);
            notifyResult(activity, callback, false, false);
            return;
        }

        // Undoes the HTML entity escaping of '+' (in its hex and decimal forms) and of '&', so
        // that ciphertext embedded in the page decodes. '+' is part of the Base64 alphabet.
        String html = response
                .replace("&#x2B;", "+")
                .replace("&#43;", "+")
                .replace("&amp;", "&");

        // A page without the start marker counts as a failed fetch.
        if (html.indexOf(MARK_START) < 0) {
            onFetchError(showToast, activity, callback);
            return;
        }

        JSONObject obj = null;
        try { obj = extractManifest(html); } catch (Throwable ignored) {}
        if (obj == null) {
            onFetchError(showToast, activity, callback);
            return;
        }

        // A missing or non-numeric code yields 0, which falls into the no-update branch.
        int code = obj.optInt("code", 0);
        String nd1 = obj.optString("netdisk", "");
        String nd2 = obj.optString("netdisk2", "");
        final AppUpdatePrefs prefs = new AppUpdatePrefs(activity);
        // Download links are stored whenever they are present, even if the manifest turns out not
        // to be newer.
        if (nd1 != null && !nd1.isEmpty()) prefs.setNetdisk(nd1);
        if (nd2 != null && !nd2.isEmpty()) prefs.setNetdisk2(nd2);

        // 30100 为当前版本号
        if (code <= 30100) {
            noUpdate(showToast, activity, callback);
            return;
        }

        String ver = obj.optString("version", String.valueOf(code));
        boolean force = obj.optBoolean("force", false);
        String method = obj.optString("method", "netdisk");
        String off = obj.optString("official", "");
        // Turns a literal backslash-backslash-n, and then a backslash-n, into real newlines. The
        // double form is replaced first so that no stray backslash is left before the newline.
        String content = obj.optString("content", "")
                .replace("\\\\n", "\n")
                .replace("\\n", "\n");

        // The new version is recorded before the snooze check, so hasNew is set even when no
        // dialog appears.
        prefs.setHasNew(true);
        prefs.setNewVersion(ver);
        prefs.setNewCode(code);
        // The callback is sent before the snooze and dialog decision, so hasUpdate is true even
        // when the dialog is suppressed.
        notifyResult(activity, callback, true, true);

        // Only automatic, non-forced checks honour the snooze; manual checks and forced updates
        // always reach the dialog. For example, if the snooze runs until T+3d and an automatic
        // check happens at T+1d, the check time is recorded and the method returns.
        if (!force && !showToast) {
            long snooze = prefs.getSnoozeUntil();
            if (System.currentTimeMillis() < snooze) {
                updateCheckTime(activity);
                return;
            }
        }

        updateCheckTime(activity);
        final AppUpdateDialog.Manifest m = new AppUpdateDialog.Manifest(
                ver, code, force, method, nd1, nd2, off, content);
        // A forced manifest is saved so checkOnBoot can reshow it on the next launch without a
        // fetch. noUpdate clears it once a later check finds nothing newer.
        if (force) persistForce(activity, m);

        // The dialog is posted to the UI thread because this method runs on the HTTP worker
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUpdateDialog.show(activity, m, new AppUpdateDialog.OnActionListener() {
                    // Both actions set the snooze, so an automatic check within the next three
                    // days shows no dialog.
                    @Override public void onUpdateLater() {
                        prefs.setSnoozeUntil(System.currentTimeMillis() + SNOOZE_MS);
                    }
                    @Override public void onUpdateStarted() {
                        prefs.setSnoozeUntil(System.currentTimeMillis() + SNOOZE_MS);
                    }
                });
            }
        });
    }

    /** 启动时自动检查（每个进程只执行一次）：
     *  1. 有待处理的强制更新 → 直接展示强制更新对话框
     *  2. 否则在有网络且距上次检查已满 3 天时，于窗口获焦后联网检查
     */
    public static void checkOnBoot(final Activity activity) {
        // The flag is set before any other test, so a call that returns early still uses up this
        // process's one boot attempt.
        if (sBootFired) return;
        sBootFired = true;

        if (activity == null) return;
        AppUpdatePrefs prefs = new AppUpdatePrefs(activity);
        if (!prefs.isEnabled()) return;

        // 强制更新对话框
        AppUpdateDialog.Manifest pend = loadPendingForce(activity);
        // A saved forced update is shown in place of the network check and the throttle.
        if (pend != null) {
            showForceDialog(activity, pend);
            return;
        }

        // 无网络连接时不检查
        if (!NetworkUtil.isNetworkAvailable(activity)) return;

        // 3 天内不重复启用检查
        long lastCheck = prefs.getLastCheck();
        long now = System.currentTimeMillis();
        // When lastCheck is 0 (never checked), the interval is the whole current time, so the
        // first boot passes the three-day test.
        long interval = now - lastCheck;
        if (interval < CHECK_INTERVAL_MS) return;

        // If the window has no focus yet, a listener defers the check until focus first arrives
        // and then removes itself, so check runs only once.
        if (activity.hasWindowFocus()) {
            check(false, activity);
        } else {
            final View root = activity.getWindow().getDecorView();
            root.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    if (hasFocus) {
                        root.getViewTreeObserver().removeOnWindowFocusChangeListener(this);
                        check(false, activity);
                    }
                }
            });
        }
    }

    // —— 内部 ——

    /** 沿 marker 扫描，找到一段 RC4 解码后为有效 JSON（含 code 字段）的更新清单 */
    private static JSONObject extractManifest(String html) {
        // Each candidate runs from a start marker to the first end marker after it. If decryption
        // or parsing fails, or the JSON has no code key, scanning resumes one character past that
        // start marker so a later pair can still match.
        int idx = 0;
        while (true) {
            idx = html.indexOf(MARK_START, idx);
            if (idx < 0) return null;
            int start = idx + MARK_START.length();
            int end = html.indexOf(MARK_END, start);
            if (end < 0) return null; // 无结束标记，后续不可能再匹配
            String cipher = html.substring(start, end);
            try {
                String json = Rc4Util.decrypt(cipher);
                JSONObject o = new JSONObject(json);
                // Parsing text that is not JSON throws, and the catch below swallows it so the
                // loop moves on.
                if (o.has("code")) return o;
            } catch (Throwable ignored) {}
            idx += 1;
        }
    }

    /**
     * A successful fetch found nothing newer, so this records the check time and clears both the
     * new-version flag and any pending forced update.
     */
    private static void noUpdate(boolean showToast, Activity activity, CheckCallback callback) {
        AppUpdatePrefs prefs = new AppUpdatePrefs(activity);
        updateCheckTime(activity);
        prefs.setHasNew(false);
        prefs.setPendingForce("");
        if (showToast) toastOnUi(activity, "已是最新版本", Toast.LENGTH_SHORT);
        notifyResult(activity, callback, false, true);
    }

    /**
     * A failure does not update the last check time, so the next boot retries instead of waiting
     * three days.
     */
    private static void onFetchError(boolean showToast, Activity activity, CheckCallback callback) {
        if (showToast) toastOnUi(activity, "更新信息获取失败", Toast.LENGTH_LONG);
        notifyResult(activity, callback, false, false);
    }

    /**
     * The callback is posted to the UI thread. A null callback or activity makes this a no-op, and
     * exceptions from posting or from the callback are swallowed.
     */
    private static void notifyResult(final Activity activity, final CheckCallback callback,
            final boolean hasUpdate, final boolean fetchSucceeded) {
        if (callback == null || activity == null) return;
        try {
            activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    try { callback.onResult(hasUpdate, fetchSucceeded); } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}
    }

    private static void updateCheckTime(Activity activity) {
        new AppUpdatePrefs(activity).setLastCheck(System.currentTimeMillis());
    }

    /**
     * Starts a new thread for each call and reads the whole body as UTF-8, appending "\n" after
     * each line. Only status 200 counts as success; any other status, or any exception, goes to
     * onError. The listener runs on this worker thread, and the connection is disconnected after
     * it returns.
     */
    private static void httpGet(final String url, final HttpCallback listener) {
        new Thread(new Runnable() {
            @Override public void run() {
                HttpURLConnection conn = null;
                try {
                    URL u = new URL(url);
                    conn = (HttpURLConnection) u.openConnection();
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                    // Connecting and reading can each wait up to 8 seconds before failing into
                    // onError.
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    conn.setInstanceFollowRedirects(true);
                    int code = conn.getResponseCode();
                    if (code == 200) {
                        InputStream is = conn.getInputStream();
                        BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = r.readLine()) != null) sb.append(line).append("\n");
                        r.close();
                        listener.onSuccess(sb.toString());
                    } else {
                        listener.onError();
                    }
                } catch (Throwable t) {
                    listener.onError();
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * Posting and showing are both wrapped, so a failure never reaches the caller's thread.
     */
    private static void toastOnUi(final Activity a, final String msg, final int duration) {
        if (a == null) return;
        try {
            a.runOnUiThread(new Runnable() {
                @Override public void run() {
                    try { Toast.makeText(a, msg, duration).show(); } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}
    }

    // —— 强制更新持久化 ——

    private static void persistForce(Activity activity, AppUpdateDialog.Manifest m) {
        // manifestToJson returns "" on failure, and in that case nothing is stored.
        String s = manifestToJson(m);
        if (!s.isEmpty()) new AppUpdatePrefs(activity).setPendingForce(s);
    }

    /** 有效的待处理强制更新 → 还原清单；无效或不高于当前版本 → 清空返回 null */
    private static AppUpdateDialog.Manifest loadPendingForce(Activity activity) {
        // A stored manifest that fails to parse, or whose code is not above the built-in 30100, is
        // deleted and null is returned.
        AppUpdatePrefs prefs = new AppUpdatePrefs(activity);
        String json = prefs.getPendingForce();
        if (json == null || json.isEmpty()) return null;
        AppUpdateDialog.Manifest m = manifestFromJson(json);
        if (m == null || m.versionCode <= 30100) {
            prefs.setPendingForce("");
            return null;
        }
        return m;
    }

    /**
     * Uses the same defaults and newline handling as handleCnblogs and reads the keys written by
     * manifestToJson. Any parse error gives null.
     */
    private static AppUpdateDialog.Manifest manifestFromJson(String json) {
        if (json == null || json.isEmpty()) return null;
        try {
            JSONObject o = new JSONObject(json);
            int code = o.optInt("code", 0);
            String ver = o.optString("version", String.valueOf(code));
            boolean force = o.optBoolean("force", false);
            String method = o.optString("method", "netdisk");
            String netdisk = o.optString("netdisk", "");
            String netdisk2 = o.optString("netdisk2", "");
            String official = o.optString("official", "");
            String content = o.optString("content", "").replace("\\\\n", "\n").replace("\\n", "\n");
            return new AppUpdateDialog.Manifest(ver, code, force, method, netdisk, netdisk2, official, content);
        } catch (Throwable e) { return null; }
    }

    /**
     * Writes the Manifest fields under the remote manifest's key names so manifestFromJson can
     * read them back. A null backupUrl is stored as "".
     */
    private static String manifestToJson(AppUpdateDialog.Manifest m) {
        try {
            JSONObject o = new JSONObject();
            o.put("version", m.versionName);
            o.put("code", m.versionCode);
            o.put("force", m.forceUpdate);
            o.put("method", m.channel);
            o.put("netdisk", m.url);
            o.put("netdisk2", m.backupUrl != null ? m.backupUrl : "");
            o.put("official", m.extraText);
            o.put("content", m.notes);
            return o.toString();
        } catch (Throwable e) { return ""; }
    }

    // —— 获焦辅助 ——

    private static void showForceDialog(Activity activity, final AppUpdateDialog.Manifest m) {
        // A reshown forced dialog has empty listeners, so this path never sets the snooze.
        final Activity act = activity;
        runWhenFocused(activity, new Runnable() {
            @Override public void run() {
                AppUpdateDialog.show(act, m, new AppUpdateDialog.OnActionListener() {
                    @Override public void onUpdateLater() {}
                    @Override public void onUpdateStarted() {}
                });
            }
        });
    }

    /**
     * Runs the action at once if the window already has focus. Otherwise it runs on the first
     * focus gain, after which the listener removes itself.
     */
    private static void runWhenFocused(Activity activity, final Runnable action) {
        if (activity.hasWindowFocus()) {
            action.run();
            return;
        }
        final View root = activity.getWindow().getDecorView();
        root.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
            @Override public void onWindowFocusChanged(boolean hasFocus) {
                if (hasFocus) {
                    root.getViewTreeObserver().removeOnWindowFocusChangeListener(this);
                    action.run();
                }
            }
        });
    }
}
