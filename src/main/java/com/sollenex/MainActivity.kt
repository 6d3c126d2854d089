/*
 * Acts as the launcher screen of a casting receiver: it shows the device model, the address of the
 * local server and the queued item, and turns incoming URLs into player launches. URLs arrive
 * three ways: explicit play extras handled by handleIntent, plain-text shares posted to handleUrl,
 * and local broadcasts from the service delivered through urlReceiver to handleUrl. All three end
 * in the same choice, read from the "play_mode" setting, between PlayerManager's external launch,
 * MpvPlayerActivity and PlayerActivity. currentUrl and currentTitle hold what the play button
 * replays and survive recreation through the saved-state bundle. lastUrl and lastUrlTimeMs
 * suppress repeated deliveries of one URL.
 */
package com.sollenex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.task.MultiTaskRunnable
import com.sollenex.util.AppUpdate

class MainActivity : AppCompatActivity() {

    private lateinit var deviceNameText: TextView
    private lateinit var addressText: TextView
    private lateinit var dlnaStatusText: TextView
    private lateinit var playButton: Button
    private lateinit var historyButton: Button
    private lateinit var settingsButton: Button
    private lateinit var nowPlayingTitleText: TextView

    /**
     * Assigned only after the signature check passes, so handleIntent and handleUrl test
     * isInitialized to detect the path where onCreate returned early with no views.
     */
    lateinit var historyManager: HistoryManager
    @JvmField var currentUrl: String? = null
    @JvmField var currentTitle: String? = null
    /**
     * Set true in onResume and false in onPause. handleUrl auto-plays only while it is true.
     */
    private var isForeground = false
    /**
     * Time of the first back press. A second press within 2000 ms of it actually exits.
     */
    private var lastBackPressMs: Long = 0
    /**
     * Main-thread handler used to defer share handling. onDestroy clears its queue so a pending
     * handleUrl cannot run on a destroyed activity.
     */
    private val handler = Handler(Looper.getMainLooper())

    // URL 广播防抖 — 同一 URL 3 秒内不重复触发
    private var lastUrl: String? = null
    /**
     * handleIntent also writes these, so a broadcast of the same URL arriving just after an
     * explicit play request is dropped by handleUrl.
     */
    private var lastUrlTimeMs: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Security: Check APK signature
        if (!AppSecurity.isSignatureValid(this)) {
            AlertDialog.Builder(this)
                .setTitle("应用完整性校验失败")
                .setMessage("检测到应用签名异常（可能被篡改或重新签名）。为保障安全，应用将退出。")
                .setCancelable(false)
                .setPositiveButton("退出") { _, _ -> finish() }
                .create()
                .show()
            // Returning here skips setContentView, so every lateinit view and historyManager stay
            // uninitialised. The dialog's only button finishes the activity.
            return
        }

        // Chain NetworkExceptionFilter in front of the existing default handler
        val existingHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The current default handler is read before the replacement so that
        // NetworkExceptionFilter receives it.
        Thread.setDefaultUncaughtExceptionHandler(NetworkExceptionFilter(existingHandler))
        setContentView(R.layout.activity_main)

        deviceNameText = findViewById(R.id.deviceName)
        addressText = findViewById(R.id.serverAddress)
        dlnaStatusText = findViewById(R.id.dlnaStatus)
        playButton = findViewById(R.id.playButton)
        historyButton = findViewById(R.id.historyButton)
        settingsButton = findViewById(R.id.settingsButton)
        nowPlayingTitleText = findViewById(R.id.nowPlayingTitle)
        historyManager = HistoryManager(this)

        // Restore saved state
        savedInstanceState?.let {
            currentUrl = it.getString("current_url")
            currentTitle = it.getString("current_title")
            // The label and button are restored only when a URL was saved. The label falls back to
            // the URL when no title was stored.
            currentUrl?.let { url ->
                nowPlayingTitleText.text = "正在播放: ${currentTitle ?: url}"
                playButton.isEnabled = true
            }
        }

        // Manual replay always starts at position 0, unlike handleUrl, which passes the resume
        // position from history.
        playButton.setOnClickListener {
            val url = currentUrl ?: return@setOnClickListener
            val title = currentTitle
            // A missing preference gives "builtin". Any value other than "third_party" or "mpv"
            // opens PlayerActivity.
            val mode = getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("play_mode", "builtin") ?: "builtin"
            if (mode == "third_party") {
                if (!SponsorUnlock.hasValidSponsorKey(this)) {
                    Toast.makeText(this, "第三方播放器为赞助功能，请到「关于 - 赞助解锁」兑换激活码", Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }
                // A result of 1 is treated as "no default player chosen". Any other result shows
                // nothing.
                if (PlayerManager.Companion.launchExternalPlayer(this, url) == 1) {
                    Toast.makeText(this, "未设置默认播放器，请先在设置中选择", Toast.LENGTH_SHORT).show()
                }
            } else {
                val activityClass = if (mode == "mpv") MpvPlayerActivity::class.java else PlayerActivity::class.java
                val intent = Intent(this, activityClass).apply {
                    putExtra("play_url", url)
                    putExtra("play_title", title)
                    putExtra("play_position", 0L)
                    // If the player activity is already in the task, the activities above it are
                    // cleared and the existing instance gets this intent in onNewIntent, instead
                    // of a new instance being created.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                startActivity(intent)
            }
        }

        historyButton.setOnClickListener {
            startActivity(Intent(this, HistoryActivity::class.java))
        }

        settingsButton.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        deviceNameText.text = "设备: ${Build.MODEL}"

        // Get local IP address
        val ipAddress = getLocalIpAddress()
        // The ports in this and the DLNA label are display text only. This class opens no socket.
        addressText.text = "投屏地址: http://$ipAddress:8970"

        dlnaStatusText.text = "DLNA: 端口 8971 (前台服务)"

        // Handle intent from service or share
        handleIntent(intent)

        // Request notification permission (Android 13+) and location permission (Android 10+)
        val permissions = mutableListOf<String>()
        // Missing permissions are gathered by API level and requested in a single call, so nothing
        // is requested when all are granted.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        if (Build.VERSION.SDK_INT >= 29) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }
        // Android 15: FOREGROUND_SERVICE_CONNECTED_DEVICE
        if (Build.VERSION.SDK_INT >= 35) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE") != PackageManager.PERMISSION_GRANTED) {
                permissions.add("android.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE")
            }
        }
        if (permissions.isNotEmpty()) {
            // 100 is the request code passed with the request.
            ActivityCompat.requestPermissions(this, permissions.toTypedArray(), 100)
        }

        // App update check on launch
        AppUpdate.checkOnBoot(this)
    }

    /**
     * Callbacks are removed first so that a deferred share cannot reach handleUrl after teardown.
     * The server service is then stopped.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        // Stop the background server service when app is fully destroyed
        stopService(Intent(this, HttpServerService::class.java))
        // Clean ExoPlayer cache if speed boost is enabled
        val settings = getSharedPreferences("settings", Context.MODE_PRIVATE)
        // The cache directory is deleted only when "speed_boost" is true, which defaults to false.
        // A failed deletion is logged and does not stop teardown.
        if (settings.getBoolean("speed_boost", false)) {
            try {
                val cacheDirPath = java.io.File(cacheDir, "exo_cache")
                if (cacheDirPath.exists()) {
                    cacheDirPath.deleteRecursively()
                    android.util.Log.d("PlayerManager", "Static cache cleared: $cacheDirPath")
                }
            } catch (e: Exception) {
                android.util.Log.e("PlayerManager", "Failed to static clear cache", e)
            }
        }
        super.onDestroy()
    }

    private fun getLocalIpAddress(): String {
        try {
            val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wm.connectionInfo
            val ipInt = wifiInfo.ipAddress
            if (ipInt != 0) {
                return String.format(
                    "%d.%d.%d.%d",
                    ipInt and 0xff,
                    ipInt shr 8 and 0xff,
                    ipInt shr 16 and 0xff,
                    ipInt shr 24 and 0xff
                )
            }
        } catch (_: Exception) {}

        // Fallback: iterate all real outbound-facing interfaces, skip TUN/VPN/virtual
        try {
            // Names are matched by prefix, so "lo" excludes any interface whose name starts with
            // those letters, not just loopback.
            val virtualKeywords = listOf("tun", "tap", "docker", "veth", "br-", "virbr", "lo")
            val interfaces = java.net.NetworkInterface.getNetworkInterfaces() ?: return "0.0.0.0"
            // First: prefer interfaces that look like real outbound LAN (wlan/eth/en)
            while (interfaces.hasMoreElements()) {
                val iface = interfaces.nextElement()
                if (iface.isLoopback || !iface.isUp || iface.isVirtual) continue
                val name = iface.name.lowercase()
                if (virtualKeywords.any { name.startsWith(it) }) continue
                // The first pass accepts only names starting with wlan, eth or en, so a LAN
                // adapter wins over other real interfaces listed earlier.
                if (!name.startsWith("wlan") && !name.startsWith("eth") && !name.startsWith("en")) continue
                val addrs = iface.inetAddresses
                while (addrs.hasMoreElements()) {
                    val addr = addrs.nextElement()
                    if (addr is java.net.Inet4Address && !addr.isLoopbackAddress) {
                        // A null host string moves on to the next address of the same interface
                        // rather than returning.
                        return addr.hostAddress ?: continue
                    }
                }
            }
            // Second: any real interface
            val interfaces2 = java.net.NetworkInterface.getNetworkInterfaces() ?: return "0.0.0.0"
            while (interfaces2.hasMoreElements()) {
                val iface = interfaces2.nextElement()
                if (iface.isLoopback || !iface.isUp || iface.isVirtual) continue
                val name = iface.name.lowercase()
                if (virtualKeywords.any { name.startsWith(it) }) continue
                val addrs = iface.inetAddresses
                while (addrs.hasMoreElements()) {
                    val addr = addrs.nextElement()
                    if (addr is java.net.Inet4Address && !addr.isLoopbackAddress) {
                        return addr.hostAddress ?: continue
                    }
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "Network interface enumeration failed", e)
        }
        // Reached on enumeration failure or when no IPv4 non-loopback address exists, and the
        // screen then shows this value.
        return "0.0.0.0"
    }

    /**
     * Called from onCreate and onNewIntent. An explicit play_url takes priority and returns early,
     * otherwise a text share is considered.
     */
    fun handleIntent(intent: Intent) {
        // After a failed signature check onCreate set up no views, so nothing is handled.
        if (!::historyManager.isInitialized) return
        // 1. Resume flow: explicit play request with optional position
        val playUrl = intent.getStringExtra("play_url")
        if (playUrl != null) {
            val playTitle = intent.getStringExtra("play_title")
            val playPosition = intent.getLongExtra("play_position", 0)
            // Clear all play extras (single-shot)
            intent.removeExtra("play_url")
            intent.removeExtra("play_title")
            intent.removeExtra("play_position")
            // Update UI and remember URL
            currentUrl = playUrl
            currentTitle = playTitle
            // Recording the URL here starts handleUrl's 3-second window, so a service broadcast of
            // the same URL right after this is ignored.
            lastUrl = playUrl
            lastUrlTimeMs = System.currentTimeMillis()
            nowPlayingTitleText.text = "正在播放: ${playTitle ?: playUrl}"
            playButton.isEnabled = true
            // Auto-start playback with the resume position based on user's play mode.
            val settings = getSharedPreferences("settings", Context.MODE_PRIVATE)
            val playMode = settings.getString("play_mode", "builtin") ?: "builtin"
            if (playMode == "third_party") {
                // Sponsor gate: third-party external player is a paid feature
                if (!SponsorUnlock.hasValidSponsorKey(this)) {
                    Toast.makeText(this, "第三方播放器为赞助功能，请到「关于 - 赞助解锁」兑换激活码", Toast.LENGTH_LONG).show()
                    // currentUrl and the enabled button were already set above, so the item stays
                    // queued even when the sponsor gate stops playback.
                    return
                }
                if (PlayerManager.Companion.launchExternalPlayer(this, playUrl) == 1) {
                    Toast.makeText(this, "未设置默认播放器，请先在设置中选择", Toast.LENGTH_SHORT).show()
                }
            } else {
                val activityClass = if (playMode == "mpv") MpvPlayerActivity::class.java else PlayerActivity::class.java
                val playerIntent = Intent(this, activityClass).apply {
                    putExtra("play_url", playUrl)
                    putExtra("play_title", playTitle)
                    putExtra("play_position", playPosition)
                    addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )
                }
                startActivity(playerIntent)
            }
            // Show resume toast if we positioned the player
            if (playPosition > 0) {
                Toast.makeText(this, "从 ${formatDuration(playPosition)} 继续播放", Toast.LENGTH_SHORT).show()
            }
            return
        }
        // 2. Normal share intent: ACTION_SEND with plain text
        if (intent.action == Intent.ACTION_SEND && intent.type == "text/plain") {
            val url = intent.getStringExtra(Intent.EXTRA_TEXT)
            // Single-shot like the play extras, so a recreate does not play the share again
            intent.removeExtra(Intent.EXTRA_TEXT)
            // Null or blank text is ignored. The extra is already removed either way.
            if (url != null && !url.isBlank()) {
                // Handled once the activity has resumed, so that the shared URL plays like a broadcast.
                handler.post { handleUrl(url, null) }
            }
        }
    }

    /**
     * Debounce example: the same URL accepted at t=1000 and repeated at t=3500 gives 2500 < 3000
     * and is ignored. A repeat at t=4100 gives 3100 and is processed. Ignored calls do not move
     * the window.
     */
    private fun handleUrl(url: String, title: String?) {
        if (!::historyManager.isInitialized) return
        // 防抖 — 同一 URL 3 秒内不重复处理
        val now = System.currentTimeMillis()
        if (url == lastUrl && now - lastUrlTimeMs < 3000) {
            android.util.Log.d("MainActivity", "Duplicate URL broadcast ignored: $url")
            return
        }
        lastUrl = url
        lastUrlTimeMs = now
        val resolvedTitle = title ?: url
        currentUrl = url
        // These are stored before the foreground check, so a URL received while paused still
        // becomes the saved state and the play target.
        currentTitle = title

        // Skip auto-play when app is not in foreground
        if (!isForeground) {
            android.util.Log.d("MainActivity", "Background URL stored: $url (title: $title)")
            return
        }

        // Update the stored history title when a real title arrives
        if (title != null && !title.isBlank() && !url.isBlank() && !title.isBlank()) {
            // The whole history list is rewritten when the first entry with this URL has a
            // different title. Timestamp, position and duration are copied unchanged.
            val entries = historyManager.loadEntries().toMutableList()
            val idx = entries.indexOfFirst { it.url == url }
            if (idx >= 0 && entries[idx].title != title) {
                entries[idx] = HistoryManager.HistoryEntry(url, title, entries[idx].timestamp, entries[idx].positionMs, entries[idx].durationMs)
                historyManager.saveEntries(entries)
                android.util.Log.d("HistoryManager", "Updated title for $url → $title")
            }
        }

        // Show now-playing card and auto-play in the selected mode
        nowPlayingTitleText.text = "正在播放: $resolvedTitle"
        val settings = getSharedPreferences("settings", Context.MODE_PRIVATE)
        // No default is applied here, so a null preference is neither "third_party" nor "mpv" and
        // opens PlayerActivity.
        val playMode = settings.getString("play_mode", "builtin")
        // Resume position stored in history for this URL
        val resumePosition = historyManager.getPosition(url)
        if (playMode == "third_party") {
            if (!SponsorUnlock.hasValidSponsorKey(this)) {
                android.widget.Toast.makeText(this, "第三方播放器为赞助功能，请到「关于 - 赞助解锁」兑换激活码", android.widget.Toast.LENGTH_LONG).show()
                // The button is enabled before returning so that the item can still be started by
                // hand.
                playButton.isEnabled = true
                return
            }
            // Only this branch calls addEntry here, and only after the sponsor check has passed.
            historyManager.addEntry(url, title, 0L, 0L)
            if (PlayerManager.Companion.launchExternalPlayer(this, url) == 1) {
                android.widget.Toast.makeText(this, "未设置默认播放器，请先在设置中选择", android.widget.Toast.LENGTH_SHORT).show()
            }
        } else {
            val activityClass = if (playMode == "mpv") com.sollenex.MpvPlayerActivity::class.java else PlayerActivity::class.java
            val playerIntent = Intent(this, activityClass).apply {
                putExtra("play_url", url)
                putExtra("play_title", title)
                putExtra("play_position", resumePosition)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            startActivity(playerIntent)
            if (resumePosition > 0) {
                android.widget.Toast.makeText(this, "从 ${formatDuration(resumePosition)} 继续播放", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
        playButton.isEnabled = true
        playButton.isEnabled = true
        android.util.Log.d("MainActivity", "URL received: $url (title: $title, mode: $playMode, resume: ${resumePosition}ms)")
    }

    /**
     * Two presses within 2000 ms exit. A slower press restarts the window and shows a hint.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val now = System.currentTimeMillis()
        if (now - lastBackPressMs < 2000) {
            super.onBackPressed()
        } else {
            lastBackPressMs = now
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * setIntent is not called, so getIntent() keeps returning the launch intent while this one is
     * handled directly.
     */
    override fun onNewIntent(newIntent: Intent?) {
        super.onNewIntent(newIntent)
        newIntent?.let { handleIntent(it) }
    }

    override fun onPause() {
        // Cleared before super so that a broadcast handled during pausing no longer auto-plays.
        isForeground = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        isForeground = true
    }

    /**
     * The keys match those read back in onCreate. Null values are stored as null and restore
     * nothing.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("current_url", currentUrl)
        outState.putString("current_title", currentTitle)
    }

    override fun onStart() {
        super.onStart()
        // Register for URL broadcasts from the service
        LocalBroadcastManager.getInstance(this).registerReceiver(urlReceiver, IntentFilter("com.videocast.URL_RECEIVED"))
        // Start the server service
        val serviceIntent = Intent(this, HttpServerService::class.java)
        // A new Handler is used here instead of the field, so onDestroy's
        // removeCallbacksAndMessages does not cancel this delayed start. It runs 100 ms after each
        // onStart.
        Handler(Looper.getMainLooper()).postDelayed(MultiTaskRunnable(this, 8, serviceIntent), 100)
    }

    override fun onStop() {
        super.onStop()
        // Unregister the in-app URL receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(urlReceiver)
    }

    /**
     * Intents without "video_url" are ignored. The title is optional and may be null.
     */
    private val urlReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val url = intent.getStringExtra("video_url") ?: return
            val title = intent.getStringExtra("video_title")
            handleUrl(url, title)
        }
    }

    companion object {
        /**
         * Partial seconds are truncated. For example 3725000 ms gives s=3725, h=1, m=2, sec=5, so
         * "1:02:05", while 65000 ms gives "01:05" without hours.
         */
        fun formatDuration(ms: Long): String {
            val s = ms / 1000
            val h = s / 3600
            val m = s % 3600 / 60
            val sec = s % 60
            return if (h > 0) "%d:%02d:%02d".format(h, m, sec)
            else "%02d:%02d".format(m, sec)
        }
    }
}
