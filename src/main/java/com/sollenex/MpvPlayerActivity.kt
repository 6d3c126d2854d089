/*
 * Builds an mpv-backed player screen in code, wires the controller, gestures and the touch-routing
 * root around the MPVView, and loads the intent's URL at its saved position. The flags isLocked,
 * controlsShown and isSeeking decide whether taps toggle the controller, whether DPAD keys seek,
 * and whether state text shows or waits. Overlays hide through delayed tasks on one main handler,
 * and pausing or switching items writes history.
 */
package com.sollenex

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Plays the intent's play_url in an MPVView through MpvPlayerManager. mpv reports from its own
 * thread, so state and size callbacks come back to the UI thread through PlayerActivityRunnable
 * and VideoSizeRunnable (mode 0).
 */
class MpvPlayerActivity : AppCompatActivity() {

    @JvmField val handler = Handler(Looper.getMainLooper())
    /**
     * Posted 3 s after showLockButton; reusing one instance lets each new show cancel the previous
     * pending post.
     */
    @JvmField val hideLockBtnRunnable = DelayedViewUpdater(this, 0)
    @JvmField var isLocked = false
    /**
     * Set by a remote seek; while true, updatePlaybackState stores states instead of showing them.
     */
    @JvmField var isSeeking = false
    /**
     * Latest held-back state, overwritten by each new one; showPlaybackState resets it to null.
     */
    @JvmField var pendingPlaybackState: Int? = null
    /**
     * Mirrors the controller's visibility listener; single taps toggle against it, and remote
     * seeks are ignored while it is true.
     */
    @JvmField var controlsShown = false
    /** True on a TV (UI mode television): the orientation is never changed there. */
    @JvmField var isTvMode = false
    /** Set once the orientation has been picked from the first video size. */
    @JvmField var orientationPicked = false
    @JvmField var gestureHelper: PlayerGestureHelper? = null
    @JvmField var controllerHelper: MpvControllerHelper? = null

    lateinit var playerManager: MpvPlayerManager
    lateinit var mpvContainer: FrameLayout
    lateinit var gestureView: View
    lateinit var lockBtn: TextView
    lateinit var videoInfoOverlay: TextView
    lateinit var seekIndicator: TextView
    lateinit var playbackStateText: TextView

    /**
     * Each hider is a single instance, so removeCallbacks can cancel its earlier post before a new
     * one restarts the timer.
     */
    private val hideSeekIndicator = DelayedViewUpdater(this, 1)
    private val hideVideoInfo = DelayedViewUpdater(this, 4)
    private val hidePlaybackState = DelayedViewUpdater(this, 5)
    private var orientationHelper: OrientationHelper? = null
    private var playUrl: String? = null
    private var playTitle: String? = null
    private var videoWidth = 0
    private var videoHeight = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once at creation; dispatchKeyEvent consults it before any remote seek.
        isTvMode = (getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType ==
            Configuration.UI_MODE_TYPE_TELEVISION
        setContentView(R.layout.activity_mpv_player)

        val root = findViewById<TouchRouterFrameLayout>(R.id.mpv_root)
        mpvContainer = findViewById(R.id.mpv_container)
        gestureView = findViewById(R.id.mpv_gesture_view)
        lockBtn = findViewById(R.id.mpv_lock_btn)
        videoInfoOverlay = findViewById(R.id.mpv_video_info)
        seekIndicator = findViewById(R.id.mpv_seek_indicator)
        playbackStateText = findViewById(R.id.mpv_playback_state)

        val mpvView = MPVView(this)
        mpvContainer.addView(mpvView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        mpvView.parentView = root
        val manager = MpvPlayerManager(this, mpvView)
        playerManager = manager

        val controller = MpvControllerHelper(findViewById(R.id.mpv_controller_container), manager)
        // The controller reports its visibility here; showing it also shows the lock button with a
        // fresh 3 s timer.
        controller.visibilityListener = { shown ->
            controlsShown = shown
            if (shown) showLockButton()
        }
        controllerHelper = controller

        val gestures = PlayerGestureHelper(
            this, gestureView, mpvContainer, findViewById(R.id.mpv_level_overlay),
            findViewById<TextView>(R.id.mpv_level_icon), findViewById<ProgressBar>(R.id.mpv_level_progress),
            findViewById<TextView>(R.id.mpv_level_text), findViewById(R.id.mpv_seek_overlay),
            findViewById<TextView>(R.id.mpv_seek_icon), findViewById<TextView>(R.id.mpv_seek_text)
        )
        gestures.mpvPlayer = manager
        gestures.singleTapListener = { onSingleTap() }
        gestureHelper = gestures
        root.gestureView = gestureView
        root.playerView = mpvContainer
        root.mpvMode = true
        lockBtn.setOnClickListener(ControlClickListener(0, this))

        manager.setOnPlaybackState { state, message -> runOnUiThread(PlayerActivityRunnable(this, state, message, 0)) }
        manager.setOnVideoSize { width, height -> runOnUiThread(VideoSizeRunnable(this, width, height, 0)) }
        manager.onInfoRequested = { showVideoInfo(true) }
        manager.initialize()

        // Sensor-driven orientation runs only when the gravity_enabled setting is true; a missing
        // setting counts as false.
        if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("gravity_enabled", false)) {
            orientationHelper = OrientationHelper(this).also {
                it.sensorReady = true
                it.enable()
            }
        }
        handler.postDelayed(DelayedViewUpdater(this, 2), 1000)
        handler.postDelayed(DelayedViewUpdater(this, 3), 1000)
        loadFromIntent(intent)
    }

    /**
     * History is saved before the intent is swapped, so the outgoing item's position is recorded
     * under its own URL.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        saveHistory()
        setIntent(intent)
        loadFromIntent(intent)
    }

    private fun loadFromIntent(intent: Intent) {
        val url = intent.getStringExtra("play_url") ?: return
        playUrl = url
        playTitle = intent.getStringExtra("play_title")
        playerManager.loadFile(intent.getLongExtra("play_position", 0L), url, playTitle)
    }

    private fun onSingleTap() {
        if (isLocked) {
            showLockButton()
            return
        }
        val controller = controllerHelper ?: return
        if (controlsShown) controller.hide() else controller.show()
    }

    private fun showLockButton() {
        lockBtn.visibility = View.VISIBLE
        // Removing before posting restarts the 3 s countdown, so repeated taps keep the button
        // visible.
        handler.removeCallbacks(hideLockBtnRunnable)
        handler.postDelayed(hideLockBtnRunnable, 3000)
    }

    /** States from MpvPlayerManager: 2 buffering, 3 playing, 4 ended, -1 error. */
    fun updatePlaybackState(state: Int, message: String?) {
        if (isSeeking) {
            pendingPlaybackState = state
            return
        }
        showPlaybackState(state, message)
    }

    fun showPlaybackState(state: Int, message: String?) {
        pendingPlaybackState = null
        // Cancels a pending hide from an earlier end state so it cannot hide the text set below.
        handler.removeCallbacks(hidePlaybackState)
        // State 3 hides the text, 2 and 4 show fixed texts, and every other code takes the error
        // branch with the message, or nothing, after the colon.
        val text = when (state) {
            2 -> "缓冲中..."
            3 -> null
            4 -> "播放结束"
            else -> "播放出错: ${message ?: ""}"
        }
        playbackStateText.text = text ?: ""
        playbackStateText.visibility = if (text != null) View.VISIBLE else View.GONE
        // Only the end text hides itself after 3 s; buffering and error texts stay until the next
        // state.
        if (state == 4) handler.postDelayed(hidePlaybackState, 3000)
    }

    fun updateVideoSize(width: Int, height: Int) {
        // Only stored; an open info overlay keeps its old resolution until showVideoInfo runs
        // again.
        videoWidth = width
        videoHeight = height
    }

    /** Shows title and resolution; autoHide hides the overlay again after 5 s. */
    fun showVideoInfo(autoHide: Boolean) {
        val resolution = if (videoWidth > 0 && videoHeight > 0) "${videoWidth}x${videoHeight}" else "未知"
        // The first line falls back from title to URL to an empty string.
        videoInfoOverlay.text = "${playTitle ?: playUrl ?: ""}\n分辨率: $resolution"
        videoInfoOverlay.visibility = View.VISIBLE
        handler.removeCallbacks(hideVideoInfo)
        if (autoHide) handler.postDelayed(hideVideoInfo, 5000)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // TV remote: left/right seek 10 s while the controller is hidden.
        val step = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> -10000L
            KeyEvent.KEYCODE_DPAD_RIGHT -> 10000L
            else -> 0L
        }
        // Other keys, non-TV devices, a visible controller or the lock all fall through to normal
        // key handling.
        if (step == 0L || !isTvMode || controlsShown || isLocked) return super.dispatchKeyEvent(event)
        // Only ACTION_DOWN seeks, and auto-repeat downs seek again; the matching up event is still
        // consumed below.
        if (event.action == KeyEvent.ACTION_DOWN) {
            val duration = playerManager.duration
            // Clamping example: at 5 000 ms, left gives -5 000 and becomes 0; at 95 000 of 100
            // 000, right gives 105 000 and becomes 100 000. With no known duration only the lower
            // bound applies.
            var target = maxOf(0L, playerManager.currentPosition + step)
            if (duration > 0) target = minOf(target, duration)
            playerManager.seekTo(target)
            isSeeking = true
            seekIndicator.text = (if (step > 0) "⏩ " else "⏪ ") + MpvControllerHelper.formatTime(target) +
                " / " + MpvControllerHelper.formatTime(maxOf(0L, duration))
            seekIndicator.visibility = View.VISIBLE
            handler.removeCallbacks(hideSeekIndicator)
            handler.postDelayed(hideSeekIndicator, 1500)
        }
        return true
    }

    override fun onPause() {
        super.onPause()
        saveHistory()
    }

    /**
     * Nothing is saved before a URL has loaded; otherwise the entry gets the manager's current
     * position and duration.
     */
    private fun saveHistory() {
        val url = playUrl ?: return
        HistoryManager(this).addEntry(url, playTitle, playerManager.currentPosition, playerManager.duration)
    }

    /**
     * Sensor, controller and pending handler tasks are stopped before the player is released, and
     * super.onDestroy runs last.
     */
    override fun onDestroy() {
        orientationHelper?.disable()
        controllerHelper?.hide()
        handler.removeCallbacksAndMessages(null)
        playerManager.release()
        super.onDestroy()
    }
}
