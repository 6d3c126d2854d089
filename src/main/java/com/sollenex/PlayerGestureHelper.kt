/*
 * Holds the views, players and mutable gesture state that the touch listener installed on
 * gestureView reads and updates; the @JvmField fields let that code use them as plain fields. The
 * players are attached after construction. getDuration gives the playback length and formatTime
 * turns milliseconds into display text.
 */
package com.sollenex

import android.content.Context
import android.media.AudioManager
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import androidx.appcompat.app.AppCompatActivity

class PlayerGestureHelper(
    @JvmField val activity: AppCompatActivity,
    @JvmField val gestureView: View,
    @JvmField val brightnessView: View,
    @JvmField val volumeView: View,
    @JvmField val timeText: TextView,
    @JvmField val progressBar: ProgressBar,
    @JvmField val durationText: TextView,
    @JvmField val seekOverlay: View,
    @JvmField val volumeText: TextView,
    @JvmField val brightnessText: TextView
) {
    @JvmField val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    @JvmField val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

    @JvmField var exoPlayer: ExoPlayer? = null
    @JvmField var mpvPlayer: MpvPlayerManager? = null
    @JvmField var lastMotionEvent: MotionEvent? = null
    @JvmField var singleTapListener: (() -> Unit)? = null

    fun getDuration(): Long {
        val dur = when {
            // mpv wins when both players are set, and 0 is returned when neither is. ExoPlayer's
            // duration is passed through unchanged, including C.TIME_UNSET while the length is
            // unknown.
            mpvPlayer != null -> mpvPlayer!!.getDuration()
            exoPlayer != null -> exoPlayer!!.duration
            else -> 0L
        }
        android.util.Log.d("PlayerGestureHelper", "getDuration: dur=$dur")
        return dur
    }

    @JvmField var initialized: Boolean = true

    companion object {
        @JvmStatic
        fun formatTime(ms: Long): String {
            // Integer division truncates: 3725000 ms gives 3725 s, h=1, m=2, s=5, so "1:02:05";
            // 65000 ms has no hours and gives "01:05".
            val totalSec = ms / 1000
            val h = totalSec / 3600
            val m = (totalSec % 3600) / 60
            val s = totalSec % 60
            return if (h > 0) String.format("%d:%02d:%02d", h, m, s)
            else String.format("%02d:%02d", m, s)
        }
    }

    @JvmField var isSeeking = false
    @JvmField var isDragging = false
    @JvmField var downX = 0f
    @JvmField var downY = 0f
    @JvmField var seekStartPosition = 0L
    @JvmField var seekDelta = 0f
    @JvmField var lastSeekTime = 0L
    @JvmField var gestureStartTime = 0L
    @JvmField var gestureMode: PlayerOverlayRunnable? = null

    private var adjustingVolume = false
    @JvmField var adjustingBrightness = false
    @JvmField var startValue = 0f
    @JvmField var startVolume = 0
    @JvmField var seekDirection = 0
    @JvmField var seekSpeed = 0f

    init {
        Log.d("PlayerGestureHelper", "init: setting touch listener on gestureView")
        // Runs after every property initializer above, so the listener receives this helper with
        // all gesture fields already at their defaults.
        gestureView.setOnTouchListener(PlayerTouchListener(1, this))
    }

}
