/*
 * Turns linear-acceleration readings into shake events. Each reading is rotated into screen axes
 * and reduced to its in-plane magnitude. Readings at or above the threshold, and at least 120 ms
 * after the last accepted peak, go to onShake as screen x, screen y and magnitude. The last
 * accepted peak also drives shaking, which stays true for 900 ms after it.
 */
package com.galtevex.miso

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import android.view.Surface
import kotlin.math.hypot

class ShakeSensor(
    context: Context,
    private val rotation: () -> Int,
    private val onShake: (Float, Float, Float) -> Unit,
) : SensorEventListener {
    private val sensors = context.getSystemService(SensorManager::class.java)
    private val linear = sensors.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
    private val peakGapMs = 120L
    private var lastPeak = 0L
    private var listening = false

    /**
     * The z axis is ignored, so x=12, y=9 gives hypot 15, which passes because only values below
     * the threshold are dropped.
     */
    var threshold = 15f

    val shaking: Boolean
        get() = lastPeak != 0L && SystemClock.elapsedRealtime() - lastPeak < 900

    fun start() {
        if (!listening && linear != null) {
            // Stays false if registration fails, so a later start can try again.
            listening = sensors.registerListener(this, linear, SensorManager.SENSOR_DELAY_GAME)
        }
    }

    fun stop() {
        if (listening) sensors.unregisterListener(this)
        listening = false
    }

    override fun onSensorChanged(e: SensorEvent) {
        val x = e.values[0]
        val y = e.values[1]
        // Map device axes onto the current screen orientation.
        val (dx, dy) = when (rotation()) {
            Surface.ROTATION_90 -> -y to x
            Surface.ROTATION_180 -> -x to -y
            Surface.ROTATION_270 -> y to -x
            else -> x to y
        }
        // Sensor y points up while screen y grows downward, hence the negation.
        val screenY = -dy
        val magnitude = hypot(dx, screenY)
        if (magnitude < threshold) return
        val now = SystemClock.elapsedRealtime()
        // Readings within 120 ms of the last peak are discarded, so one hard shake yields a single
        // call.
        if (now - lastPeak < peakGapMs) return
        lastPeak = now
        onShake(dx, screenY, magnitude)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
