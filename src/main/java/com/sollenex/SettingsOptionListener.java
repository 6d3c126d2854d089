/*
 * Applies one settings option chosen by index. Each branch updates the matching field on the
 * settings activity where there is one, writes the value to the given preferences, and calls the
 * matching update method to redraw the buttons. Indexes 1, 3, 5, 6, 7, 8 and the default are gated
 * by SponsorUnlock.hasValidSponsorKey; on failure they only show a long toast and change nothing.
 * Play mode is stored as builtin, mpv or third_party, and a shader choice is stored in shader_name
 * as one or more comma-separated file names.
 */
package com.sollenex;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

/** 设置页播放与画质等选项共用的点击回调，用 case 分发。 */
public final class SettingsOptionListener implements View.OnClickListener {
    public final int index;
    public final SettingsActivity settings;
    public final SharedPreferences prefs;

    public SettingsOptionListener(SettingsActivity settings, SharedPreferences prefs, int index) {
        this.index = index;
        this.settings = settings;
        this.prefs = prefs;
    }

    @Override public final void onClick(View view) {
        final SettingsActivity self = settings;
        final SharedPreferences sharedPrefs = prefs;
        switch (index) {
            case 0: // 内置播放器
                // The in-memory mode and the stored play_mode are kept equal, and both are written
                // before the buttons refresh.
                self.playMode = "builtin";
                sharedPrefs.edit().putString("play_mode", "builtin").apply();
                self.updatePlayModeButtons();
                break;
            case 1: // 关闭
                if (!SponsorUnlock.hasValidSponsorKey(self)) {
                    Toast.makeText(self, "\u753b\u8d28\u589e\u5f3a\u4e3a\u8d5e\u52a9\u529f\u80fd\uff0c\u8bf7\u5230\u300c\u5173\u4e8e - \u8d5e\u52a9\u89e3\u9501\u300d\u5151\u6362\u6fc0\u6d3b\u7801", Toast.LENGTH_LONG).show();
                } else {
                    // An empty shader_name is the off value here, distinct from a missing key,
                    // which index 6 treats as unset.
                    sharedPrefs.edit().putString("shader_name", "").apply();
                    self.updateShaderButtons();
                }
                break;
            case 2: // MPV
                self.playMode = "mpv";
                sharedPrefs.edit().putString("play_mode", "mpv").apply();
                self.updatePlayModeButtons();
                break;
            case 3: // 第三方播放器
                if (!SponsorUnlock.hasValidSponsorKey(self)) {
                    Toast.makeText(self, "\u7b2c\u4e09\u65b9\u64ad\u653e\u5668\u4e3a\u8d5e\u52a9\u529f\u80fd\uff0c\u8bf7\u5230\u300c\u5173\u4e8e - \u8d5e\u52a9\u89e3\u9501\u300d\u5151\u6362\u6fc0\u6d3b\u7801", Toast.LENGTH_LONG).show();
                } else {
                    self.playMode = "third_party";
                    sharedPrefs.edit().putString("play_mode", "third_party").apply();
                    self.updatePlayModeButtons();
                }
                break;
            case 4: // 重力旋转
                // Toggles flip the field first and store the flipped value, so field and
                // preference stay in step; gravity is the only toggle without the sponsor check.
                self.gravityEnabled = !self.gravityEnabled;
                sharedPrefs.edit().putBoolean("gravity_enabled", self.gravityEnabled).apply();
                self.updateGravityButton();
                break;
            case 5: // 极速播放
                if (!SponsorUnlock.hasValidSponsorKey(self)) {
                    Toast.makeText(self, "\u6781\u901f\u64ad\u653e\u4e3a\u8d5e\u52a9\u529f\u80fd\uff0c\u8bf7\u5230\u300c\u5173\u4e8e - \u8d5e\u52a9\u89e3\u9501\u300d\u5151\u6362\u6fc0\u6d3b\u7801", Toast.LENGTH_LONG).show();
                } else {
                    self.speedBoostEnabled = !self.speedBoostEnabled;
                    sharedPrefs.edit().putBoolean("speed_boost", self.speedBoostEnabled).apply();
                    self.updateSpeedBoostButton();
                }
                break;
            case 6: // 画质增强开关
                if (!SponsorUnlock.hasValidSponsorKey(self)) { Toast.makeText(self, "\u753b\u8d28\u589e\u5f3a\u4e3a\u8d5e\u52a9\u529f\u80fd\uff0c\u8bf7\u5230\u300c\u5173\u4e8e - \u8d5e\u52a9\u89e3\u9501\u300d\u5151\u6362\u6fc0\u6d3b\u7801", Toast.LENGTH_LONG).show(); break; }
                self.shaderEnabled = !self.shaderEnabled;
                sharedPrefs.edit().putBoolean("shader_enabled", self.shaderEnabled).apply();
                // Switching on with no shader_name stored picks the same FSRCNNX file as index 8.
                // An empty string left by index 1 counts as set and is kept.
                if (self.shaderEnabled && sharedPrefs.getString("shader_name", null) == null) {
                    sharedPrefs.edit().putString("shader_name", "FSRCNNX_x2_8.glsl").apply();
                }
                self.updateShaderButtons();
                break;
            case 7: // 动漫
                if (!SponsorUnlock.hasValidSponsorKey(self)) { Toast.makeText(self, "\u753b\u8d28\u589e\u5f3a\u4e3a\u8d5e\u52a9\u529f\u80fd\uff0c\u8bf7\u5230\u300c\u5173\u4e8e - \u8d5e\u52a9\u89e3\u9501\u300d\u5151\u6362\u6fc0\u6d3b\u7801", Toast.LENGTH_LONG).show(); break; }
                // Each preset overwrites shader_name with its whole chain as one comma-separated
                // value and leaves shader_enabled unchanged.
                sharedPrefs.edit().putString("shader_name", "Anime4K_Denoise_Bilateral_Mean.glsl,Anime4K_Restore_CNN_Soft_S.glsl,Anime4K_Upscale_CNN_x2_S.glsl").apply();
                self.updateShaderButtons();
                break;
            case 8: // FSRCNNX 预设
                if (!SponsorUnlock.hasValidSponsorKey(self)) { Toast.makeText(self, "\u753b\u8d28\u589e\u5f3a\u4e3a\u8d5e\u52a9\u529f\u80fd\uff0c\u8bf7\u5230\u300c\u5173\u4e8e - \u8d5e\u52a9\u89e3\u9501\u300d\u5151\u6362\u6fc0\u6d3b\u7801", Toast.LENGTH_LONG).show(); break; }
                sharedPrefs.edit().putString("shader_name", "FSRCNNX_x2_8.glsl").apply();
                self.updateShaderButtons();
                break;
            // Reached by any index above 8 and by any negative index.
            default: // Anime4K 降噪 + 加深
                if (!SponsorUnlock.hasValidSponsorKey(self)) { Toast.makeText(self, "\u753b\u8d28\u589e\u5f3a\u4e3a\u8d5e\u52a9\u529f\u80fd\uff0c\u8bf7\u5230\u300c\u5173\u4e8e - \u8d5e\u52a9\u89e3\u9501\u300d\u5151\u6362\u6fc0\u6d3b\u7801", Toast.LENGTH_LONG).show(); break; }
                sharedPrefs.edit().putString("shader_name", "Anime4K_Denoise_Bilateral_Mean.glsl,Anime4K_Darken_HQ.glsl").apply();
                self.updateShaderButtons();
                break;
        }
    }
}
