/*
 * Turns raw accelerometer samples into bump events. A low-pass filter, corrected for each sample's
 * time gap, tracks the slow part of the signal, and the size of each sample's departure from it is
 * the force. start resets the filter and registers, onSensorChanged does all the work per sample,
 * and stop unregisters. The peak force goes to onJolt about every 100 ms, while onBump fires at
 * most once per 600 ms.
 */
package com.galtevex.miso

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import android.view.Surface
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Watches the accelerometer for bumps. `onJolt` receives the peak force seen about every
 * 100 ms; `onBump` fires when a hit crosses `threshold`, carrying how hard it was, how long ago
 * it happened (so a caught hit can be backdated), and which side was struck.
 */
class BumpSensor(
    context: Context,
    private val rotation: () -> Int,
    private val onJolt: (Float) -> Unit,
    private val onBump: (force: Float, ageMs: Long, side: String?) -> Unit,
) : SensorEventListener {
    private val sensors = context.getSystemService(SensorManager::class.java)
    private val accel = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    /** Is an accelerometer present? */
    val available: Boolean get() = accel != null

    /** Force above which a hit counts as a bump. */
    var threshold = 14f

    /** While this returns true, bumps are not reported. */
    var quiet: () -> Boolean = { false }

    /**
     * Both are elapsedRealtime millis and start at 0, so the first report and the first bump are
     * never held back by their gaps.
     */
    private var lastBump = 0L
    private var lastRendered = 0L

    /** The hardware timestamp of the previous sample; 0 until the first one arrives. */
    private var lastT = 0L
    /**
     * Holds the largest deviation since the last onJolt call, and is reset to 0 after each report.
     */
    private var peak = 0f
    /**
     * Stays false if registerListener fails, so stop never unregisters a listener that was not
     * added.
     */
    private var listening = false

    /**
     * Which side was hit, read off the push direction rotated from the phone's axes into the
     * screen's frame. Null when the push is not clearly sideways.
     */
    private fun side(dx: Float, dy: Float): String? {
        // In ROTATION_90 a push of dx=0, dy=5 becomes sx=-5, sy=0, which reads as "right".
        val (sx, sy) = when (rotation()) {
            Surface.ROTATION_90 -> -dy to dx
            Surface.ROTATION_180 -> -dx to -dy
            Surface.ROTATION_270 -> dy to -dx
            else -> dx to dy
        }
        // A push mostly along the other axis has no clear side.
        if (abs(sx) < abs(sy) * 1.2f) return null
        return if (sx < 0) "right" else "left"
    }

    private val low = FloatArray(3)

    fun start() {
        if (accel == null || listening) return
        // Zeroing lastT makes the next sample reseed the filter instead of measuring one gap
        // across the whole time the listener was off.
        lastT = 0L
        listening = sensors.registerListener(this, accel, SensorManager.SENSOR_DELAY_FASTEST)
    }

    fun stop() {
        if (listening) sensors.unregisterListener(this)
        listening = false
    }

    override fun onSensorChanged(e: SensorEvent) {
        val v = e.values
        // ~50ms low-pass time constant, dt-corrected.
        if (lastT == 0L) {
            // The first sample seeds the filter directly; its deviation would be zero, so it is
            // not reported.
            for (i in 0..2) low[i] = v[i]
            lastT = e.timestamp
            return
        }
        // The delivery gaps vary, so measure each gap instead of using a fixed blend.
        val dt = ((e.timestamp - lastT) / 1_000_000_000f).coerceIn(0f, 0.1f)
        lastT = e.timestamp
        val alpha = dt / (0.05f + dt)
        // Direction of the push, taken before the filter is updated.
        val dx = v[0] - low[0]
        val dy = v[1] - low[1]

        var dev = 0f
        for (i in 0..2) {
            val d = v[i] - low[i]
            dev += d * d
            low[i] += alpha * d
        }
        // Force is the length of the 3-axis deviation from the filtered value, in the sensor's
        // m/s² units.
        val mag = sqrt(dev)
        if (mag > peak) peak = mag

        val now = SystemClock.elapsedRealtime()
        if (now - lastRendered > 100) {
            onJolt(peak)
            peak = 0f
            lastRendered = now
        }
        // quiet is checked last, so it is only called for hits that already pass the force and 600
        // ms gates.
        if (mag > threshold && now - lastBump > 600 && !quiet()) {
            lastBump = now
            // The age runs from the sample's timestamp to now, and is clamped to 0..500 ms so a
            // bump is never backdated by more than half a second.
            val ageMs = ((SystemClock.elapsedRealtimeNanos() - e.timestamp) / 1_000_000).coerceIn(0, 500)
            onBump(mag, ageMs, side(dx, dy))
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
