/*
 * Flips an activity between normal and reverse landscape using the accelerometer's X axis. enable
 * registers this object as a sensor listener only when sensorReady is already true, and disable
 * unregisters it. onSensorChanged debounces the readings with a threshold, a confirmation window
 * and a cooldown before it sets the activity's requested orientation.
 */
package com.sollenex

import android.content.Context
import android.content.pm.ActivityInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import androidx.appcompat.app.AppCompatActivity

class OrientationHelper(private val activity: AppCompatActivity) : SensorEventListener {

    private val sensorManager: SensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val orientationSensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    /**
     * enabled records what callers asked for, while listening tracks whether the sensor manager
     * actually holds this listener, so unregistering happens only once.
     */
    private var enabled = false
    private var listening = false

    // 当前横屏方向：true=正放(X>0), false=反放(X<0)
    private var landscapeForward = false
    private var lastFlipTime = 0L

    // 迟滞防抖
    private var pendingFlipStart = 0L
    private var pendingDirection = false
    private val flipThreshold = 4.0f       // X轴加速度阈值
    private val confirmDurationMs = 800L   // 持续800毫秒方向一致才确认
    private val cooldownMs = 2000L         // 翻转后2秒冷却期

    var sensorReady = false

    init {
        // Starts as forward, so until the first flip only a strong negative X reading can start a
        // pending flip.
        landscapeForward = true
    }

    fun enable() {
        if (enabled) return
        enabled = true
        // If sensorReady is false here, nothing is registered, and a second enable returns early
        // above; disable must run before enable can register again.
        if (sensorReady && !listening) {
            orientationSensor?.let {
                sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
                listening = true
            }
        }
        Log.d("OrientationHelper", "Orientation sensor enabled")
    }

    fun disable() {
        enabled = false
        stopListening()
        Log.d("OrientationHelper", "Orientation sensor disabled")
    }

    private fun stopListening() {
        if (listening) {
            sensorManager.unregisterListener(this)
            listening = false
        }
    }

    /**
     * Example: with the current direction forward, X reads -6 at t=0 and a pending flip starts;
     * further readings below -4 at t=800 confirm reverse landscape and block every reading until
     * t=2800. A reading under 4 in magnitude, or one matching the current direction, clears the
     * pending start.
     */
    override fun onSensorChanged(event: SensorEvent) {
        if (!enabled || !sensorReady) return
        val x = event.values[0]
        val now = System.currentTimeMillis()

        // 冷却期内忽略
        if (now - lastFlipTime < cooldownMs) return

        if (Math.abs(x) < flipThreshold) {
            pendingFlipStart = 0L
            return
        }

        val direction = x > 0

        // 和当前横屏方向一致，忽略
        if (direction == landscapeForward) {
            pendingFlipStart = 0L
            return
        }

        // 新方向持续800毫秒才确认
        if (pendingFlipStart != 0L && pendingDirection == direction) {
            if (now - pendingFlipStart >= confirmDurationMs) {
                landscapeForward = direction
                lastFlipTime = now
                pendingFlipStart = 0L

                val orientation = if (direction) {
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE     // X>0 左侧向下
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE  // X<0 右侧向下
                }
                activity.requestedOrientation = orientation
                Log.d("OrientationHelper", "Flip confirmed: ${if (landscapeForward) "正放(X>0)" else "反放(X<0)"}")
            }
            return
        }

        // 记录新方向开始时间
        pendingFlipStart = now
        pendingDirection = direction
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
