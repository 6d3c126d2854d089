/*
 * Shows and saves playback settings in the private "settings" SharedPreferences. onCreate loads
 * the stored values into the public fields, binds every view, paints each group through the update
 * methods and then attaches click handlers. Simple toggles are handled inline, and the rest are
 * delegated to SettingsOptionListener and SettingsActionListener. Each change is written to
 * preferences and followed by the matching update method, which derives tints, labels and section
 * visibility from the fields or from fresh preference reads.
 */
package com.sollenex

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    /**
     * In-memory copies of stored preferences. The update methods read these, so a change must set
     * both the field and the preference before refreshing.
     */
    @JvmField var playMode = "builtin"
    @JvmField var gravityEnabled = false
    @JvmField var speedBoostEnabled = false
    @JvmField var shaderEnabled = false

    /**
     * Two fixed tints mark an option as chosen or not chosen; every button state on this screen
     * uses one of them.
     */
    private val selectedTint = ColorStateList.valueOf(0xFF3A7BC0.toInt())
    private val unselectedTint = ColorStateList.valueOf(0xFF2A2A4A.toInt())

    private lateinit var btnBuiltin: Button
    private lateinit var btnMpv: Button
    private lateinit var btnThirdParty: Button
    private lateinit var builtinSection: LinearLayout
    private lateinit var btnGravity: Button
    private lateinit var btnSpeedBoost: Button
    private lateinit var thirdPartySection: LinearLayout
    private lateinit var btnChoosePlayer: Button
    private lateinit var shaderSection: LinearLayout
    private lateinit var btnShaderToggle: Button
    private lateinit var shaderOptions: LinearLayout
    private lateinit var btnShaderNnedi3: Button
    private lateinit var btnShaderAnime4K: Button
    private lateinit var btnShaderDnNnedi: Button
    private lateinit var btnShaderSports: Button
    private lateinit var shaderDesc: TextView
    private lateinit var btnAbout: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Android TV: 设为横屏
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        if (uiModeManager.currentModeType == 4) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        // The layout must be set before any findViewById below, or the lookups find nothing and
        // the lateinit assignments fail.
        setContentView(R.layout.activity_settings)

        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        // The elvis operator covers a missing or null value, so playMode is never null; any other
        // unknown string is kept as it is.
        playMode = prefs.getString("play_mode", "builtin") ?: "builtin"
        gravityEnabled = prefs.getBoolean("gravity_enabled", false)
        speedBoostEnabled = prefs.getBoolean("speed_boost", false)

        btnBuiltin = findViewById(R.id.btn_mode_builtin)
        btnMpv = findViewById(R.id.btn_mode_mpv)
        btnThirdParty = findViewById(R.id.btn_mode_third_party)
        builtinSection = findViewById(R.id.section_builtin)
        btnGravity = findViewById(R.id.btn_gravity)
        btnSpeedBoost = findViewById(R.id.btn_speed_boost)
        thirdPartySection = findViewById(R.id.section_third_party)
        btnChoosePlayer = findViewById(R.id.btn_choose_player)
        shaderSection = findViewById(R.id.section_shader)
        btnShaderToggle = findViewById(R.id.btn_shader_toggle)
        shaderOptions = findViewById(R.id.section_shader_options)
        btnShaderNnedi3 = findViewById(R.id.btn_shader_nnedi3)
        btnShaderAnime4K = findViewById(R.id.btn_shader_anime4k)
        btnShaderDnNnedi = findViewById(R.id.btn_shader_dn_nnedi)
        btnShaderSports = findViewById(R.id.btn_shader_sports)
        shaderDesc = findViewById(R.id.shader_desc)
        btnAbout = findViewById(R.id.btn_about)

        // Must be loaded before updateShaderButtons runs below, because that method reads this
        // field.
        shaderEnabled = prefs.getBoolean("shader_enabled", false)

        // Runs only after every lateinit view is assigned; calling an update method earlier throws
        // UninitializedPropertyAccessException.
        updatePlayModeButtons()
        updateGravityButton()
        updateSpeedBoostButton()
        updatePlayerButton()
        updateShaderButtons()

        btnBuiltin.setOnClickListener { setPlayMode("builtin") }
        btnMpv.setOnClickListener { setPlayMode("mpv") }
        // Options handled outside this class receive the activity and, for stored options, the
        // prefs. The update methods are public so that code outside the class can repaint this
        // screen.
        btnThirdParty.setOnClickListener(SettingsOptionListener(this, prefs, 3))
        // Toggles the stored flag and applies it to this screen at once: sensor-driven rotation
        // when on, fixed landscape when off.
        btnGravity.setOnClickListener {
            gravityEnabled = !gravityEnabled
            prefs.edit().putBoolean("gravity_enabled", gravityEnabled).apply()
            updateGravityButton()
            requestedOrientation = if (gravityEnabled)
                ActivityInfo.SCREEN_ORIENTATION_SENSOR
            else
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        btnSpeedBoost.setOnClickListener(SettingsOptionListener(this, prefs, 5))
        btnChoosePlayer.setOnClickListener(SettingsActionListener(this, 2))
        btnShaderToggle.setOnClickListener(SettingsOptionListener(this, prefs, 6))
        // Each shader button stores a comma-separated list of shader file names under shader_name;
        // the lists are set in SettingsOptionListener. updateShaderButtons matches these exact
        // literals, so a change there must be mirrored in it.
        btnShaderNnedi3.setOnClickListener(SettingsOptionListener(this, prefs, 7))
        btnShaderAnime4K.setOnClickListener(SettingsOptionListener(this, prefs, 8))
        btnShaderDnNnedi.setOnClickListener(SettingsOptionListener(this, prefs, 9))
        btnShaderSports.setOnClickListener(SettingsOptionListener(this, prefs, 1))
        btnAbout.setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }
        // Gives initial focus to the back button, so key navigation starts there.
        findViewById<Button>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.btn_back).requestFocus()
    }

    /**
     * Finishes on the key-down of BACK and returns true, so the default back handling never sees
     * it; the matching key-up and every other key go to super.
     */
    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        if (event.action == android.view.KeyEvent.ACTION_DOWN &&
            event.keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            finish()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Sets the field first, then the preference, then repaints, because updatePlayModeButtons
     * reads only the field.
     */
    private fun setPlayMode(mode: String) {
        playMode = mode
        getSharedPreferences("settings", MODE_PRIVATE).edit().putString("play_mode", mode).apply()
        updatePlayModeButtons()
    }

    /**
     * Example: "mpv" highlights btnMpv and shows the builtin and shader sections, but hides speed
     * boost and the third-party section. A mode string matching none of the three highlights
     * nothing and hides every section.
     */
    fun updatePlayModeButtons() {
        val b = playMode == "builtin"
        btnBuiltin.backgroundTintList = if (b) selectedTint else unselectedTint
        btnMpv.backgroundTintList = if (playMode == "mpv") selectedTint else unselectedTint
        btnThirdParty.backgroundTintList = if (playMode == "third_party") selectedTint else unselectedTint
        builtinSection.visibility = if (b || playMode == "mpv") View.VISIBLE else View.GONE
        btnSpeedBoost.visibility = if (playMode == "builtin") View.VISIBLE else View.GONE
        shaderSection.visibility = if (playMode == "mpv") View.VISIBLE else View.GONE
        thirdPartySection.visibility = if (playMode == "third_party") View.VISIBLE else View.GONE
    }

    fun updateGravityButton() {
        btnGravity.text = if (gravityEnabled) "重力感应自动翻转: 开" else "重力感应自动翻转: 关"
        btnGravity.backgroundTintList = if (gravityEnabled) selectedTint else unselectedTint
    }

    fun updateSpeedBoostButton() {
        btnSpeedBoost.text = if (speedBoostEnabled) "极速播放（边下边播）: 开" else "极速播放（边下边播）: 关"
        btnSpeedBoost.backgroundTintList = if (speedBoostEnabled) selectedTint else unselectedTint
    }

    /**
     * Reads the stored player name on each call rather than from a field, so it reflects whatever
     * was last saved; the button keeps the unselected tint in both states.
     */
    fun updatePlayerButton() {
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        val pkg = prefs.getString("preferred_player_name", null)
        btnChoosePlayer.text = if (pkg != null) "默认播放器: $pkg" else "选择默认播放器: 未设置"
        btnChoosePlayer.backgroundTintList = unselectedTint
    }

    /**
     * shader_name is read fresh each time, and apply() updates the in-memory prefs at once, so a
     * choice made in SettingsOptionListener shows immediately. Null, meaning never chosen,
     * highlights no option and leaves the description empty.
     */
    fun updateShaderButtons() {
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        val savedShader = prefs.getString("shader_name", null)
        btnShaderToggle.text = if (shaderEnabled) "画质增强: 开" else "画质增强: 关"
        btnShaderToggle.backgroundTintList = if (shaderEnabled) selectedTint else unselectedTint
        shaderOptions.visibility = if (shaderEnabled) View.VISIBLE else View.GONE
        shaderDesc.visibility = if (shaderEnabled) View.VISIBLE else View.GONE
        // Highlights follow the stored file list, not the button names: this button lights for the
        // three-file denoise, restore and upscale list, and the next one for the single FSRCNNX
        // file.
        btnShaderNnedi3.backgroundTintList = if (savedShader == "Anime4K_Denoise_Bilateral_Mean.glsl,Anime4K_Restore_CNN_Soft_S.glsl,Anime4K_Upscale_CNN_x2_S.glsl") selectedTint else unselectedTint
        btnShaderAnime4K.backgroundTintList = if (savedShader == "FSRCNNX_x2_8.glsl") selectedTint else unselectedTint
        btnShaderDnNnedi.backgroundTintList = if (savedShader == "Anime4K_Denoise_Bilateral_Mean.glsl,Anime4K_Darken_HQ.glsl") selectedTint else unselectedTint
        // Unlike the other three options, this one also requires shaderEnabled before it is
        // highlighted.
        btnShaderSports.backgroundTintList = if (shaderEnabled && savedShader == "") selectedTint else unselectedTint
        // The text is set even while shaderDesc is hidden, and a saved value matching none of the
        // four lists leaves it blank.
        shaderDesc.text = when (savedShader) {
            "Anime4K_Denoise_Bilateral_Mean.glsl,Anime4K_Restore_CNN_Soft_S.glsl,Anime4K_Upscale_CNN_x2_S.glsl" -> "动漫画质增强: 均值降噪→柔和修复→两倍放大，保线去蚊式噪点"
            "FSRCNNX_x2_8.glsl" -> "真人影视增强: 高质量放大+去色带+锐化，旗舰方案"
            "Anime4K_Denoise_Bilateral_Mean.glsl,Anime4K_Darken_HQ.glsl" -> "轻量省电模式: 均值降噪→加深线条，极致省电"
            "" -> "体育运动模式: 锐利缩放+mitchell时间插值+轻度去色带，足球直播抗线条闪烁"
            else -> ""
        }
    }

    /**
     * No button calls this; they choose through SettingsOptionListener. Neither turns
     * enhancement on; shader_enabled is changed only by the toggle.
     */
    private fun setShader(shader: String) {
        getSharedPreferences("settings", MODE_PRIVATE).edit().putString("shader_name", shader).apply()
        updateShaderButtons()
    }
}
