/*
 * Hosts the ExoPlayer screen. PlayerManager owns the player, PlayerGestureHelper gets each new
 * player through onPlayerReady, and the touch-routing root splits touches between gestures and the
 * PlayerView. Flags for the lock, controller visibility and an active remote seek gate which input
 * is handled. State and size callbacks return to the UI thread to drive overlay texts. Overlays
 * hide through delayed tasks on one main-thread handler, and playback pauses on stop.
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
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.ui.PlayerView

/**
 * Built-in player: plays play_url from play_position through PlayerManager (ExoPlayer) and saves
 * the position and duration to history when it leaves.
 */
class PlayerActivity : AppCompatActivity() {

    @JvmField var isLocked = false
    @JvmField val handler = Handler(Looper.getMainLooper())
    /**
     * Posted 3 s after showLockButton; one instance lets each show cancel the previous countdown.
     */
    @JvmField val hideLockButtonTask: Runnable = PlayerOverlayHider(this, 2)
    lateinit var lockButton: TextView
    lateinit var touchInterceptor: View
    lateinit var playerManager: PlayerManager
    @JvmField var isMpvMode = false
    @JvmField var mpvControllerHelper: MpvControllerHelper? = null
    lateinit var videoInfoOverlay: TextView
    lateinit var seekIndicator: TextView
    /**
     * Set by a remote seek; while true, playback states are held in pendingPlaybackState instead
     * of shown.
     */
    @JvmField var seekActive = false
    @JvmField var pendingPlaybackState: Int? = null
    lateinit var playbackStateText: TextView
    @JvmField var controlsVisible = false
    @JvmField var isTvMode = false
    @JvmField var orientationPicked = false

    private lateinit var playerView: PlayerView
    private var orientationHelper: OrientationHelper? = null
    private val seekIndicatorHider = PlayerOverlayHider(this, 0)
    private val videoInfoHider = PlayerOverlayHider(this, 1)
    private val stateTextHider = PlayerOverlayHider(this, 3)
    private var currentUrl: String? = null
    /**
     * Empty until an intent supplies a title; blank titles show the URL instead.
     */
    private var title = ""
    private var videoWidth = 0
    private var videoHeight = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        isTvMode = (getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType ==
            Configuration.UI_MODE_TYPE_TELEVISION
        playerView = findViewById(R.id.playerView)
        lockButton = findViewById(R.id.btn_lock)
        touchInterceptor = findViewById(R.id.touchInterceptor)
        videoInfoOverlay = findViewById(R.id.videoInfoOverlay)
        seekIndicator = findViewById(R.id.seekIndicator)
        playbackStateText = findViewById(R.id.playbackStateText)

        playerManager = PlayerManager(this, playerView)
        // Callbacks are set after initialize(); PlayerEventForwarder reads them on each event, so
        // later assignment still takes effect.
        playerManager.initialize()
        playerManager.setOnPlaybackState { state, message -> runOnUiThread(PlayerActivityRunnable(this, state, message, 1)) }
        playerManager.setOnVideoSize { width, height -> runOnUiThread(VideoSizeRunnable(this, width, height, 1)) }
        playerManager.onInfoRequested = { showVideoInfo(true) }
        playerManager.logPlayingChanges()

        val gestureView = findViewById<View>(R.id.gestureView)
        val gestureHelper = PlayerGestureHelper(
            this, gestureView, playerView,
            findViewById(R.id.levelOverlay), findViewById(R.id.levelIcon), findViewById(R.id.levelProgress),
            findViewById(R.id.levelText), findViewById(R.id.seekOverlay), findViewById(R.id.seekIcon),
            findViewById(R.id.seekText)
        )
        // The gesture helper starts with the current player and is handed each player the manager
        // reports as ready, so gestures follow a rebuilt player.
        gestureHelper.exoPlayer = playerManager.player
        // Unlocked single taps do nothing here; locked ones reveal the lock button.
        gestureHelper.singleTapListener = { if (isLocked) showLockButton() }
        playerManager.onPlayerReady = { gestureHelper.exoPlayer = it }
        val root = findViewById<TouchRouterFrameLayout>(R.id.player_root)
        root.setPlayerView(playerView)
        root.setGestureView(gestureView)

        playerView.setControllerVisibilityListener(PlayerControllerVisibilityListener(this))
        lockButton.setOnClickListener(ActionClickListener(this, playerView, 2))
        touchInterceptor.setOnClickListener(ControlClickListener(2, this))

        // Orientation follows the sensor only when gravity_enabled is true; a missing setting
        // counts as false.
        if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("gravity_enabled", false)) {
            orientationHelper = OrientationHelper(this).also {
                it.sensorReady = true
                it.enable()
            }
        }
        playIntent(intent)
    }

    /**
     * saveHistory reads currentUrl, not the intent, so the outgoing item is saved under its own
     * URL before playIntent replaces it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        saveHistory()
        playIntent(intent)
    }

    private fun playIntent(intent: Intent) {
        // An intent without play_url keeps the current item and its state.
        val url = intent.getStringExtra("play_url") ?: return
        currentUrl = url
        title = intent.getStringExtra("play_title") ?: ""
        // A state held from the previous item's seek is dropped so it cannot appear for the new
        // one.
        pendingPlaybackState = null
        playerManager.loadFile(intent.getLongExtra("play_position", 0L), url, title)
    }

    private fun saveHistory() {
        val url = currentUrl ?: return
        HistoryManager(this).addEntry(url, title, playerManager.currentPosition, playerManager.duration)
    }

    /** Shows the lock button; it hides again 3 s later. */
    fun showLockButton() {
        lockButton.visibility = View.VISIBLE
        handler.removeCallbacks(hideLockButtonTask)
        handler.postDelayed(hideLockButtonTask, 3000L)
        // On a TV an extra task is posted for the player view.
        if (isTvMode) {
            handler.post(BackgroundTask(2, playerView))
        }
    }

    private fun videoInfoText(): String {
        // Either dimension at 0 gives the unknown text; 1920 by 1080 reads 1920x1080.
        val size = if (videoWidth > 0 && videoHeight > 0) "${videoWidth}x$videoHeight" else "未知"
        return "${title.ifBlank { currentUrl ?: "" }}\n分辨率: $size"
    }

    /** Shows the title and resolution; with autoHide the overlay hides itself 5 s later. */
    fun showVideoInfo(autoHide: Boolean) {
        videoInfoOverlay.text = videoInfoText()
        videoInfoOverlay.visibility = View.VISIBLE
        handler.removeCallbacks(videoInfoHider)
        if (autoHide) {
            handler.postDelayed(videoInfoHider, 5000L)
        }
    }

    fun updateVideoSize(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
        // Only a visible overlay is rewritten, so a size arriving while it is open updates the
        // shown resolution.
        if (videoInfoOverlay.visibility == View.VISIBLE) {
            videoInfoOverlay.text = videoInfoText()
        }
    }

    /** 2 buffering, 3 ready, 4 ended, -1 error (with its message); held back while a TV seek shows. */
    fun updatePlaybackState(state: Int, message: String?) {
        if (seekActive) {
            pendingPlaybackState = state
            return
        }
        pendingPlaybackState = null
        // Cancels an earlier end-state hide so it cannot hide the text set below.
        handler.removeCallbacks(stateTextHider)
        val text = when (state) {
            2 -> "缓冲中..."
            4 -> "播放结束"
            -1 -> "播放出错: ${message ?: ""}"
            3 -> null
            else -> return // idle follows an error and keeps its text
        }
        if (text == null) {
            playbackStateText.visibility = View.GONE
            return
        }
        playbackStateText.text = text
        playbackStateText.visibility = View.VISIBLE
        // Only the end text hides itself after 3 s; buffering and error texts stay until a later
        // state.
        if (state == 4) {
            handler.postDelayed(stateTextHider, 3000L)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val key = event.keyCode
        if (isTvMode && !controlsVisible && !isLocked &&
            (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            // Up events for these keys are consumed too, so they never reach default handling;
            // auto-repeat downs seek again.
            if (event.action != KeyEvent.ACTION_DOWN) return true
            val duration = playerManager.duration
            val step = if (key == KeyEvent.KEYCODE_DPAD_RIGHT) 10000L else -10000L
            // Example: at 3 000 ms, left gives -7 000 and clamps to 0; at 98 000 of 100 000, right
            // clamps to 100 000. A duration of 0 or less makes Long.MAX_VALUE the upper bound.
            val target = (playerManager.currentPosition + step).coerceIn(0L, if (duration > 0) duration else Long.MAX_VALUE)
            playerManager.seekTo(target)
            seekActive = true
            seekIndicator.text = (if (step > 0) "⏩ " else "⏪ ") + PlayerGestureHelper.formatTime(target) +
                " / " + PlayerGestureHelper.formatTime(duration.coerceAtLeast(0L))
            seekIndicator.visibility = View.VISIBLE
            handler.removeCallbacks(seekIndicatorHider)
            handler.postDelayed(seekIndicatorHider, 1500L)
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * History is written on each pause, covering leaving the screen as well as switching items.
     */
    override fun onPause() {
        super.onPause()
        saveHistory()
    }

    override fun onStop() {
        super.onStop()
        // Playback pauses once the screen is no longer visible.
        playerManager.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        orientationHelper?.disable()
        playerManager.release()
    }
}
