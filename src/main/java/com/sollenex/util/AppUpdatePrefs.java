/*
 * Wraps the private "app_update" SharedPreferences file with typed getters and setters for the
 * update checker's state: a custom page URL, an on/off switch, last check and snooze timestamps,
 * the newest known version, a pending forced-update manifest as JSON, and two download links.
 * Separate instances open the same file, so values are shared between them. Every setter writes
 * with apply, which commits to disk asynchronously.
 */
package com.sollenex.util;

import android.content.Context;
import android.content.SharedPreferences;

/** 更新检查相关的偏好设置. */
public class AppUpdatePrefs {
    private static final String NAME = "app_update";

    private static final String URL = "url";
    private static final String ENABLED = "enabled";
    private static final String LAST_CHECK = "last_check";
    private static final String HAS_NEW = "has_new";
    private static final String NEW_VERSION = "new_version";
    private static final String NEW_CODE = "new_code";
    private static final String SNOOZE_UNTIL = "snooze_until";
    private static final String PENDING_FORCE = "pending_force";
    private static final String NETDISK = "netdisk";
    private static final String NETDISK2 = "netdisk2";

    private final SharedPreferences sp;

    public AppUpdatePrefs(Context context) {
        sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getUrl() { return sp.getString(URL, null); }
    public void setUrl(String url) { sp.edit().putString(URL, url).apply(); }

    /**
     * Checking is on unless it has been explicitly turned off.
     */
    public boolean isEnabled() { return sp.getBoolean(ENABLED, true); }
    public void setEnabled(boolean enabled) { sp.edit().putBoolean(ENABLED, enabled).apply(); }

    /**
     * 0 means never checked, which makes the three-day throttle pass at once.
     */
    public long getLastCheck() { return sp.getLong(LAST_CHECK, 0); }
    public void setLastCheck(long time) { sp.edit().putLong(LAST_CHECK, time).apply(); }

    public boolean hasNew() { return sp.getBoolean(HAS_NEW, false); }
    public void setHasNew(boolean hasNew) { sp.edit().putBoolean(HAS_NEW, hasNew).apply(); }

    public String getNewVersion() { return sp.getString(NEW_VERSION, ""); }
    public void setNewVersion(String version) { sp.edit().putString(NEW_VERSION, version).apply(); }

    public int getNewCode() { return sp.getInt(NEW_CODE, 0); }
    public void setNewCode(int code) { sp.edit().putInt(NEW_CODE, code).apply(); }

    /**
     * 0 means no snooze, since any current time is later.
     */
    public long getSnoozeUntil() { return sp.getLong(SNOOZE_UNTIL, 0); }
    public void setSnoozeUntil(long time) { sp.edit().putLong(SNOOZE_UNTIL, time).apply(); }

    public String getPendingForce() { return sp.getString(PENDING_FORCE, ""); }
    /**
     * Null or empty removes the key, and getPendingForce then returns its default "".
     */
    public void setPendingForce(String json) {
        if (json == null || json.isEmpty()) sp.edit().remove(PENDING_FORCE).apply();
        else sp.edit().putString(PENDING_FORCE, json).apply();
    }

    /** 最近一次获取到的网盘链接 */
    public String getNetdisk() { return sp.getString(NETDISK, ""); }
    /**
     * Null is stored as "", so the getter does not return null.
     */
    public void setNetdisk(String netdisk) { sp.edit().putString(NETDISK, netdisk != null ? netdisk : "").apply(); }

    public String getNetdisk2() { return sp.getString(NETDISK2, ""); }
    public void setNetdisk2(String netdisk2) { sp.edit().putString(NETDISK2, netdisk2 != null ? netdisk2 : "").apply(); }
}
