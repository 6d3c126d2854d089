package com.sollenex

import android.content.Context
import android.media.AudioManager
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import app.task.l_2
import u2.a_2

/**
 * Holds gesture state for the player view; touch handling is delegated to the PlayerTouchListener
 * set in init.
 */
class PlayerGestureHelper(
    private val activity: l_2,
    private val gestureView: View,
    private val brightnessView: View,
    private val volumeView: View,
    private val timeText: TextView,
    private val progressBar: ProgressBar,
    private val durationText: TextView,
    private val seekOverlay: View,
    private val volumeText: TextView,
    private val brightnessText: TextView
) {
    private val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Read once at construction as the top index of STREAM_MUSIC.
     */
    private val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

    var exoPlayer: ExoPlayer? = null
    var mpvPlayer: MpvPlayerManager? = null
    private var lastMotionEvent: MotionEvent? = null
    var singleTapListener: a_2? = null

    fun getDuration(): Long {
        // mpvPlayer wins when both are set; with neither, this returns 0. ExoPlayer reports
        // C.TIME_UNSET while duration is unknown, and that passes through unchanged.
        val dur = when {
            mpvPlayer != null -> mpvPlayer!!.getDuration()
            exoPlayer != null -> exoPlayer!!.duration
            else -> 0L
        }
        android.util.Log.d("PlayerGestureHelper", "getDuration: dur=$dur")
        return dur
    }

    private var initialized: Boolean = true
    private var gestureMode: Int = 0

    companion object {
        /**
         * Sub-second parts are truncated. Example: 3725000 ms gives 1:02:05, and 65000 ms gives
         * 01:05 with no hour field.
         */
        fun formatTime(ms: Long): String {
            val totalSec = ms / 1000
            val h = totalSec / 3600
            val m = (totalSec % 3600) / 60
            val s = totalSec % 60
            return if (h > 0) String.format("%d:%02d:%02d", h, m, s)
            else String.format("%02d:%02d", m, s)
        }
    }

    private var seeking = false
    private var startX = 0f
    private var startY = 0f
    private var seekStartPosition = 0L
    private var seekDelta = 0f
    private var lastSeekTime = 0L
    private var lastTapTime = 0L
    private var pendingTask: GestureTask? = null

    private var adjustingVolume = false
    private var adjustingBrightness = false
    private var startValue = 0f
    private var volumeLevel = 0
    private var brightnessLevel = 0f

    init {
        Log.d("PlayerGestureHelper", "init: setting touch listener on gestureView")
        // Replaces any touch listener already on gestureView.
        gestureView.setOnTouchListener(PlayerTouchListener(1, this))
    }

}
